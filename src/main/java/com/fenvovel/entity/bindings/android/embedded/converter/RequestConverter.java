/*
 * Converts the entity API's request objects into the search engine's request types and wraps each
 * one in a RequestWrapper that also carries the debug flag, request time and a timeout chosen per
 * request kind. Every public to* converter creates one engine request, fills the fields that all
 * kinds share through setServiceRequest, and sets its own kind-specific fields such as query,
 * coordinates, paging, categories and intent. The shared step builds the data-source lists, the
 * location context (by running a quick reverse geocode on the engine location), the language
 * context, search mode, personalization flag and country area filter. Small helpers map API enums
 * onto engine Intent, MatchType and RGC request types, each with its own fallback for null or
 * unlisted values. Every member is static and the only fields are constants, so calls share no
 * mutable state and may run in any order.
 */
package com.fenvovel.entity.bindings.android.embedded.converter;

import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.entity.bindings.android.EntityServiceConfig;
import com.fenvovel.entity.bindings.android.embedded.exception.EntityInvalidRequestException;
import com.fenvovel.entity.bindings.android.embedded.util.CommonUtil;
import com.fenvovel.entity.bindings.android.embedded.util.LocaleUtil;
import com.fenvovel.entity.bindings.android.embedded.util.LocationHelper;
import com.fenvovel.entity.bindings.android.embedded.util.RegionUtil;
import com.fenvovel.entity.bindings.android.embedded.util.rgc.QuickRgcHelper;
import com.fenvovel.entity.category.Customer;
import com.fenvovel.entity.category.Region;
import com.fenvovel.entity.service.model.common.GeoPoint;
import com.fenvovel.entity.service.model.common.policy.ApiConfiguration;
import com.fenvovel.entity.service.model.common.policy.CountryFilter;
import com.fenvovel.search.policy.datatypes.PersonalizationEngine;
import com.fenvovel.entity.service.model.v4.EntityDetailRequest;
import com.fenvovel.entity.service.model.v4.EntityDiscoverRequest;
import com.fenvovel.entity.service.model.v4.EntityExitSearchRequest;
import com.fenvovel.entity.service.model.v4.EntityGroupSearchRequest;
import com.fenvovel.entity.service.model.v4.EntityRequest;
import com.fenvovel.entity.service.model.v4.EntityRgcRequest;
import com.fenvovel.entity.service.model.v4.EntitySearchRequest;
import com.fenvovel.entity.service.model.v4.EntitySuggestionRequest;
import com.fenvovel.entity.service.model.v4.EntityWordSuggestionRequest;
import com.fenvovel.entity.service.model.v4.Filters;
import com.fenvovel.entity.service.model.v4.MatchType;
import com.fenvovel.entity.service.model.v4.SuggestionIntent;
import com.fenvovel.onboard.commons.datatypes.Address;
import com.fenvovel.onboard.commons.datatypes.AddressDataSource;
import com.fenvovel.onboard.commons.datatypes.GeoRectangle;
import com.fenvovel.onboard.commons.datatypes.Intent;
import com.fenvovel.onboard.commons.datatypes.PlaceDataSource;
import com.fenvovel.onboard.commons.request.LanguageContext;
import com.fenvovel.onboard.commons.request.LocationContext;
import com.fenvovel.onboard.commons.request.ServiceRequest;
import com.fenvovel.entity.service.model.common.policy.AreaFilter;
import com.fenvovel.entity.service.model.common.policy.FilterType;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.commons.tag.TagConverterFactory;
import com.fenvovel.onboard.commons.tag.TagQ;
import com.fenvovel.onboard.search.address.datatype.AddressInfoRequest;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.StdAddress;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.multibox.datatypes.MultiboxSuggestionRequest;
import com.fenvovel.onboard.search.onebox.OneboxRequest;
import com.fenvovel.onboard.search.onebox.TagQuery;
import com.fenvovel.onboard.search.places.PlaceDiscoverContext;
import com.fenvovel.onboard.search.places.PlaceDiscoverRequest;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.rgc.datatype.RGCRequest;
import com.fenvovel.onboard.search.searchers.ServiceFactory;
import com.fenvovel.onboard.search.wordsuggestion.datatype.WordSuggestionRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class RequestConverter {
    /**
     * Page size used by the onebox, voice, place search, group and address converters when the
     * caller gives no usable limit.
     */
    private static final int DEFAULT_LIMIT = 10;
    /**
     * Suggestion count used only when the suggestion request's limit is null; an explicit value,
     * even zero, is passed through unchanged.
     */
    private static final int DEFAULT_SUGGESTION_LIMIT = 5;

    /**
     * Tags that mark a suggestion query as onebox-style: if the decoded query carries either one,
     * isMultiBoxSuggestion answers false. The list from Arrays.asList is fixed-size.
     */
    private static final List<Tag> AUTOSUGGESTION_ONEBOX_TAGS = Arrays
            .asList(Tag.BRANDDOORSTREETXSTREET, Tag.DOORSTREETXSTREET);

    // ########## start create autoSuggestion request ##################
    public static RequestWrapper<MultiboxSuggestionRequest> toMultiboxSuggestionsRequest(EntitySuggestionRequest req,
                                                                                         EntityServiceConfig config) throws EntityInvalidRequestException {
        // The multibox variant differs from toSuggestionsRequest only by this intent; an unlisted
        // or null API intent leaves the intent null.
        MultiboxSuggestionRequest suggRequest = new MultiboxSuggestionRequest();
        suggRequest.setIntent(RequestConverter.convertSuggestionIntent(req.getIntent()));

        // MultiboxSuggestionRequest is passed where a SuggestionRequest is expected, so the shared
        // setup below fills it like a plain suggestion request.
        setupSuggetionRequest(suggRequest, req, config);

        // Suggestion requests use the suggestion timeout, unlike the search, detail and other
        // kinds below.
        return wrapRequest(suggRequest, req, config.getSuggestionTimeout());
    }

    public static RequestWrapper<SuggestionRequest> toSuggestionsRequest(EntitySuggestionRequest req,
                                                                         EntityServiceConfig config) throws EntityInvalidRequestException {
        SuggestionRequest suggRequest = new SuggestionRequest();
        setupSuggetionRequest(suggRequest, req, config);

        return wrapRequest(suggRequest, req, config.getSuggestionTimeout());
    }


    /**
     * Shared filler for both suggestion converters: runs the common service setup first, then
     * copies user id, query, locale, optional user coordinates and the limit.
     */
    private static void setupSuggetionRequest(SuggestionRequest suggRequest, EntitySuggestionRequest req, EntityServiceConfig config) throws EntityInvalidRequestException {
        setServiceRequest(suggRequest, req, config);

        suggRequest.setUserId(req.getUserId());
        suggRequest.setQuery(req.getQuery());

        suggRequest.setLocale(LocaleUtil.getLocale(req.getLocale()));
        // Without a location the user coordinates are left at whatever the new request holds; no
        // init-location fallback is applied here, unlike toOneboxRequest.
        if (req.getLocation() != null) {
            suggRequest.setUserLat(req.getLocation().getLatitude());
            suggRequest.setUserLon(req.getLocation().getLongitude());
        }

        // Example: a limit of 3 stays 3, a null limit becomes 5.
        if (req.getLimit() != null) {
            suggRequest.setLimit(req.getLimit());
        } else {
            suggRequest.setLimit(DEFAULT_SUGGESTION_LIMIT);
        }
    }

    /**
     * Decides whether a suggestion query goes to the multibox path. A query that decodes to tags
     * without BRANDDOORSTREETXSTREET or DOORSTREETXSTREET gives true; tags including either one
     * give false; a query that decodes to nothing or to no tag values gives false.
     */
    public static boolean isMultiBoxSuggestion(EntitySuggestionRequest req) {
        boolean isMultiboxQuery = true;
        TagQ queryTag = TagConverterFactory.decodeTagQ(req.getQuery());
        // A null decode result or an empty tag map both count as a plain untagged query and fall
        // to the false branch.
        if (queryTag != null && !queryTag.getTagValues().isEmpty()) {
            for (Tag oneboxTag : AUTOSUGGESTION_ONEBOX_TAGS) {
                // The first matching onebox tag settles the answer, so the loop stops there.
                if (queryTag.getTagValues().containsKey(oneboxTag)) {
                    isMultiboxQuery = false;
                    break;
                }
            }
            return isMultiboxQuery;
        } else {
            return false;
        }
    }

    /**
     * Maps the API suggestion intent to the engine Intent one to one for the five listed values; a
     * null intent, or any value not listed, yields null.
     */
    protected static Intent convertSuggestionIntent(SuggestionIntent intent) {
        Intent suggestionIntent = null;
        if (intent != null) {
            switch (intent) {
                case place:
                    suggestionIntent = Intent.PLACE;

                    break;
                case address:

                    suggestionIntent = Intent.ADDRESS;
                    break;
                case street:
                    suggestionIntent = Intent.STREET;
                    break;
                case city:
                    suggestionIntent = Intent.CITY;
                    break;
                case intersection:
                    suggestionIntent = Intent.INTERSECTION;
                    break;
                default:
                    suggestionIntent = null;
                    break;
            }
        }
        return suggestionIntent;
    }

    // ########## end create auoSuggestion request

    public static <R> RequestWrapper<R> wrapRequest(R request, EntityRequest entityRequest, long maxTimeout) {
        // Builds the envelope handed to the engine: the converted request plus the debug flag and
        // request time copied from the API request, and the caller-chosen maximum timeout.
        RequestWrapper<R> reqWrapper = new RequestWrapper<R>();
        reqWrapper.setRequest(request);
        reqWrapper.setDebug(entityRequest.isTndebug());
        reqWrapper.setRequestTime(entityRequest.getRequestTime());
        reqWrapper.setMaxTimeout(maxTimeout);
        return reqWrapper;
    }

    // ########## start create oneboxRequest ##################
    public static RequestWrapper<OneboxRequest> toOneboxRequest(EntitySearchRequest req,
                                                                EntityServiceConfig config) throws EntityInvalidRequestException {
        // A null API request yields a null wrapper rather than an exception.
        if (req == null) {
            return null;
        }

        OneboxRequest oneboxRequest = new OneboxRequest();

        // Shared fields are filled first; the kind-specific setters below then add query,
        // coordinates and paging on the same object.
        setServiceRequest(oneboxRequest, req, config);


        oneboxRequest.setUserId(req.getUserId());
        oneboxRequest.setQuery(req.getQuery());
        // A text search may come without a location; it then searches around the host's init
        // location.
        com.fenvovel.entity.service.model.common.GeoPoint location =
                req.getLocation() != null ? req.getLocation() : config.getInitLocation();
        if (location != null) {
            oneboxRequest.setLat(location.getLatitude());
            oneboxRequest.setLon(location.getLongitude());
        }

        // Negative offsets are clamped: an offset of -5 becomes start index 0, while 20 stays 20.
        if (req.getOffset() >= 0) {
            oneboxRequest.setStartIndex(req.getOffset());
        } else {
            oneboxRequest.setStartIndex(0);
        }
        // A limit of zero or below falls back to DEFAULT_LIMIT, so 0 becomes 10 and 25 stays 25.
        if (req.getLimit() > 0) {
            oneboxRequest.setNumber(req.getLimit());
        } else {
            oneboxRequest.setNumber(DEFAULT_LIMIT);
        }
        oneboxRequest.setLocale(LocaleUtil.getLocale(req.getLocale()));

        // Null or unlisted match types come back as Fuzzy from getOneboxMatchType.
        com.fenvovel.onboard.search.onebox.OneboxRequest.MatchType matchType =
                RequestConverter.getOneboxMatchType(req.getMatchType());
        oneboxRequest.setMatchType(matchType);

        // Intents outside address, place, around and lower_level_admin leave the onebox intent
        // null.
        Intent oneboxIntent = getOneboxIntent(req);
        oneboxRequest.setIntent(oneboxIntent);

        return wrapRequest(oneboxRequest, req, config.getSearchTimeout());
    }

    /**
     * Fills the fields every engine request shares; each to* converter calls it. It may throw
     * EntityInvalidRequestException from the country filter step, which then aborts the whole
     * conversion.
     */
    public static void setServiceRequest(ServiceRequest serviceRequest, EntityRequest req,
                                         EntityServiceConfig config) throws EntityInvalidRequestException {

        serviceRequest.setUserId(req.getUserId());

        // Unknown data-source names are dropped during conversion, so these lists hold only
        // recognised values and are empty when no API configuration is given.
        List<PlaceDataSource> placeDataSources = getPlaceDataSources(req);
        serviceRequest.setPlaceDataSources(placeDataSources);

        List<AddressDataSource> addressDataSources = getAddressDataSources(req);
        serviceRequest.setAddressDataSources(addressDataSources);

        // The location context is created here if missing and filled from a quick reverse geocode;
        // the language context is skipped for AddressInfoRequest.
        setLocationContext(req, serviceRequest);
        setLanguageContext(req, serviceRequest);

        serviceRequest.setSearchMode(config.getSearchMode());

        // Personalization stays on only when there is no API configuration or its engine is
        // DataService, and the request flag is also true. Example: configuration present with a
        // different engine gives false regardless of the flag; no configuration with the flag
        // false gives false; no configuration with the flag true gives true.
        boolean enablePersonalization = true;
        if (req.getApiConfiguration() != null &&
                req.getApiConfiguration().getPersonalizationEngine() != PersonalizationEngine.DataService) {
            // personalization only runs with the data service engine
            enablePersonalization = false;
        } else if (!req.isEnablePersonalization()) {
            // disable dataservice in personalization
            enablePersonalization = false;
        }

        serviceRequest.setEnablePersonalization(enablePersonalization);
        // Runs last, so a failure here is thrown after the other shared fields are already set on
        // the request object.
        setCountryFilter(req, serviceRequest);
    }

    /**
     * AddressInfoRequest instances never receive a language context from this method; for all
     * others a null result from the converter leaves any existing context untouched.
     */
    private static void setLanguageContext(EntityRequest req, ServiceRequest serviceRequest) {
        if (serviceRequest instanceof AddressInfoRequest) {
            return;
        }
        LanguageContext languageContext = LanguageContextConverter.getLanguageContext(req, serviceRequest);
        if (languageContext != null) {
            serviceRequest.setLanguageContext(languageContext);
        }
    }

    /**
     * Turns the request's region and the API configuration's country filter into one area filter.
     * With an API filter, the merged result from RegionUtil is used and a null merge sets nothing;
     * without one, the region's countries become an ALLOW filter only when that list is non-empty.
     */
    private static void setCountryFilter(EntityRequest req, ServiceRequest serviceRequest) throws EntityInvalidRequestException {
        List<String> requestedCountries = null;
        try {
            // No region means requestedCountries stays null, which the merge receives as is and
            // the else branch treats as empty.
            if (req.getRegion() != null) {
                requestedCountries = RegionUtil.getRequestededCountries(req.getRegion());
            }

            if (req.getApiConfiguration() != null && req.getApiConfiguration().getCountryFilter() != null) {
                CountryFilter apiCountryFilter = req.getApiConfiguration().getCountryFilter();
                CountryFilter countryFilter
                        = RegionUtil.mergeCountryFilter(apiCountryFilter, requestedCountries);
                if (countryFilter != null) {
                    serviceRequest.setAreaFilter(new AreaFilter(countryFilter.getFilterType(), countryFilter.getFilterItems()));
                }
            } else {
                // Example: no API filter and a region that yields two countries gives
                // AreaFilter(ALLOW, those two); a region yielding none leaves the area filter
                // unset.
                if (CollectionUtils.isNotEmpty(requestedCountries)) {
                    CountryFilter countryFilter
                            = new CountryFilter(
                            FilterType.ALLOW, requestedCountries);
                    serviceRequest.setAreaFilter(new AreaFilter(countryFilter.getFilterType(), countryFilter.getFilterItems()));
                }
            }
        } catch (EntityInvalidRequestException e) {
            // The message goes to standard error and the same exception is rethrown, so callers
            // still see the failure.
            System.err.println("Convert country filter failed");
            throw e;
        }
    }

    /**
     * Voice variant of the onebox conversion. It expects the request to carry a location, which is
     * read directly with no init-location fallback, and it adds structured filters as a TagQuery.
     */
    public static RequestWrapper<OneboxRequest> toVoiceRequest(EntitySearchRequest entityRequest,
                                                               EntityServiceConfig config) throws EntityInvalidRequestException {
        if (entityRequest == null) {
            return null;
        }

        OneboxRequest oneboxRequest = new OneboxRequest();
        setServiceRequest(oneboxRequest, entityRequest, config);
        oneboxRequest.setLat(entityRequest.getLocation().getLatitude());
        oneboxRequest.setLon(entityRequest.getLocation().getLongitude());
        // Same paging rules as the text search: negative offset becomes 0, limit of zero or below
        // becomes 10.
        if (entityRequest.getOffset() >= 0) {
            oneboxRequest.setStartIndex(entityRequest.getOffset());
        } else {
            oneboxRequest.setStartIndex(0);
        }
        if (entityRequest.getLimit() > 0) {
            oneboxRequest.setNumber(entityRequest.getLimit());
        } else {
            oneboxRequest.setNumber(DEFAULT_LIMIT);
        }
        oneboxRequest.setLocale(LocaleUtil.getLocale(entityRequest.getLocale()));

        com.fenvovel.onboard.search.onebox.OneboxRequest.MatchType matchType =
                RequestConverter.getOneboxMatchType(entityRequest.getMatchType());
        oneboxRequest.setMatchType(matchType);


        // Voice intents map to CITY, DOORRANGE or ADDRESS; a null intent stays null.
        Intent voiceSearchIntent = getVocieSearchOneboxIntent(entityRequest);
        oneboxRequest.setIntent(voiceSearchIntent);


        // The TagQuery is attached before its fields are set; since the request holds the same
        // object, the values still reach it. Every filter field is copied as given, null or empty
        // included, unlike toAddressRequest, which skips empty ones.
        if (entityRequest.getFilters() != null) {
            Filters filters = entityRequest.getFilters();
            TagQuery tagQuery = new TagQuery();
            oneboxRequest.setTagQuery(tagQuery);
            tagQuery.setCountry(filters.getCountry());
            tagQuery.setState(filters.getState());
            tagQuery.setCity(filters.getCity());
            tagQuery.setStreet(filters.getStreet());
            tagQuery.setXstreet(filters.getXstreet());
            tagQuery.setDoor(filters.getDoorNumber());
        }
        return wrapRequest(oneboxRequest, entityRequest, config.getSearchTimeout());
    }

    /**
     * Shared by the onebox and address-geocoding converters; returns null for a null intent or any
     * value other than the four listed.
     */
    private static com.fenvovel.onboard.commons.datatypes.Intent getOneboxIntent(EntitySearchRequest req) {
        Intent oneboxIntent = null;
        if (req.getIntent() != null) {
            switch (req.getIntent()) {
                case address:
                    oneboxIntent = Intent.ONEBOX_ADDRESS;
                    break;
                case place:
                    oneboxIntent = Intent.ONEBOX_PLACE;
                    break;
                case around:
                    oneboxIntent = Intent.ONEBOX_AROUND;
                    break;
                case lower_level_admin:
                    oneboxIntent = Intent.LOWERLEVEL;
                    break;
                default:
                    oneboxIntent = null;
                    break;
            }
        }

        return oneboxIntent;
    }

    /**
     * Unlike getOneboxIntent, any non-null intent yields a value: unlisted voice intents default
     * to ADDRESS, and only a null intent gives null.
     */
    private static Intent getVocieSearchOneboxIntent(EntitySearchRequest req) {
        Intent oneboxIntent = null;

        if (req.getIntent() != null) {
            switch (req.getIntent()) {
                case voice_adjacent_cities:
                    oneboxIntent = Intent.CITY;
                    break;
                case voice_city_by_street:
                    oneboxIntent = Intent.CITY;
                    break;
                case voice_door_number_range:
                    oneboxIntent = Intent.DOORRANGE;
                    break;
                case voice_intersection_point:
                    oneboxIntent = Intent.ADDRESS;
                    break;
                case voice_street_address_point:
                    oneboxIntent = Intent.ADDRESS;
                    break;
                default:
                    oneboxIntent = Intent.ADDRESS;
                    break;
            }
        }

        return oneboxIntent;
    }

    /**
     * Never returns null: a null intent and every unlisted value both give WS_DEFAULT, so callers
     * can set the result without a check.
     */
    protected static Intent getWordSuggestionIntent(EntityWordSuggestionRequest req) {
        Intent wordIntent = null;

        if (req.getIntent() != null) {
            switch (req.getIntent()) {
                case address:
                    wordIntent = Intent.ADDRESS;
                    break;
                case place:
                    wordIntent = Intent.PLACE;
                    break;
                case street:
                    wordIntent = Intent.STREET;
                    break;
                case admin:
                    wordIntent = Intent.ADMIN;
                    break;
                case intersection:
                    wordIntent = Intent.INTERSECTION;
                    break;
                default:
                    wordIntent = Intent.WS_DEFAULT;
                    break;
            }

            return wordIntent;
        }

        return Intent.WS_DEFAULT;
    }


    /**
     * Starts at Fuzzy, so a null match type or an unlisted one keeps Fuzzy; only partial and exact
     * change the result.
     */
    private static OneboxRequest.MatchType getOneboxMatchType(MatchType entityMatchType) {
        OneboxRequest.MatchType oneboxMatchType = OneboxRequest.MatchType.Fuzzy;
        if (entityMatchType != null) {
            switch (entityMatchType) {
                case fuzzy:
                    oneboxMatchType = OneboxRequest.MatchType.Fuzzy;
                    break;
                case partial:
                    oneboxMatchType = OneboxRequest.MatchType.Partial;
                    break;
                case exact:
                    oneboxMatchType = OneboxRequest.MatchType.Exact;
                    break;
            }
        }
        return oneboxMatchType;
    }

    /**
     * Falls back to FENVOVEL when the configuration is null, the customer name is null, or the name
     * does not match a Customer constant after upper-casing. The name match ignores case, so
     * "fenvovel" resolves the same as "FENVOVEL".
     */
    public static Customer getCustomer(ApiConfiguration apiConfiguration) {
        try {
            if (apiConfiguration != null) {
                String customerName = apiConfiguration.getCustomer();
                // StringUtils.upperCase passes a null name through, and valueOf then throws, which
                // the catch below turns into the default.
                return Customer.valueOf(StringUtils.upperCase(customerName));
            }
        } catch (Exception ex) {
            // The stack trace goes to standard error and execution falls through to the FENVOVEL
            // default.
            ex.printStackTrace();
        }
        return Customer.FENVOVEL;
    }

    // ############## end create onebox request ###################

    public static Region getRegion() {
        // TODO do we need check region and throw exception?
        Region region = null;
        // Reads the region name from the index meta-info service, upper-cases it and matches it
        // against Region; a missing service or an unmatched name leaves region null.
        if (ServiceFactory.getIndexMetaInfoService() != null) {
            String regionName = ServiceFactory.getIndexMetaInfoService().getRegion().name();
            try {
                // A name with no matching Region constant throws here; the empty catch keeps
                // region null so the NA fallback applies.
                region = Region.valueOf(StringUtils.upperCase(regionName));
            } catch (Exception ex) {
            }
        }

        // Every failure path ends here, so the method never returns null.
        if (region == null) {
            region = Region.NA;
        }

        return region;
    }
    // ########## start create group search request ##################

    public static RequestWrapper<PlaceSearchRequest> toGroupRequest(EntityGroupSearchRequest entityRequest,
                                                                    EntityServiceConfig config) throws EntityInvalidRequestException {
        // A null request gives a null wrapper; the group flag set below is what tells the engine
        // to run a group search.
        if (entityRequest == null) {
            return null;
        }

        PlaceSearchRequest placeSearchRequest = new PlaceSearchRequest();
        setServiceRequest(placeSearchRequest, entityRequest, config);
        // Each category id string is parsed with Integer.valueOf, so a non-numeric id throws
        // NumberFormatException out of this method. With no categories an empty list is still set.
        List<Integer> paramList = new ArrayList<Integer>();
        if (entityRequest.getCategoryIds() != null && entityRequest.getCategoryIds().size() > 0) {
            for (String catIdStr : entityRequest.getCategoryIds()) {
                paramList.add(Integer.valueOf(catIdStr));
            }
        }
        placeSearchRequest.setCatIds(paramList);

        // A null level leaves the request's own level untouched.
        if (entityRequest.getLevel() != null) {
            placeSearchRequest.setLevel(entityRequest.getLevel());
        }

        // The one location serves as both the search centre and the user position.
        if (entityRequest.getLocation() != null) {
            placeSearchRequest.setSearchLat(entityRequest.getLocation().getLatitude());
            placeSearchRequest.setSearchLon(entityRequest.getLocation().getLongitude());
            placeSearchRequest.setUserLat(entityRequest.getLocation().getLatitude());
            placeSearchRequest.setUserLon(entityRequest.getLocation().getLongitude());
        }

        // The bounding box is used only when both corners are present; otherwise no search
        // rectangle is set.
        if (entityRequest.getBbox() != null
                && entityRequest.getBbox().getBottomLeft() != null
                && entityRequest.getBbox().getTopRight() != null) {

            GeoRectangle bb = new GeoRectangle(
                    entityRequest.getBbox().getBottomLeft().getLatitude(),
                    entityRequest.getBbox().getBottomLeft().getLongitude(),
                    entityRequest.getBbox().getTopRight().getLatitude(),
                    entityRequest.getBbox().getTopRight().getLongitude());

            placeSearchRequest.setSearchRectangle(bb);
        }

        // Only a null limit falls back to 10 here; an explicit value, even zero, is kept.
        if (entityRequest.getLimit() != null) {
            placeSearchRequest.setNumber(entityRequest.getLimit());
        } else {
            placeSearchRequest.setNumber(DEFAULT_LIMIT);
        }

        placeSearchRequest.setLocale(LocaleUtil.getLocale(entityRequest.getLocale()));

        placeSearchRequest.setGroup(true);
        // setLocationContext only creates a LocationContext when none exists, so this second call
        // reuses the one from setServiceRequest and writes its fields again.
        setLocationContext(entityRequest, placeSearchRequest);
        return wrapRequest(placeSearchRequest, entityRequest, config.getSearchTimeout());
    }

    // ########## end create group search request ##################

    // ########## start build placeSearchRequest ########################
    public static RequestWrapper<PlaceSearchRequest> toPlaceSearchRequest(EntitySearchRequest entityRequest,
                                                                          EntityServiceConfig config) throws EntityInvalidRequestException {
        if (entityRequest == null) {
            return null;
        }

        // Builds a place search from query, categories, brands, radius, location, box, polygon,
        // route and paging. Category and brand ids are parsed with Integer.valueOf, so a
        // non-numeric id throws NumberFormatException.
        PlaceSearchRequest coseRequest = new PlaceSearchRequest();

        setServiceRequest(coseRequest, entityRequest, config);

        coseRequest.setQuery(entityRequest.getQuery());

        List<Integer> paramList = new ArrayList<Integer>();

        if (entityRequest.getCategories() != null && entityRequest.getCategories().size() > 0) {
            for (String catIdStr : entityRequest.getCategories()) {
                paramList.add(Integer.valueOf(catIdStr));
            }
        }
        coseRequest.setCatIds(paramList);
        // Brand ids become chain ids only when the list is non-empty; otherwise the chain ids are
        // not set at all.
        if (CollectionUtils.isNotEmpty(entityRequest.getBrandIds())) {
            List<Integer> chainIds = new ArrayList<>();
            for (String brandId : entityRequest.getBrandIds()) {
                Integer chainId = Integer.valueOf(brandId);
                chainIds.add(chainId);
            }
            coseRequest.setChainIds(chainIds);
        }

        // The radius is passed through without a default or range check.
        coseRequest.setRadiusInMeter(entityRequest.getRadius());

        if (entityRequest.getLocation() != null) {
            coseRequest.setSearchLat(entityRequest.getLocation().getLatitude());
            coseRequest.setSearchLon(entityRequest.getLocation().getLongitude());
            coseRequest.setUserLat(entityRequest.getLocation().getLatitude());
            coseRequest.setUserLon(entityRequest.getLocation().getLongitude());
        }

        // Here the box is used whenever present, and both corners are read directly.
        if (entityRequest.getBbox() != null) {
            GeoPoint bottomLeft = entityRequest.getBbox().getBottomLeft();
            GeoPoint topRight = entityRequest.getBbox().getTopRight();
            GeoRectangle bb = new GeoRectangle(bottomLeft.getLatitude(),
                    bottomLeft.getLongitude(),
                    topRight.getLatitude(),
                    topRight.getLongitude());
            coseRequest.setSearchRectangle(bb);
        }

        // Polygon points are set only when the polygon and its point list are both non-null.
        if (entityRequest.getPolygon() != null) {
            if (entityRequest.getPolygon().getPoints() != null) {
                List<com.fenvovel.onboard.commons.datatypes.GeoPoint> polygonPoints =
                        toSearchGeoPoints(entityRequest.getPolygon().getPoints());
                coseRequest.setPolygonPoints(polygonPoints);
            }
        }

        // Route points keep their input order through toSearchGeoPoints.
        if (entityRequest.getRoutes() != null) {
            List<com.fenvovel.onboard.commons.datatypes.GeoPoint> coseRoutePoints =
                    toSearchGeoPoints(entityRequest.getRoutes());
            coseRequest.setRoutePoints(coseRoutePoints);
        }

        // Negative offset becomes 0 and a limit of zero or below becomes 10, as in the onebox
        // conversion.
        if (entityRequest.getOffset() >= 0) {
            coseRequest.setStartIndex(entityRequest.getOffset());
        } else {
            coseRequest.setStartIndex(0);
        }

        if (entityRequest.getLimit() > 0) {
            coseRequest.setNumber(entityRequest.getLimit());
        } else {
            coseRequest.setNumber(DEFAULT_LIMIT);
        }

        // Repeats the location-context step on the context already created by setServiceRequest,
        // since that method reuses an existing context.
        setLocationContext(entityRequest, coseRequest);

        coseRequest.setForceDataLocally(entityRequest.isForceDataLocally());
        coseRequest.setLocale(LocaleUtil.getLocale(entityRequest.getLocale()));
        // The sort value is handed over as given, with no mapping or default.
        coseRequest.setSort(entityRequest.getSort());

        return wrapRequest(coseRequest, entityRequest, config.getSearchTimeout());
    }

    /**
     * Copies API points into engine points in the same order; a null list gives an empty list,
     * never null.
     */
    private static List<com.fenvovel.onboard.commons.datatypes.GeoPoint> toSearchGeoPoints(
            List<GeoPoint> points) {
        List<com.fenvovel.onboard.commons.datatypes.GeoPoint> list
                = new ArrayList<com.fenvovel.onboard.commons.datatypes.GeoPoint>();
        if (points != null) {
            for (GeoPoint point : points) {
                com.fenvovel.onboard.commons.datatypes.GeoPoint searchGeoPoint =
                        new com.fenvovel.onboard.commons.datatypes.GeoPoint(
                                point.getLatitude(), point.getLongitude());
                list.add(searchGeoPoint);
            }
        }
        return list;
    }

    /**
     * Returns null for a null point; otherwise a GeoCode with the same latitude and longitude.
     */
    public static GeoCode toGeoCode(GeoPoint point) {
        GeoCode geoCode = null;
        if (point != null) {
            geoCode = new GeoCode(point.getLatitude(), point.getLongitude());
        }
        return geoCode;
    }

    /**
     * Ensures the request has a LocationContext, then sets the user's country if given and fills
     * administrative fields from the engine location chosen by LocationHelper.
     */
    private static void setLocationContext(EntityRequest req,
                                           ServiceRequest serviceRequest) {
        if (serviceRequest.getLocationContext() == null) {
            serviceRequest.setLocationContext(new LocationContext());
        }

        // A null user country leaves any earlier country value in place.
        if (req.getUserCountry() != null) {
            serviceRequest.getLocationContext().setCountry(req.getUserCountry());
        }

        com.fenvovel.entity.service.model.common.GeoPoint engineLocation = LocationHelper.getLocation(req);
        // Without an engine location no reverse geocode runs and only the country, if any, is set.
        if (engineLocation != null) {
            fillLocationContext(serviceRequest, engineLocation, req.getLocale());
        }
    }

    /**
     * Runs a quick reverse geocode on the engine location in the request's locale and copies the
     * address parts into the existing location context; it relies on setLocationContext having
     * created that context first.
     */
    private static void fillLocationContext(
            ServiceRequest serviceRequest,
            com.fenvovel.entity.service.model.common.GeoPoint engineLocation, String locale) {
        StdAddress address = QuickRgcHelper.quickFullRGC(engineLocation, locale);
        // A null geocode result leaves every location-context field as it was.
        if (address != null) {
            com.fenvovel.onboard.commons.request.LocationContext locationContext =
                    serviceRequest.getLocationContext();

            // The geocoded country goes to acCountry, keeping it apart from the user-supplied
            // country set in setLocationContext.
            locationContext.setAcCountry(address.getCountry());

            locationContext.setState(address.getState());
            locationContext.setCounty(address.getCounty());
            locationContext.setCity(address.getCity());
            locationContext.setLocality(address.getLocality());
            locationContext.setLanguage(address.getLanguage());
            locationContext.setPostalcode(address.getPostalcode());
            locationContext.setSubLocality(address.getSubLocality());
        }
    }

    // ###########end build placeSearchRequest request
    public static RequestWrapper<AddressInfoRequest> toAddressDetailRequest(EntityDetailRequest entityRequest,
                                                                            String entityId,
                                                                            EntityServiceConfig config) throws EntityInvalidRequestException {
        // Returns null unless the request has at least one entity id. The list is only checked for
        // presence; the id actually sent is the entityId argument.
        if (entityRequest == null
                || entityRequest.getEntityIds() == null
                || entityRequest.getEntityIds().size() == 0) {
            return null;
        }

        String addressId = entityId;

        AddressInfoRequest addressInfoRequest = new AddressInfoRequest(addressId);
        // Because this is an AddressInfoRequest, setLanguageContext leaves its language context
        // unset.
        setServiceRequest(addressInfoRequest, entityRequest, config);
        addressInfoRequest.setLocale(LocaleUtil.getLocale(entityRequest.getLocale()));
        // Detail lookups use the detail timeout.
        return wrapRequest(addressInfoRequest, entityRequest, config.getDetailTimeout());
    }


    /**
     * Builds a geocoding request from a structured address, the free-text query and an optional
     * anchor point.
     */
    public static RequestWrapper<GeoCodingRequest> toAddressRequest(EntitySearchRequest entityRequest,
                                                                    EntityServiceConfig config) throws EntityInvalidRequestException {

        if (entityRequest == null) {
            return null;
        }
        Address searchAddress = new Address();
        // Only non-empty filter fields are copied, so an empty string leaves that address part
        // unset.
        if (entityRequest.getFilters() != null) {
            Filters filter = entityRequest.getFilters();
            if (StringUtils.isNotEmpty(filter.getCountry())) {
                searchAddress.setCountry(filter.getCountry());
            }
            if (StringUtils.isNotEmpty(filter.getState())) {
                searchAddress.setState(filter.getState());
            }
            if (StringUtils.isNotEmpty(filter.getCity())) {
                searchAddress.setCity(filter.getCity());
            }
            if (StringUtils.isNotEmpty(filter.getStreet())) {
                searchAddress.setStreet(filter.getStreet());
            }
            if (StringUtils.isNotEmpty(filter.getXstreet())) {
                searchAddress.setXstreet(filter.getXstreet());
            }
            if (StringUtils.isNotEmpty(filter.getDoorNumber())) {
                searchAddress.setDoor(filter.getDoorNumber());
            }
        }
        GeoCodingRequest geocodingRequest = new GeoCodingRequest(searchAddress);

        setServiceRequest(geocodingRequest, entityRequest, config);


        geocodingRequest.setQuery(entityRequest.getQuery());

        // The anchor point is set only when the request has a location; there is no init-location
        // fallback here.
        if (entityRequest.getLocation() != null) {
            geocodingRequest.setAnchorpoint(
                    new GeoCode(
                            entityRequest.getLocation().getLatitude(),
                            entityRequest.getLocation().getLongitude()));
        }

        // Same paging rules as the other searches: negative offset becomes 0, limit of zero or
        // below becomes 10.
        if (entityRequest.getOffset() >= 0) {
            geocodingRequest.setStartIndex(entityRequest.getOffset());
        } else {
            geocodingRequest.setStartIndex(0);
        }
        if (entityRequest.getLimit() > 0) {
            geocodingRequest.setNumber(entityRequest.getLimit());
        } else {
            geocodingRequest.setNumber(DEFAULT_LIMIT);
        }
        geocodingRequest.setLocale(LocaleUtil.getLocale(entityRequest.getLocale()));

        // Address geocoding always uses exact matching, whatever match type the API request
        // carries.
        geocodingRequest.setMatchType(OneboxRequest.MatchType.Exact);

        // The onebox intent mapping is reused, so intents other than address, place, around and
        // lower_level_admin leave it null.
        Intent geocodingIntent = getOneboxIntent(entityRequest);
        geocodingRequest.setIntent(geocodingIntent);

        return wrapRequest(geocodingRequest, entityRequest, config.getSearchTimeout());
    }

    // ########## end create addressSearchRequest #######################

    // ********start create detail request ************************
    public static RequestWrapper<PlaceSearchRequest> toPlaceDetailRequest(EntityDetailRequest entityRequest,
                                                                          String entityId,
                                                                          EntityServiceConfig config) throws EntityInvalidRequestException {
        // Returns null unless the request has at least one entity id; the id sent is the entityId
        // argument.
        if (entityRequest == null
                || entityRequest.getEntityIds() == null
                || entityRequest.getEntityIds().size() == 0) {
            return null;
        }

        // the search engine expects the poi id without the "P-" prefix
        String poiId = StringUtils.removeStartIgnoreCase(entityId, "P-");
        // Example: "P-123" and "p-123" both become "123", while an id without the prefix passes
        // unchanged.
        PlaceSearchRequest detailRequest = new PlaceSearchRequest();
        setServiceRequest(detailRequest, entityRequest, config);
        detailRequest.setPoiId(poiId);
        detailRequest.setLocale(LocaleUtil.getLocale(entityRequest.getLocale()));

        return wrapRequest(detailRequest, entityRequest, config.getDetailTimeout());

    }

    /**
     * Builds a reverse-geocode request from the location, locale and an optional request type
     * derived from the intent.
     */
    public static RequestWrapper<RGCRequest> toRgcRequest(EntityRgcRequest entityRgcRequest,
                                                          EntityServiceConfig config)
            throws EntityInvalidRequestException {
        if (entityRgcRequest == null) {
            return null;
        }

        RGCRequest rgcRequest = new RGCRequest();
        setServiceRequest(rgcRequest, entityRgcRequest, config);

        if (entityRgcRequest.getLocation() != null) {
            rgcRequest.setSearchLat(entityRgcRequest.getLocation().getLatitude());
            rgcRequest.setSearchLon(entityRgcRequest.getLocation().getLongitude());
        }
        rgcRequest.setLocale(LocaleUtil.getLocale(entityRgcRequest.getLocale()));

        RGCRequest.RequestType rgcType = getRgcRequestType(entityRgcRequest);
        // With no matching type the request keeps its own default type.
        if (rgcType != null) {
            rgcRequest.setRequestType(rgcType);
        }

        return wrapRequest(rgcRequest, entityRgcRequest, config.getRgcTimeout());
    }

    /**
     * Matches the intent's enum name, upper-cased, against the RGC request types; for example an
     * intent named abc maps to a type named ABC. A null intent or a name with no matching type
     * gives null.
     */
    static RGCRequest.RequestType getRgcRequestType(EntityRgcRequest entityRgcRequest) {
        com.fenvovel.onboard.search.rgc.datatype.RGCRequest.RequestType rgcType = null;
        if (entityRgcRequest.getIntent() != null) {
            try {
                rgcType = com.fenvovel.onboard.search.rgc.datatype.RGCRequest.RequestType.valueOf(
                        entityRgcRequest.getIntent().name().toUpperCase()
                );
            }
            catch (Exception ex)
            {
                rgcType = null;
            }
        }

        return rgcType;
    }

    /**
     * Collects the API configuration's address data-source names as enum values, skipping names
     * that do not match; with no configuration or no list the result is empty.
     */
    private static List<AddressDataSource> getAddressDataSources(EntityRequest request) {
        List<AddressDataSource> addressDataSources = new ArrayList<AddressDataSource>();

        if (request.getApiConfiguration() != null) {
            ApiConfiguration apiConfiguration = request.getApiConfiguration();
            List<String> list = apiConfiguration.getAddressDataSources();

            if (list != null) {
                for (String value : list) {
                    AddressDataSource addressDataSource = toAddressDataSource(value);
                    if (addressDataSource != null) {
                        addressDataSources.add(addressDataSource);
                    }
                }
            }
        }
        return addressDataSources;
    }

    /**
     * Trims and upper-cases the name before matching, so " abc " is matched as ABC; an unknown
     * name gives null and is skipped by the caller.
     */
    private static AddressDataSource toAddressDataSource(String value) {
        try {
            return AddressDataSource.valueOf(StringUtils.upperCase(StringUtils.trim(value)));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Same collection rules as for address data sources, applied to place data sources.
     */
    private static List<PlaceDataSource> getPlaceDataSources(EntityRequest request) {
        List<PlaceDataSource> placeDataSources = new ArrayList<PlaceDataSource>();

        if (request.getApiConfiguration() != null) {
            ApiConfiguration apiConfiguration = request.getApiConfiguration();
            List<String> list = apiConfiguration.getPlaceDataSources();

            if (list != null) {
                for (String value : list) {
                    PlaceDataSource placeDataSource = toPlaceDataSource(value);
                    if (placeDataSource != null) {
                        placeDataSources.add(placeDataSource);
                    }
                }
            }
        }

        return placeDataSources;
    }

    /**
     * Trims and upper-cases like toAddressDataSource, but catches any Exception, so any failed
     * lookup yields null.
     */
    private static PlaceDataSource toPlaceDataSource(String value) {
        try {
            return PlaceDataSource.valueOf(StringUtils.upperCase(StringUtils.trim(value)));
        } catch (Exception e) {
            return null;
        }
    }

    // ############# end detail request #########################

    // ************start create exitSearch request ****************************
    public static RequestWrapper<PlaceSearchRequest> toExitSearchRequest(EntityExitSearchRequest entityRequest,
                                                                         EntityServiceConfig config) throws EntityInvalidRequestException {
        // Builds a place search around highway exits: user position, radius, categories and the
        // exit list from the request.
        if (entityRequest == null) {
            return null;
        }

        PlaceSearchRequest coseRequest = new PlaceSearchRequest();
        setServiceRequest(coseRequest, entityRequest, config);
        // Only the user coordinates are set; no search centre is given, unlike
        // toPlaceSearchRequest.
        if (entityRequest.getLocation() != null) {
            coseRequest.setUserLat(entityRequest.getLocation().getLatitude());
            coseRequest.setUserLon(entityRequest.getLocation().getLongitude());
        }
        coseRequest.setRadiusInMeter(entityRequest.getRadius());

        // Category ids are parsed with Integer.valueOf, so a non-numeric id throws
        // NumberFormatException; no categories gives an empty list.
        List<Integer> paramList = new ArrayList<Integer>();

        if (entityRequest.getCategories() != null && entityRequest.getCategories().size() > 0) {
            for (String catIdStr : entityRequest.getCategories()) {
                paramList.add(Integer.valueOf(catIdStr));
            }
        }
        coseRequest.setCatIds(paramList);

        // The assert runs only when the JVM has assertions enabled; otherwise the exit list is
        // passed on as given.
        assert (entityRequest.getExits() != null && entityRequest.getExits().size() > 0);

        coseRequest.setEntityExitList(entityRequest.getExits());
        // Exit searches use their own timeout from the configuration.
        return wrapRequest(coseRequest, entityRequest, config.getExitSearchTimeout());
    }

    // ##################end create exitSearch request ############################


    // ********start create wordSuggestion request **********
    public static RequestWrapper<WordSuggestionRequest> toWordSuggestionRequest(EntityWordSuggestionRequest entityRequest, EntityServiceConfig entityServiceConfig) throws EntityInvalidRequestException {
        // A null request gives a null wrapper; the fields are copied first and the shared service
        // setup runs afterwards on the same object.
        if (entityRequest == null) {
            return null;
        }
        WordSuggestionRequest wordSuggestionRequest = new WordSuggestionRequest();
        wordSuggestionRequest.setUserId(entityRequest.getUserId());
        wordSuggestionRequest.setQuery(entityRequest.getQuery());
        // The location becomes the anchor point through a freshly built engine GeoPoint.
        if (entityRequest.getLocation() != null) {
            com.fenvovel.entity.service.model.common.GeoPoint location = entityRequest
                    .getLocation();
            com.fenvovel.onboard.commons.datatypes.GeoPoint geoPoint = new com.fenvovel.onboard.commons.datatypes.GeoPoint();
            geoPoint.setLat(location.getLatitude());
            geoPoint.setLon(location.getLongitude());

            wordSuggestionRequest.setAnchorPoint(geoPoint);
        }
        // A null limit leaves the request's own default in place.
        if (entityRequest.getLimit() != null) {
            wordSuggestionRequest.setLimit(entityRequest.getLimit());
        }
        // A null locale from LocaleUtil leaves the request's own locale unchanged.
        Locale locale = LocaleUtil.getLocale(entityRequest.getLocale());
        if (locale != null) {
            wordSuggestionRequest.setLocale(locale);
        }
        // getWordSuggestionIntent never returns null, so an intent is always set.
        wordSuggestionRequest.setIntent(getWordSuggestionIntent(entityRequest));

        // setServiceRequest writes the user id again from the same request; the other fields set
        // above are not touched by it.
        setServiceRequest(wordSuggestionRequest, entityRequest, entityServiceConfig);
        return wrapRequest(wordSuggestionRequest, entityRequest, entityServiceConfig.getWordSuggestionTimeout());
    }
    // ##############end create wordSuggestion request #################

    public static RequestWrapper<PlaceDiscoverRequest> toDiscoverRequest(EntityDiscoverRequest request,
                                                                         EntityServiceConfig entityServiceConfig,
                                                                         PlaceDiscoverContext.PlaceDiscoverType placeDiscoverType) throws EntityInvalidRequestException {
        // Builds a discover request; the discover type comes from the caller rather than from the
        // API request.
        if (request == null) {
            return null;
        }

        PlaceDiscoverRequest placeDiscoverRequest = new PlaceDiscoverRequest();
        // Category strings are converted by CommonUtil.toIntList before being set.
        placeDiscoverRequest.setCatIds(CommonUtil.toIntList(request.getCategories()));
        com.fenvovel.entity.service.model.common.GeoPoint location = request.getLocation();
        if (location != null) {
            placeDiscoverRequest.setUserLat(location.getLatitude());
            placeDiscoverRequest.setUserLon(location.getLongitude());
        }

        placeDiscoverRequest.setRadiusInMeter(request.getRadius());
        // Radius and limit are passed through as given, with no DEFAULT_LIMIT fallback.
        placeDiscoverRequest.setNumber(request.getLimit());
        placeDiscoverRequest.setLocale(LocaleUtil.getLocale(request.getLocale()));
        placeDiscoverRequest.setPlaceDiscoverType(placeDiscoverType);

        // The shared service fields are added after the discover-specific ones; the discover
        // timeout then applies to the wrapper.
        setServiceRequest(placeDiscoverRequest, request, entityServiceConfig);

        return wrapRequest(placeDiscoverRequest, request, entityServiceConfig.getDiscoverTimeout());
    }
}
