/*
 * Builds a fresh SuggestionContext and an empty SuggestionResponse from the incoming request,
 * filling in a locale, location context and language context when the request lacks them. It then
 * normalizes the query text and parses it as a TagQuery. If any known tag is present, the query is
 * rebuilt from the tagged parts and the context is flagged as a brand, address or admin search.
 * Region rules for CN, TW and KR then overwrite the language list. The command ends by setting the
 * cross-street flag, the airport-prefix flag and the index-area filter on the context. The request
 * itself is rewritten, so later commands read the changed query.
 */
package com.fenvovel.onboard.search.autosuggest.commands;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.entity.service.model.common.GeoPoint;
import com.fenvovel.entity.service.model.common.policy.CountryFilter;
import com.fenvovel.onboard.commons.datatypes.GeoAdminArea;
import com.fenvovel.onboard.commons.request.LanguageContext;
import com.fenvovel.onboard.commons.request.LocationContext;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowInterruptException;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.commons.utils.AcronymHelper;
import com.fenvovel.onboard.commons.utils.CountryHelper;
import com.fenvovel.onboard.commons.utils.LanguageContextHelper;
import com.fenvovel.onboard.commons.utils.LocationContextUtil;
import com.fenvovel.onboard.search.autosuggest.StringUtil;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.autosuggest.policies.PolicyFactory;
import com.fenvovel.onboard.search.onebox.TagQuery;
import com.fenvovel.onboard.search.places.queryunderstanding.AirportQueryUnderstander;
import com.fenvovel.query.knowledge.api.autosuggest.SuggestionQueryHelper;
import com.fenvovel.search.commons.language.LanguageConverter;
import com.fenvovel.search.commons.language.korean.KoreanChar;
import com.fenvovel.search.commons.util.LanguageCode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.queryparser.classic.ParseException;

public class InitSuggestionCommand extends SearchFlowCommand<SuggestionRequest, SuggestionContext, SuggestionResponse> {


    private static final char SPACE_CHAR = ' ';
    /**
     * The surrounding spaces mean only inner words are dropped: "cafe in paris" becomes "cafe
     * paris", while a leading "in " or a trailing " in" stays.
     */
    private static final String[] NEAR_IN = {" near ", " in "};

    private static final String fitlerStrRegEx = "[`\"~!@#£€$¢¥§%^&*()+=|{}':;'," +
            "\\[\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？_-]";
    /**
     * Matches single ASCII and full-width punctuation characters. StringFilter deletes them to
     * test whether a tagged query has any real content.
     */
    private static final Pattern filterPattern = Pattern.compile(fitlerStrRegEx);

    @Override
    protected void doExecute(RequestWrapper<SuggestionRequest> requestRequestWrapper,
                             ContextWrapper<SuggestionContext> contextContextWrapper,
                             ResponseWrapper<SuggestionResponse> suggestionResponseResponseWrapper) throws SearchFlowException {

        // A new context is built on every run, replacing whatever the wrapper held once it is
        // stored further down.
        SuggestionContext context = new SuggestionContext();
        SuggestionRequest request = requestRequestWrapper.getRequest();


        //init countries using lat and lon
        List<ACCountry> countries =
                CountryHelper.getCountryList(new GeoCode(requestRequestWrapper.getRequest().getUserLat(), requestRequestWrapper.getRequest().getUserLon()));
        if (countries == null) {
            // getCountryList may return null. Later code and readers of the context then see an
            // empty list rather than null.
            countries = Collections.emptyList();
        }
        context.setCountries(countries);

        //init locale if not specify
        if (request.getLocale() == null) {
            // Defaulting here lets the region checks below call getLocale().getLanguage() without
            // a null check.
            request.setLocale(new Locale("en", "US"));
        }

        if (request.getLocationContext() == null) {
            // The location context is built from the user's coordinates and the locale string, for
            // example "en_US".
            request.setLocationContext(LocationContextUtil.createLocationContext(new GeoPoint(request.getUserLat(),
                            request.getUserLon()),
                    request.getLocale().toString()));
        }

        // A language context is only generated when a location context exists after the step
        // above.
        if (request.getLanguageContext() == null && request.getLocationContext() != null) {
            initialLanguageContext(request, countries);
        }

        List<String> languages = new ArrayList<>();

        if (request.getLanguageContext() != null) {
            // Primary languages come before secondary ones, and duplicates are not removed. The
            // CN, TW and KR blocks below may replace this list entirely.
            languages.addAll(request.getLanguageContext().getPrimaryLanguages());
            languages.addAll(request.getLanguageContext().getSecondaryLanguages());
        }

        context.setLanguages(languages);

        contextContextWrapper.setContext(context);

        suggestionResponseResponseWrapper.setResponse(new SuggestionResponse());

        String originalQuery = request.getQuery();

        // The longer marker must be replaced first. Otherwise "BRAND,DOOR,STREET,XSTREET" would
        // match the shorter marker and leave "BRAND," in front of the DOORSTREETXSTREET name. Both
        // replacements must run before commas are turned into spaces.
        originalQuery = originalQuery.replace("BRAND,DOOR,STREET,XSTREET", Tag.BRANDDOORSTREETXSTREET.name()).replace("DOOR,STREET,XSTREET", Tag.DOORSTREETXSTREET.name());
        if (!Region.is(Region.TW)) {
            // Only outside TW are commas turned into spaces and the text lowercased. TW queries
            // keep their commas and case.
            originalQuery = StringUtils.lowerCase(originalQuery.replace(",", " "));
        }
        // replace "near", "in" with " " for place query, such as San Francisco near Bay bridge
        for (int i = 0; i < NEAR_IN.length; i++) {
            // For example, "coffee near bay bridge" becomes "coffee bay bridge".
            originalQuery = originalQuery.replace(NEAR_IN[i], " ");
        }

        request.setQuery(originalQuery);
        TagQuery tagQuery = new TagQuery(originalQuery);
        boolean isMutliboxRequest = Boolean.FALSE;
        // The request counts as multibox as soon as any tag in the sequence is not UNKNOWN.
        for (Tag t : tagQuery.getTagSequence()) {
            if (t != Tag.UNKNOWN) {
                isMutliboxRequest = true;
                break;
            }
        }
        String strippedQuery = originalQuery;
        if (isMutliboxRequest) {
            // Rebuilds the query from the brand, combined, door, street, cross-street and address
            // values. The cross street is prefixed with " @ ", so "main st" contributes " @ main
            // st", and a missing cross street contributes "".
            strippedQuery = StringUtil.getCleanString(SPACE_CHAR, new String[] {tagQuery.getBrand(),
                    tagQuery.getValue(Tag.BRANDDOORSTREETXSTREET), tagQuery.getValue(Tag.DOORSTREETXSTREET),
                    tagQuery.getDoor(), tagQuery.getStreet(),
                    tagQuery.getXstreet() != null ? " @ " + tagQuery.getXstreet() : "",
                    tagQuery.getValue(Tag.ADDRESS)});
            // If nothing but the filtered punctuation and whitespace remains, the flow is
            // interrupted. For example, "@ ;" filters to "" and throws.
            if(StringFilter(strippedQuery).length()==0){
                throw new SearchFlowInterruptException("Invalid characters","INVALID_CHARACTER_EXCEPTION");
            }
            // The admin area can be null when no admin-style tag is present.
            GeoAdminArea geoAdminArea = buildAdminArea(tagQuery, request.getLocale(), request.getLocationContext(), request.getUserLat(), request.getUserLon());
            context.setAdminArea(geoAdminArea);

            // The first non-blank case wins, so a query with both a brand and a door becomes a
            // brand-only search. Only when no brand, combined, door, street or address value
            // exists does admin search apply.
            if (StringUtils.isNotBlank(tagQuery.getBrand())) {
                context.setBrandSearch(true);
                context.setAddressSearch(false);
                context.setAdminSearch(false);
            } else if (StringUtils.isNotBlank(tagQuery.getValue(Tag.DOORSTREETXSTREET))) {
                context.setBrandSearch(false);
                context.setAddressSearch(true);
                context.setAdminSearch(false);
            } else if (StringUtils.isNotBlank(tagQuery.getValue(Tag.BRANDDOORSTREETXSTREET))) {
                context.setBrandSearch(true);
                context.setAddressSearch(true);
                context.setAdminSearch(false);
            } else if ((StringUtils.isNotBlank(tagQuery.getDoor()) || StringUtils
                    .isNotBlank(tagQuery.getStreet()) || StringUtils.isNotBlank(tagQuery.getValue(Tag.ADDRESS)))) {
                context.setBrandSearch(false);
                context.setAdminSearch(false);
                context.setAddressSearch(true);
            } else { // support admin suggestion
                context.setBrandSearch(false);
                context.setAddressSearch(false);
                context.setAdminSearch(true);
                if (geoAdminArea != null) {
                    // For admin search, the query becomes the admin area's one-line text whenever
                    // an area was built.
                    strippedQuery = geoAdminArea.getAdminOneline();
                }
            }
            // This overwrites the normalized query stored earlier, and later commands see only the
            // stripped form.
            request.setQuery(strippedQuery);

        }

        if(Region.is(Region.CN)){
            // The CN languages replace the request's list. An English locale gives ENG. Letters
            // with no ideographs, such as "bj", give SZM and CHI. Anything else gives CHI.
            if(request.getLocale().getLanguage().equals("en")){
                context.setLanguages(Arrays.asList("ENG"));
            } else if (AcronymHelper.containsAlphabetic(strippedQuery)
                    && !AcronymHelper.containsIdeoGraphs(strippedQuery)) {
                context.setLanguages(Arrays.asList("SZM", "CHI"));
            }else{
                context.setLanguages(Arrays.asList("CHI"));
            }
        }

        if (Region.is(Region.TW)) {
            if(request.getLocale().getLanguage().equals("en")){
                context.setLanguages(Arrays.asList("ENG"));
            }else {
                context.setLanguages(Arrays.asList("CHT"));
            }
            // convert chinese to traditional Chinese
            if (StringUtils.isNotEmpty(strippedQuery)) {
                // The untouched text is kept in the context, and the request query is swapped for
                // the traditional form only when the converter returns non-empty text.
                String chanqClientTraditionalQuery = LanguageConverter.convertToTraditionalChinese(strippedQuery);
                if(StringUtils.isNotEmpty(chanqClientTraditionalQuery)) {
                    context.setOriginalQuery(strippedQuery);
                    request.setQuery(chanqClientTraditionalQuery);
                }
            }
        }

        if(Region.is(Region.KR)){
            if(request.getLocale().getLanguage().equals("en")){
                context.setLanguages(Arrays.asList("ENG"));
            } else if (isConsonant(strippedQuery)) {
                context.setLanguages(Arrays.asList("CONSONANT"));
            }else{
                context.setLanguages(Arrays.asList("KOR"));
            }
        }

        context.setMultiboxRequest(isMutliboxRequest);
        // The region policy decides cross-street status only now, after the query and language
        // list are final.
        context.setIsCrossStreetQuery(PolicyFactory.getPolicy(Region.getCurrentRegion()).hasCrossStreetTokens(context, request));
        try {
            // An IOException here is ignored, so the prefix-airport flag keeps its earlier value
            // and the flow continues.
            context.getPlaceQueryIdentifier().setPrefixAirportCode(AirportQueryUnderstander.isPrefixAirportCode(request.getQuery()));
        } catch (IOException e) {
        }

        CountryFilter countryFilter = requestRequestWrapper.getRequest().getCountryFilter();
        try {
            // The admin area passed here is null for non-multibox queries, so the filter then
            // depends only on the country filter and the user position.
            context.setIndexAreas(
                    SuggestionQueryHelper.getIndexAreaFilter(countryFilter, context.getAdminArea(), request.getUserLat(), request.getUserLon()));
        } catch (ParseException | IOException e) {
            // Parse and IO failures leave the flow as an unchecked IllegalStateException, not as a
            // SearchFlowException.
            throw new IllegalStateException("Failed to build index area filter", e);
        }

    }

    /**
     * Returns true only for a non-empty string that is not made up entirely of word characters and
     * contains no character accepted by KoreanChar.isSyllable. For example, "abc" returns false at
     * the regex test.
     */
    private static boolean isConsonant(String str) {
        if (StringUtils.isEmpty(str)) {
            return false;
        }
        // Without UNICODE_CHARACTER_CLASS, \w covers only ASCII letters, digits and underscore, so
        // "abc_12" returns false here.
        if(str.matches("^\\w+$")) //english
            return false;

        for (int i = 0; i < str.length(); i++) {
            if (KoreanChar.isSyllable(str.charAt(i))) {
                return false;
            }
        }
        return true;
    }


    /**
     * The source is picked in this order: the location context's country, then the first detected
     * country, then the locale's language. The last case converts the language with
     * getISO6392BLanguageCode and sets primary languages only.
     */
    private void initialLanguageContext(SuggestionRequest request, List<ACCountry> countryList) {
        //If language context are not initialized , will initialize it.
        if (request.getLanguageContext() == null) {

            LanguageContext languageContext = null;

            //If LocationContext not null , generate languageContext from LocationContext
            if (request.getLocationContext() != null
                    && request.getLocationContext().getAcCountry() != null) {
                languageContext = LanguageContextHelper.generateLanguageContext(request.getLocale(), request.getLocationContext().getAcCountry().getIso3Name());

            } else if (CollectionUtils.isNotEmpty(countryList)) {
                languageContext = LanguageContextHelper.generateLanguageContext(request.getLocale(), countryList.get(0).getIso3Name());
            }

            //Otherwise generate it from the locale.
            else {
                languageContext = new LanguageContext();
                languageContext.setPrimaryLanguages(Arrays.asList(LanguageCode
                        .getISO6392BLanguageCode(request.getLocale().getLanguage())));
            }

            request.setLanguageContext(languageContext);
        }

    }


    /**
     * An explicit ADMIN tag takes precedence. Otherwise an area is built only if a state, county,
     * city or locality is present, so a country or street alone yields null.
     */
    private GeoAdminArea buildAdminArea(TagQuery tagQuery, Locale locale, LocationContext locationContext, double userLat, double userLon) {

        GeoAdminArea geoAdminArea = null;

        String adminStr = tagQuery.getValue(Tag.ADMIN);

        if (StringUtils.isNotBlank(adminStr)) {

            geoAdminArea = new GeoAdminArea(adminStr, locale);
        } else {
            // compose the query as AdminRequest
            String country = tagQuery.getValue(Tag.COUNTRY);
            String state = tagQuery.getValue(Tag.STATE);
            String county = tagQuery.getValue(Tag.COUNTY);
            String city = tagQuery.getValue(Tag.CITY);
            String locality = tagQuery.getValue(Tag.LOCALITY);
            String street = tagQuery.getValue(Tag.STREET);
            String xstreet = tagQuery.getValue(Tag.XSTREET);
            if (StringUtils.isNotBlank(state) || StringUtils.isNotBlank(county) || StringUtils.isNotBlank(city) || StringUtils
                    .isNotBlank(locality)) {
                geoAdminArea = new GeoAdminArea(country, state, county, city, locality, street, xstreet, locale);
            }
        }
        // The user's coordinates are applied only to a non-empty area that has a center and is
        // consistent with the request's location context.
        if (geoAdminArea != null && !geoAdminArea.isEmpty() && geoAdminArea.hasCenter() && geoAdminArea.isConsistent(locationContext)) {
            geoAdminArea.updateCenterLatitude(userLat);
            geoAdminArea.updateCenterLongitude(userLon);
        }
        return geoAdminArea;
    }

    /**
     * Deletes every character matched by filterPattern and then trims. For example, "  (a) "
     * becomes "a".
     */
    private static String StringFilter(String str) throws PatternSyntaxException {
        Matcher m = filterPattern.matcher(str);
        return m.replaceAll("").trim();
    }
}
