/*
 * Tags admin parts of a suggestion query and records them in the shared context. An admin tagger
 * splits the query into admin tags (country, state, city, locality) and a leftover part. The admin
 * tags become the context's admin area, and the leftover part becomes the query after removing
 * tokens. Those two values are what the admin street, door and landmark commands read, so this
 * command has to run before them. When the user's known city and locality match the tagged ones,
 * the user's position becomes the admin area's center.
 */
package com.fenvovel.onboard.search.autosuggest.commands.search;

import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.datatypes.GeoAdminArea;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.search.autosuggest.QueryUtil;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.query.knowledge.address.AddressIdentifyRequest;
import com.fenvovel.query.knowledge.address.AddressIdentifyResponse;
import com.fenvovel.query.knowledge.address.AddressQueryResult;
import com.fenvovel.query.knowledge.address.AddressTag;
import com.fenvovel.query.knowledge.address.OnboardAdminTagger;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class AdminTaggingCommand extends SearchFlowCommand<SuggestionRequest, SuggestionContext, SuggestionResponse> {

    /**
     * The check below is strictly greater than, so only queries of 4 or more characters are
     * tagged.
     */
    private static final int MIN_TAGGED_QUERY_LENGTH = 3;

    @Override
    protected void doExecute(RequestWrapper<SuggestionRequest> requestWrapper,
                             ContextWrapper<SuggestionContext> contextWrapper,
                             ResponseWrapper<SuggestionResponse> responseWrapper) throws SearchFlowException {
        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();
        // Lower-cased so the tagger sees one case. A null query would fail here before any
        // tagging.
        String query = request.getQuery().toLowerCase();

        // Takes the locale language if present, else the first primary language. The same rule is
        // repeated in useUserLocAsCenter.
        String language = request.getLocale().getLanguage() != null ? request.getLocale().getLanguage() : (String) request.getLanguageContext().getPrimaryLanguages().get(0);
        if ((Region.is(Region.CN) || Region.is(Region.TW)) && ACLanguage.parse(language).equals(ACLanguage.ENGLISH)) {
            // For the CN or TW region with English, the normalized query replaces the lower-cased
            // one entirely.
            query = QueryUtil.getNormalizedQuery(request);
        }

        // Multibox requests and short queries leave the context untouched, so the admin area and
        // remaining query keep whatever values they had before.
        if (!context.isMultiboxRequest() && query.length() > MIN_TAGGED_QUERY_LENGTH) {
            STimer.push("Admin Tag: Get query removing admin");
            this.parseQueryWithoutAdmin(query, request, context);
            STimer.pop();
        }
    }

    /**
     * Returns false when a tagged city or locality differs from the one in the request's location
     * context, otherwise true. Example: tagged city "paris" against context city "lyon" gives
     * false. An empty tagged city falls through to the locality test, and empty values for both
     * give true. Without a location context, vCity and vLocality stay empty, so any non-empty
     * tagged city gives false.
     */
    private boolean useUserLocAsCenter(SuggestionRequest request, SuggestionContext context) {
        String language = request.getLocale().getLanguage() != null ? request.getLocale().getLanguage() : (String) request.getLanguageContext().getPrimaryLanguages().get(0);
        String country = request.getLocale().getCountry() != null ? request.getLocale().getCountry() : request.getLocationContext().getCountry();
        String city = QueryUtil.getNormalizedAdmin(context.getAdminArea().getCity().toLowerCase(), language, country);
        String locality = QueryUtil.getNormalizedAdmin(context.getAdminArea().getBuildUp().toLowerCase(), language, country);
        String vCity = "";
        String vLocality = "";
        if (request.getLocationContext() != null) {
            vCity = QueryUtil.getNormalizedAdmin(request.getLocationContext().getCity().getBody().toLowerCase(), language, country);
            vLocality = QueryUtil.getNormalizedAdmin(request.getLocationContext().getLocality().getBody().toLowerCase(), language, country);
        }
        if (!StringUtils.isEmpty(city) && !city.equals(vCity)) {
            return false;
        } else if (!StringUtils.isEmpty(locality) && !locality.equals(vLocality)) {
            return false;
        }
        return true;
    }

    /**
     * Get query after setting admin in query
     *
     * @param query
     */
    private void parseQueryWithoutAdmin(String query, SuggestionRequest request, SuggestionContext context) {
        // Every admin field starts empty, so a field with no matching tag ends up as "" and the
        // remaining query is "" if no UNKNOWN tag is seen.
        String queryAfterSetAdmin = "";
        String city = "";
        String state = "";
        String country = "";
        String buildUp = "";
        GeoAdminArea adminArea = null;
        boolean isAdminValid = false;
        AddressIdentifyResponse adminIdentifyResponse = getAdminIdentifyResponse(query, request);
        List<AddressQueryResult> resultList = adminIdentifyResponse.getResults();
        if (resultList.size() > 0) {
            // results after the first one that carries an admin tag are ignored
            for (AddressQueryResult result : resultList) {
                if (!isAdminValid) {
                    for (AddressTag tag : result.getResult()) {
                        // Non-empty UNKNOWN tags hold the query text left after admin tags. A
                        // later one overwrites an earlier one, and all tags of the first admin
                        // result are read even after isAdminValid turns true.
                        if (tag.getType().name().equals(Tag.UNKNOWN.name()) && (tag.getValue() != null && !tag.getValue().equals(""))) {
                            queryAfterSetAdmin = tag.getValue();
                        } else if (tag.getType().name().equals(Tag.COUNTRY.name()) && (tag.getValue() != null && !tag.getValue().equals(""))) {
                            country = tag.getValue();
                            isAdminValid = true;
                        } else if (tag.getType().name().equals(Tag.CITY.name()) && (tag.getValue() != null && !tag.getValue().equals(""))) {
                            city = tag.getValue();
                            isAdminValid = true;
                        } else if (tag.getType().name().equals(Tag.STATE.name()) && (tag.getValue() != null && !tag.getValue().equals(""))) {
                            state = tag.getValue();
                            isAdminValid = true;
                        } else if (tag.getType().name().equals(Tag.LOCALITY.name()) && (tag.getValue() != null && !tag.getValue().equals(""))) {
                            buildUp = tag.getValue();
                            isAdminValid = true;
                        }
                    }
                }
            }
            // The admin area is built only if at least one of the four fields is non-blank;
            // otherwise it stays null.
            if (StringUtils.isNotBlank(state) || StringUtils.isNotBlank(city) || StringUtils.isNotBlank(buildUp) || StringUtils.isNotBlank(country)) {
                adminArea = new GeoAdminArea(country, state, city, buildUp);
            }

            // Setting null here clears any admin area the context held before, so later commands
            // see no admin area.
            context.setAdminArea(adminArea);
            if (adminArea != null && useUserLocAsCenter(request, context)) {
                // The center is moved to the user's position only when the tagged admin matches
                // the user's known city and locality.
                context.getAdminArea().updateCenterLatitude(request.getUserLat());
                context.getAdminArea().updateCenterLongitude(request.getUserLon());
            }
            // The query is fully replaced, so "pizza paris" tagged as UNKNOWN "pizza" and city
            // "paris" leaves "pizza" for later commands.
            context.setQueryAfterRemovingTokens(queryAfterSetAdmin);

        } else {
            // With no tagger results, brand, address and cross-street searches are switched off,
            // while the admin area and remaining query are left as they were.
            context.setBrandSearch(false);
            context.setAddressSearch(false);
            context.setIsCrossStreetQuery(false);
        }

    }

    private AddressIdentifyResponse getAdminIdentifyResponse(String query, SuggestionRequest request) {
        // The second argument is null, and the user's coordinates and location context go along
        // with the query.
        AddressIdentifyRequest addressIdentifyRequest = new AddressIdentifyRequest(query, null, request.getUserLat(), request.getUserLon(), request.getLocationContext());
        OnboardAdminTagger qc4AdminQueryChain = new OnboardAdminTagger();
        // The locale language is used directly, without the primary-language fallback applied in
        // doExecute.
        addressIdentifyRequest.setLanguage(request.getLocale().getLanguage());
        AddressIdentifyResponse identifyResponse = qc4AdminQueryChain.identify(addressIdentifyRequest);
        return identifyResponse;
    }

}
