/*
 * Prepares a suggestion request for searching and creates the fresh context and response objects
 * that the later steps share. It does three main things. First, it looks up candidate countries
 * from the user's coordinates, fills in a default locale and, when possible, a language context.
 * Second, it normalizes the raw query, and if the query carries recognised tags it is handled as a
 * multibox query: the text is rebuilt from the tagged parts and the context is marked as a brand,
 * address or admin search. Third, it picks region-specific language codes and, last of all, asks
 * the region policy whether the request is a cross-street query.
 */
package com.fenvovel.onboard.search.autosuggest.commands;

import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.datatypes.GeoAdminArea;
import com.fenvovel.onboard.commons.request.LocationContext;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.commons.utils.AcronymHelper;
import com.fenvovel.onboard.commons.utils.CountryHelper;
import com.fenvovel.onboard.commons.utils.LanguageContextHelper;
import com.fenvovel.onboard.search.autosuggest.StringUtil;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.autosuggest.policies.PolicyFactory;
import com.fenvovel.onboard.search.onebox.TagQuery;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;

public class InitSuggestionCommand extends SearchFlowCommand<SuggestionRequest, SuggestionContext, SuggestionResponse>
{

    /**
     * Separator passed to StringUtil.getCleanString when the multibox query is rebuilt from its
     * tagged parts.
     */
    private static final char SPACE_CHAR = ' ';

    /**
     * Each connector word includes the spaces around it, so "near" and "in" are only removed as
     * whole words between other words; "nearby" or "inn" are left as they are.
     */
    private static final String[] NEAR_IN = { " near ", " in " };

    /**
     * @see com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand#doExecute(com.fenvovel.onboard.commons.searchprocess.RequestWrapper,
     *      com.fenvovel.onboard.commons.searchprocess.ContextWrapper, com.fenvovel.onboard.commons.searchprocess.ResponseWrapper)
     */
    @Override
    protected void doExecute(RequestWrapper<SuggestionRequest> requestWrapper,
            ContextWrapper<SuggestionContext> contextWrapper, ResponseWrapper<SuggestionResponse> responseWrapper)
                    throws SearchFlowException
    {
        SuggestionContext context = new SuggestionContext();
        List<String> countries = CountryHelper
                .getCountryList(new GeoCode(requestWrapper.getRequest().getUserLat(),
                        requestWrapper.getRequest().getUserLon()));
        // A null country list is replaced with an empty one, so later steps that read the
        // context's countries always get a list.
        if (countries == null)
        {
            countries = Collections.emptyList();
        }
        context.setCountries(countries);
        contextWrapper.setContext(context);

        SuggestionResponse response = new SuggestionResponse();
        responseWrapper.setResponse(response);

        SuggestionRequest request = requestWrapper.getRequest();
        // Defaulting the locale here ensures request.getLocale() is non-null for the getLanguage()
        // calls in the region checks and for buildAdminArea below.
        if (request.getLocale() == null)
        {
            request.setLocale(new Locale("en", "US"));
        }

        // The language context is only built when the request has a location context, because
        // initialLanguageContext reads that context's country.
        if (request.getLanguageContext() == null && request.getLocationContext() != null)
        {
            initialLanguageContext(request);
        }

        String query = request.getQuery();

        // The longer label "BRAND,DOOR,STREET,XSTREET" is replaced first, because it ends with
        // "DOOR,STREET,XSTREET" and the shorter replacement would otherwise break it apart. Enum
        // names contain no commas, so each label survives the next step, which turns every
        // remaining comma into a space.
        query = query.replace("BRAND,DOOR,STREET,XSTREET", Tag.BRANDDOORSTREETXSTREET.name())
                .replace("DOOR,STREET,XSTREET", Tag.DOORSTREETXSTREET.name()).replace(",", " ");

        // Example: "pizza near main st" becomes "pizza main st". The replacement happens after the
        // comma step, so a comma right before "near" has already become a space.
        for (int i = 0; i < NEAR_IN.length; ++i)
        {
            query = query.replace(NEAR_IN[i], " ");
        }

        // The normalized query is stored back before tagging, so the request keeps it even when
        // the query is not multibox.
        request.setQuery(query);

        TagQuery tagQuery = new TagQuery(query);
        boolean isMultibox = false;
        // The query counts as multibox as soon as any tag in the sequence is something other than
        // UNKNOWN.
        for (Tag tag : tagQuery.getTagSequence())
        {
            if (tag != Tag.UNKNOWN)
            {
                isMultibox = true;
                break;
            }
        }

        if (isMultibox)
        {
            // The cross street is prefixed with " @ " so it stays separated from the street, and a
            // null cross street adds nothing.
            query = StringUtil.getCleanString(SPACE_CHAR, new String[] { tagQuery.getBrand(),
                tagQuery.getValue(Tag.BRANDDOORSTREETXSTREET), tagQuery.getValue(Tag.DOORSTREETXSTREET),
                tagQuery.getDoor(), tagQuery.getStreet(),
                tagQuery.getXstreet() != null ? " @ " + tagQuery.getXstreet() : "",
                tagQuery.getValue(Tag.ADDRESS) });

            GeoAdminArea adminArea = buildAdminArea(tagQuery, request.getLocale(), request.getLocationContext(),
                    request.getUserLat(), request.getUserLon());
            context.setAdminArea(adminArea);

            // The branches are checked in order and the first match wins. A brand alone makes a
            // brand-only search, even when address parts are also present. A combined
            // BRANDDOORSTREETXSTREET value sets both the brand and address flags. A query with
            // only admin tags becomes an admin-only search.
            if (StringUtils.isNotBlank(tagQuery.getBrand()))
            {
                context.setBrandSearch(true);
                context.setAddressSearch(false);
                context.setAdminSearch(false);
            }
            else if (StringUtils.isNotBlank(tagQuery.getValue(Tag.DOORSTREETXSTREET)))
            {
                context.setBrandSearch(false);
                context.setAddressSearch(true);
                context.setAdminSearch(false);
            }
            else if (StringUtils.isNotBlank(tagQuery.getValue(Tag.BRANDDOORSTREETXSTREET)))
            {
                context.setBrandSearch(true);
                context.setAddressSearch(true);
                context.setAdminSearch(false);
            }
            else if (StringUtils.isNotBlank(tagQuery.getDoor()) || StringUtils.isNotBlank(tagQuery.getStreet())
                    || StringUtils.isNotBlank(tagQuery.getValue(Tag.ADDRESS)))
            {
                context.setBrandSearch(false);
                context.setAddressSearch(true);
                context.setAdminSearch(false);
            }
            else
            {
                context.setBrandSearch(false);
                context.setAddressSearch(false);
                context.setAdminSearch(true);

                // For an admin-only search, the query becomes the area's one-line form; if no
                // admin area could be built, the rebuilt query is kept.
                if (adminArea != null)
                {
                    query = adminArea.getAdminOneline();
                }
            }
            request.setQuery(query);
        }

        // Language codes are set only for the CN and TW regions; in other regions the context's
        // languages are not touched here. In CN, an English locale gives ENG. A query with no
        // Latin letters, or one that also contains ideographs, gives CHI. Only a purely alphabetic
        // query gives SZM, which QueryExpansionSuggestionCommand uses to skip its preprocessors.
        if (Region.is(Region.CN))
        {
            if (request.getLocale().getLanguage().equals("en"))
            {
                context.setLanguages(Arrays.asList("ENG"));
            }
            else if (!AcronymHelper.containsAlphabetic(query))
            {
                context.setLanguages(Arrays.asList("CHI"));
            }
            else if (AcronymHelper.containsIdeoGraphs(query))
            {
                context.setLanguages(Arrays.asList("CHI"));
            }
            else
            {
                context.setLanguages(Arrays.asList("SZM"));
            }

        }

        if (Region.is(Region.TW))
        {
            if (request.getLocale().getLanguage().equals("en"))
            {
                context.setLanguages(Arrays.asList("ENG"));
            }
            else
            {
                context.setLanguages(Arrays.asList("CHT"));
            }
        }

        context.setMultiboxRequest(isMultibox);
        // This check runs last, so the policy sees the context with its languages, search flags
        // and multibox flag already set.
        context.setIsCrossStreetQuery(PolicyFactory.getPolicy(Region.getCurrentRegion())
                .hasCrossStreetTokens(context, request));
    }

    /**
     * Builds the language context from the request locale and the ISO3 name of the location
     * context's country. It must only be called when the location context is non-null.
     */
    private void initialLanguageContext(SuggestionRequest request)
    {
        request.setLanguageContext(LanguageContextHelper.generateLanguageContext(request.getLocale(),
                request.getLocationContext().getAcCountry().getIso3Name()));
    }

    /**
     * An ADMIN tag value takes priority over the separate country, state, city and locality tags.
     * A country tag on its own does not create an area; at least one of state, city or locality
     * must be non-blank. The area's center is moved to the user's coordinates only when the area
     * is non-empty, already has a center, and is consistent with the location context. Returns
     * null when no area could be built.
     */
    private GeoAdminArea buildAdminArea(TagQuery tagQuery, Locale locale, LocationContext locationContext,
            double userLat, double userLon)
    {
        GeoAdminArea adminArea = null;

        String admin = tagQuery.getValue(Tag.ADMIN);
        if (StringUtils.isNotBlank(admin))
        {
            adminArea = new GeoAdminArea(admin, locale);
        }
        else
        {
            String country = tagQuery.getValue(Tag.COUNTRY);
            String state = tagQuery.getValue(Tag.STATE);
            String city = tagQuery.getValue(Tag.CITY);
            String locality = tagQuery.getValue(Tag.LOCALITY);

            if (StringUtils.isNotBlank(state) || StringUtils.isNotBlank(city) || StringUtils.isNotBlank(locality))
            {
                adminArea = new GeoAdminArea(country, state, city, locality);
            }
        }

        if (adminArea != null && !adminArea.isEmpty() && adminArea.hasCenter() && adminArea.isConsistent(locationContext))
        {
            adminArea.updateCenterLatitude(userLat);
            adminArea.updateCenterLongitude(userLon);
        }

        return adminArea;
    }

}
