/*
 * Runs address geocoding and place (POI) searches for a tagged query candidate and turns their
 * responses into a Result. searchPOI picks a place-search strategy for the candidate and
 * dispatches to a matching search. Several of these searches first geocode an address or find an
 * anchor POI, then run a place search around its location. When a strategy yields no POI hits, the
 * code can fall back to geocoding the whole candidate and searching places near the first address
 * found. Each instance keeps a cache of admin-area centers and an onlyOneCandidate flag that, when
 * set, copies the request's paging into every place request.
 */
package com.fenvovel.onboard.search.onebox.command.strategy;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.address.common.datatype.address.Admin;
import com.fenvovel.onboard.commons.datatypes.POI;
import com.fenvovel.onboard.commons.request.LocationContext;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.search.address.AddressGeocodingServiceFactory;
import com.fenvovel.onboard.search.address.datatype.AddressType;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.GeoCodingResponse;
import com.fenvovel.onboard.search.onebox.OneboxRequest;
import com.fenvovel.onboard.search.onebox.SearchContext;
import com.fenvovel.onboard.search.onebox.TagCandidate;
import com.fenvovel.onboard.search.onebox.aggregation.Precision;
import com.fenvovel.onboard.search.onebox.config.OneboxConfig;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;
import com.fenvovel.onboard.search.places.PlaceSearchService;
import com.fenvovel.onboard.search.searchers.ServiceFactory;
import com.fenvovel.onebox.parser.commands.PoiConjPoiCommand;
import com.fenvovel.query.knowledge.address.preposition.PrepositionIdentifier;
import com.fenvovel.search.commons.parser.TokenType;
import com.fenvovel.search.knowledge.util.KnowledgeUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * A wrapper class wraps geocoding searcher and place searcher. it can search address, poi, or mixed search.
 */
public class SearcherWrapper {

    /**
     * Place engine used by every POI search below; set once by the constructor.
     */
    private PlaceSearchService placeSearchService;

    /**
     * When true, the original request's result count and start index are copied into each place
     * request; otherwise they are left as RequestHelper sets them.
     */
    private boolean onlyOneCandidate = false;

    /**
     * Per-instance cache from an admin tag string to the center found by searchAdminCenter; only
     * found centers are stored, so a miss is searched again on the next call.
     */
    private Map<String, GeoCode> adminCenterMap;

    public boolean isOnlyOneCandidate() {
        return onlyOneCandidate;
    }

    public void setOnlyOneCandidate(boolean onlyOneCandidate) {
        this.onlyOneCandidate = onlyOneCandidate;
    }

    public SearcherWrapper(PlaceSearchService placeSearchService) {
        adminCenterMap = new HashMap<String, GeoCode>();
        this.placeSearchService = placeSearchService;
    }

    /**
     * Picks the geocoding service for the request and country through the factory; getCountry may
     * supply null as the country. SearcherWrapperPatch also calls this for its retry.
     */
    protected static ResponseWrapper<GeoCodingResponse> searchGeoCodingEngine(
            RequestWrapper<GeoCodingRequest> req, String country) throws SearchFlowException {
        return AddressGeocodingServiceFactory.getInstance().getService(req.getRequest(), country)
                .search(req);
    }

    /**
     * Geocodes the candidate as an address. The anchor is the request's lat/lon unless, in the CN
     * region, the tagged city differs from the user's context city; in that case the tagged
     * admin's center is used when one is found. Returns null if ResponseHelper builds no result.
     */
    public Result searchAddress(RequestWrapper<OneboxRequest> orig, TagCandidate candidate,
            boolean strict, boolean queryCorrectionDone, SearchContext searchContext)
            throws SearchFlowException {

        OneboxRequest req = orig.getRequest();
        GeoCode anchorP = new GeoCode(req.getLat(), req.getLon());

        if (Region.getCurrentRegion() == Region.CN
                && needChangeAnchorPoint(req.getLocationContext(), candidate)) {
            GeoCode location = getAdminCenter(orig, candidate);
            if (location != null) {
                anchorP = location;
            }
        }

        RequestWrapper<GeoCodingRequest> geocoderReq = RequestHelper
                .createGeocoderRequestWrapper(orig, candidate, anchorP, strict, queryCorrectionDone,
                        searchContext);
        ResponseWrapper<GeoCodingResponse> geocoderResp = searchGeoCodingEngine(geocoderReq,
                getCountry(candidate, req.getLocationContext()));
        Result result = ResponseHelper
                .createResult(geocoderReq, geocoderResp, null, null, candidate);
        this.log(result);

        // Retry with the county used as the city when the street index disagrees on the admin.
        if (SearcherWrapperPatch.hasAdminInconsistencyBetweenKnowledgeAndStreetIndex(geocoderReq,
                geocoderResp, candidate)) {
            // The patch rewrites geocoderReq in place, so after this call the request holds the
            // county in the city field. A null alternative keeps the first result.
            Result alternativeResult = SearcherWrapperPatch.searchAddressByAlternativeAdminField(geocoderReq,
                    candidate);
            this.log(alternativeResult);

            if (alternativeResult != null) {
                result = alternativeResult;
            }

        }

        // Search coordinates record the user's request position, not a moved anchor.
        if (result != null) {
            result.setSearchLat(orig.getRequest().getLat());
            result.setSearchLon(orig.getRequest().getLon());
        }
        return result;
    }

    /**
     * Resolves an ISO3 country code from the candidate's first country tag if KnowledgeUtil can
     * parse it, else from the context's country, else returns null. Example: an unparseable tag
     * with a context country falls through to the context's code.
     */
    public static String getCountry(TagCandidate candidate, LocationContext context) {
        String icon = candidate.getFirstCountry();

        if (StringUtils.isNotEmpty(icon)) {
            ACCountry acCountry = KnowledgeUtil.getInstance().parseACCountry(icon);
            if (acCountry != null) {
                return acCountry.getIso3Name();
            }
        }

        if (context != null && context.getAcCountry() != null) {
            return context.getAcCountry().getIso3Name();
        }
        return null;
    }

    /**
     * Writes a verbose trace line with candidate, precision, distance and importance; skipped when
     * the result or its candidate is null.
     */
    private void log(Result result) {
        if (result == null || result.getTagCandidate() == null) {
            return;
        }
        StringBuffer logT = new StringBuffer("candidate=" + result.getTagCandidate());
        logT.append(";precision=").append(result.getPrecision());
        logT.append(";distance=").append(result.getDistance());
        logT.append(";importance=").append(result.getImportance());
        STimer.verbose("invoke engine " + System.currentTimeMillis(), logT.toString());
    }

    /**
     * Entry point for POI queries. Only PLACE_IN_ADMIN, and strategies not matched below, fall
     * through to the shared checks; every other branch returns its result as is, even null. Each
     * branch appends its elapsed milliseconds to sb.
     */
    public Result searchPOI(RequestWrapper<OneboxRequest> orig, TagCandidate candidate,
            StringBuffer sb, boolean strict, boolean subsequent, SearchContext searchContext)
            throws SearchFlowException {

        // Adds the search context's indicated admin to the caller's candidate, so the change
        // outlives this call; skipped when the name is empty or the tag is UNKNOWN.
        if (searchContext != null && CollectionUtils.isNotEmpty(searchContext.getTagContext())) {
            String indicatedAdmin = searchContext.getIndicatedAdminName();
            Tag indicatedAdminTag = searchContext.getIndicatedAdminTag();
            if (StringUtils.isNotEmpty(indicatedAdmin) && Tag.UNKNOWN != indicatedAdminTag) {
                candidate.addTags(indicatedAdmin, indicatedAdminTag.name());
            }
        }

        // Sets the conj type on the candidate before the strategy is chosen from it.
        processConj(candidate);

        Result result = null;
        RequestHelper.PlaceSearchStrategy placeStrategy = RequestHelper.getPlaceSearchStrategy(candidate);
        if (placeStrategy == RequestHelper.PlaceSearchStrategy.PLACE_CONJ_XSTREET) {
            long begin_time = System.currentTimeMillis();
            result = searchPoiConjXStreet(orig, candidate, strict, subsequent, searchContext);
            long end_time = System.currentTimeMillis();
            sb.append("Aggregator_poiConjXStreet=" + (end_time - begin_time) + ";");
            return result;
        } else if (placeStrategy == RequestHelper.PlaceSearchStrategy.PLACE_CONJ_PLACE) {
            long begin_time = System.currentTimeMillis();
            result = searchPoiConjPoi(orig, candidate, strict, subsequent, searchContext);
            long end_time = System.currentTimeMillis();
            sb.append("Aggregator_poiConjPoi=" + (end_time - begin_time) + ";");
            return result;
        } else if (placeStrategy == RequestHelper.PlaceSearchStrategy.PLACE_ONLY) {
            long begin_time = System.currentTimeMillis();
            result = searchOnlyPOI(null, null, orig, candidate, null, strict, subsequent,
                    searchContext, null);
            long end_time = System.currentTimeMillis();
            sb.append("Aggregator_poiOnly=" + (end_time - begin_time) + ";");
            return result;
        } else if (placeStrategy == RequestHelper.PlaceSearchStrategy.PLACE_IN_ADMIN) {
            long begin_time = System.currentTimeMillis();
            result = searchWithinArea(orig, candidate);
            long end_time = System.currentTimeMillis();
            sb.append("Aggregator_poiInAdmin=" + (end_time - begin_time) + ";");
            // In strict mode, a failed in-admin search on a candidate with a street tag ends here
            // instead of falling back to both engines.
            if (strict && result == null && !candidate.isStreetEmpty()) {
                return null;
            }
        } else if (placeStrategy == RequestHelper.PlaceSearchStrategy.PLACE_ON_STREET) {
            long begin_time = System.currentTimeMillis();
            result = searchPoiOnStreet(orig, candidate);
            long end_time = System.currentTimeMillis();
            sb.append("Aggregator_poiOnStret=" + (end_time - begin_time) + ";");
            return result;
        }

        // A result counts only if it has importance, precision, a candidate and at least one POI.
        if (validResult(result, true)) {
            return result;
        }

        // Either strict config flag disables the geocode-then-POI fallback below.
        if (OneboxConfig.isStrictInAdmin() || OneboxConfig.isStrictOnStreet()) {
            return null;
        }

        long begin_time = System.currentTimeMillis();
        result = searchBothEngines(orig, candidate, strict, searchContext);
        long end_time = System.currentTimeMillis();
        sb.append("Aggregator_searchBothEngines=" + (end_time - begin_time) + ";");
        if (validResult(result, true)) {
            // Marks the fallback result as not confined to the admin area.
            result.setWithinArea(false);
            return result;
        }
        return null;
    }

    /**
     * Geocodes the street intersection (street, cross mark, cross street) from a fresh candidate,
     * then searches POIs for the full candidate around the first address found. The subsequent
     * flag is passed to searchAddress as its queryCorrectionDone argument. Returns null when the
     * geocoder gives no location.
     */
    private Result searchPoiConjXStreet(RequestWrapper<OneboxRequest> orig, TagCandidate candidate,
            boolean strict, boolean subsequent, SearchContext searchContext)
            throws SearchFlowException {

        TagCandidate tagCandidate = new TagCandidate();
        tagCandidate.addTags(candidate.getStreet(" "), Tag.STREET.name());
        tagCandidate.addTags(candidate.getXMark(), Tag.XMARK.name());
        tagCandidate.addTags(candidate.getXStreet(), Tag.XSTREET.name());

        Result addressResult = searchAddress(orig, tagCandidate, strict, subsequent, searchContext);
        double[] intersectionLoc = getLoc(addressResult);
        if (intersectionLoc == null) {
            return null;
        }

        Result result = searchOnlyPOI(null, null, orig, candidate, intersectionLoc, strict,
                subsequent, searchContext, null);
        if (null != result) {
            result.setTagCandidate(candidate);
        }
        return result;
    }

    /**
     * Handles POI-near-POI queries. The candidate is split into an anchor POI part and a query
     * part, and the anchor is searched with its token types as a filter. The query POI is then
     * searched around the first place found. Returns null if either part is missing, the anchor
     * match is weaker than MediumExact, or no anchor place exists.
     */
    private Result searchPoiConjPoi(RequestWrapper<OneboxRequest> orig, TagCandidate candidate,
            boolean strict, boolean subsequent, SearchContext searchContext)
            throws SearchFlowException {
        TagCandidate anchorCandidate = ExactPreferredUtils.extractAnchorPoiCandidate(candidate,
                orig.getRequest());
        TagCandidate queryCandidate = ExactPreferredUtils.extractQueryCandidate(candidate,
                orig.getRequest());
        if (anchorCandidate == null || queryCandidate == null) {
            return null;
        }

        Result result = searchOnlyPOI(null, null, orig, anchorCandidate, null, strict, subsequent,
                searchContext, PoiConjPoiCommand.getAnchorPoiTokenTypes(orig.getRequest()));
        if (null != result && Precision.MediumExact.better(result.getPrecision())) {
            // The anchor POI match is too weak to search around it
            return null;
        }

        POI poi = ExactPreferredUtils.getFirstPlace(result);
        if (poi == null) {
            return null;
        }

        result = searchOnlyPOI(null, null, orig, queryCandidate, new double[] { poi.getLat(),
                poi.getLon() }, strict, subsequent, searchContext, null);
        if (null != result) {
            // The final result carries the combined candidate, not the query part.
            result.setTagCandidate(candidate);
        }
        return result;

    }

    /**
     * Classifies the first conjunction word: a within-preposition for the candidate's preferred
     * country gives IN, and any other word gives NEAR. With no conj word the type is left
     * unchanged.
     */
    private void processConj(TagCandidate candidate) {
        String conjWord = candidate.getFirstConj();
        if (conjWord == null) {
            return;
        }
        if (PrepositionIdentifier.isWithinPreposition(candidate.getPreferredCountry(), conjWord)) {
            candidate.setConjType(TagCandidate.ConjType.IN);
        } else {
            candidate.setConjType(TagCandidate.ConjType.NEAR);
        }

    }

    /**
     * Checks the fields every caller relies on. The poi flag selects whether the place response
     * must hold POIs or the geocoder response must hold addresses.
     */
    private boolean validResult(Result result, boolean poi) {
        if (result == null || result.getImportance() == null || result.getPrecision() == null
                || result.getTagCandidate() == null) {
            return false;
        }
        if (poi) {
            if (result.getPlaceResponseWrapper() == null
                    || result.getPlaceResponseWrapper().getResponse() == null
                    || result.getPlaceResponseWrapper().getResponse().getPois() == null
                    || result.getPlaceResponseWrapper().getResponse().getPois().isEmpty()) {
                return false;
            }
        } else {
            if (result.getGeocoderResponseWrapper() == null
                    || result.getGeocoderResponseWrapper().getResponse() == null
                    || result.getGeocoderResponseWrapper().getResponse().getAddresses() == null
                    || result.getGeocoderResponseWrapper().getResponse().getAddresses().isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /**
     * True only when a street or brand is tagged, a city is tagged, the context has a city, and
     * the tagged city equals neither the context city's original name nor its body. Example: with
     * a context city whose original name is A and body is B, tagged city C gives true and tagged
     * city B gives false. A null original name or body also gives false.
     */
    private boolean needChangeAnchorPoint(LocationContext locationContext,
            TagCandidate tagCandidate) {
        if (locationContext == null) {
            return false;
        }
        String street = tagCandidate.getStreet("");
        String brand = tagCandidate.getBrand("");
        String city = tagCandidate.getCity("");
        Admin admin = locationContext.getCity();
        if (StringUtils.isEmpty(street) && StringUtils.isEmpty(brand)) {
            return false;
        }
        if (StringUtils.isEmpty(city) || admin == null) {
            return false;
        }
        if (admin.getOriginalName() != null && !admin.getOriginalName().equals(city)
                && admin.getBody() != null && !admin.getBody().equals(city)) {
            return true;
        }
        return false;
    }

    /**
     * Geocodes the whole candidate first. With no valid address, only suggestion candidates go on
     * to a POI search at the request position. Otherwise POIs are searched at the first address's
     * location, with the geocoder request and response attached. Query correction and subsequent
     * are both passed as false.
     */
    private Result searchBothEngines(RequestWrapper<OneboxRequest> orig, TagCandidate candidate,
            boolean strict, SearchContext searchContext) throws SearchFlowException {
        Result addressResult = searchAddress(orig, candidate, strict, false, searchContext);
        if (!validResult(addressResult, false) && !candidate.isSuggestionCandidate()) {
            return null;
        }
        if (!validResult(addressResult, false)) {
            return searchOnlyPOI(null, null, orig, candidate, null, strict, false, searchContext,
                    null);
        } else {
            return searchOnlyPOI(addressResult.getGeoCodingRequestWrapper(),
                    addressResult.getGeocoderResponseWrapper(), orig, candidate,
                    getLoc(addressResult), strict, false, searchContext, null);
        }
    }

    /**
     * Builds and runs one place search. An intersectionLoc of exactly two values replaces the
     * request position as [lat, lon]. A non-empty subTokenTypes sets a token-type filter, and a
     * non-empty geocoder address list is passed on to the place request. The search coordinates
     * set on the result are the position actually used.
     */
    private Result searchOnlyPOI(RequestWrapper<GeoCodingRequest> geocoderReq,
            ResponseWrapper<GeoCodingResponse> geocoderResp, RequestWrapper<OneboxRequest> orig,
            TagCandidate candidate, double[] intersectionLoc, boolean strict, boolean subsequent,
            SearchContext searchContext, List<TokenType> subTokenTypes) throws SearchFlowException {
        OneboxRequest req = orig.getRequest();
        double lat = req.getLat();
        double lon = req.getLon();
        if (intersectionLoc != null && intersectionLoc.length == 2) {
            lat = intersectionLoc[0];
            lon = intersectionLoc[1];
        }

        RequestWrapper<PlaceSearchRequest> placeReq = RequestHelper.createPlaceRequesetWrapper(
                orig, candidate, new GeoCode(lat, lon), strict, subsequent,
                searchContext == null ? null : searchContext.getAddressIdentifyResponse());
        // Flags that geocoding gave no location when none was passed in but the candidate still
        // has address tags, except for brand-with-country candidates.
        placeReq.getRequest().setNoResultFromGeocoder(
                intersectionLoc == null && !candidate.isAddressEmpty()
                        && !candidate.isBrandWithCountry());

        if (CollectionUtils.isNotEmpty(subTokenTypes)) {
            placeReq.getRequest().setSubTokenTypeFilter(subTokenTypes);
        }

        if (geocoderResp != null && geocoderResp.getResponse() != null
                && geocoderResp.getResponse().getAddresses() != null
                && !geocoderResp.getResponse().getAddresses().isEmpty()) {
            placeReq.getRequest().setAddressListFromGeocoder(
                    geocoderResp.getResponse().getAddresses());
        }
        if (onlyOneCandidate) {
            placeReq.getRequest().setNumber(req.getNumber());
            placeReq.getRequest().setStartIndex(req.getStartIndex());
        }
        ResponseWrapper<PlaceSearchResponse> placeResp = placeSearchService.search(placeReq);
        Result result = ResponseHelper
                .createResult(geocoderReq, geocoderResp, placeReq, placeResp, candidate);

        this.log(result);
        if (result != null) {
            result.setSearchLat(lat);
            result.setSearchLon(lon);
        }
        return result;
    }

    /**
     * Searches places in the candidate's admin area. Under the strict in-admin config, the anchor
     * moves to the admin center when one is found and address filtering is turned off. Otherwise
     * the request position is the anchor and address filtering is on.
     */
    private Result searchWithinArea(RequestWrapper<OneboxRequest> orig, TagCandidate candidate)
            throws SearchFlowException {

        OneboxRequest req = orig.getRequest();
        GeoCode anchorP = new GeoCode(req.getLat(), req.getLon());
        if (OneboxConfig.isStrictInAdmin()) {
            GeoCode location = getAdminCenter(orig, candidate);
            if (location != null) {
                anchorP = location;
            }
        }

        RequestWrapper<PlaceSearchRequest> placeReq = RequestHelper.createPlaceRequesetWrapper(
                orig, candidate, anchorP);
        placeReq.getRequest().setFilteredByAddress(!OneboxConfig.isStrictInAdmin());
        if (onlyOneCandidate) {
            placeReq.getRequest().setNumber(req.getNumber());
            placeReq.getRequest().setStartIndex(req.getStartIndex());
        }
        ResponseWrapper<PlaceSearchResponse> placeResp = placeSearchService.search(placeReq);
        Result result = ResponseHelper.createResult(null, null, placeReq, placeResp, candidate);
        this.log(result);
        if (result != null) {
            result.setSearchLat(req.getLat());
            result.setSearchLon(req.getLon());
        }
        return result;
    }

    /**
     * Uses the same anchor rule as searchWithinArea, but leaves the address-filter flag as
     * RequestHelper sets it.
     */
    private Result searchPoiOnStreet(RequestWrapper<OneboxRequest> orig, TagCandidate candidate)
            throws SearchFlowException {

        OneboxRequest req = orig.getRequest();
        GeoCode anchorP = new GeoCode(req.getLat(), req.getLon());
        if (OneboxConfig.isStrictInAdmin()) {
            GeoCode location = getAdminCenter(orig, candidate);
            if (location != null) {
                anchorP = location;
            }
        }

        RequestWrapper<PlaceSearchRequest> placeReq = RequestHelper.createPlaceRequesetWrapper(
                orig, candidate, anchorP);

        if (onlyOneCandidate) {
            placeReq.getRequest().setNumber(req.getNumber());
            placeReq.getRequest().setStartIndex(req.getStartIndex());
        }
        ResponseWrapper<PlaceSearchResponse> placeResp = placeSearchService.search(placeReq);
        Result result = ResponseHelper.createResult(null, null, placeReq, placeResp, candidate);
        this.log(result);
        if (result != null) {
            result.setSearchLat(req.getLat());
            result.setSearchLon(req.getLon());
        }
        return result;
    }

    /**
     * Returns the first geocoded address as [lat, lon]. Returns null when there is no response, no
     * address, or the first address has no location; later addresses are never tried.
     */
    private double[] getLoc(Result result) {
        if (result != null && result.getGeocoderResponseWrapper() != null
                && result.getGeocoderResponseWrapper().getResponse() != null) {
            GeoCodingResponse geocoderResp = result.getGeocoderResponseWrapper().getResponse();
            if (geocoderResp.getAddresses() == null || geocoderResp.getAddresses().isEmpty()
                    || geocoderResp.getAddresses().get(0).getLocation() == null) {
                return null;
            }
            double[] loc = new double[2];
            GeoCode geocode = geocoderResp.getAddresses().get(0).getLocation();
            loc[0] = geocode.getLatitude();
            loc[1] = geocode.getLongitude();
            return loc;
        } else {
            return null;
        }
    }

    /**
     * Looks up the center of the candidate's admin tags, cached by the admin tag string. A
     * SearchFlowException is treated as not found, so callers keep their own anchor. Blank admin
     * tags give null without a search.
     */
    private GeoCode getAdminCenter(RequestWrapper<OneboxRequest> orig, TagCandidate tagCandidate) {
        String query = tagCandidate.getAdminTagString();
        if (StringUtils.isBlank(query)) {
            return null;
        }

        GeoCode cachedCenter = adminCenterMap.get(query);
        if (cachedCenter == null) {
            try {
                cachedCenter = searchAdminCenter(orig, tagCandidate);
            } catch (SearchFlowException e) {
                cachedCenter = null;
            }
            if (cachedCenter != null) {
                adminCenterMap.put(query, cachedCenter);
            }
        }
        return cachedCenter;
    }

    /**
     * Geocodes the admin request and accepts only the first address, and only when it is an admin
     * type with Exact precision; any other outcome gives null.
     */
    private GeoCode searchAdminCenter(RequestWrapper<OneboxRequest> orig, TagCandidate tagCandidate)
            throws SearchFlowException {

        RequestWrapper<GeoCodingRequest> wrapper = RequestHelper.createAdminCenterRequestWrapper(
                orig, tagCandidate);
        if (wrapper == null) {
            return null;
        }

        ResponseWrapper<GeoCodingResponse> responseWrapper = ServiceFactory.getGeocodingService().search(
                wrapper);
        if (responseWrapper == null) {
            return null;
        }

        GeoCodingResponse resp = responseWrapper.getResponse();
        if (resp == null || CollectionUtils.isEmpty(resp.getAddresses())) {
            return null;
        }

        GeoCodedAddress addr = resp.getAddresses().get(0);
        if (!AddressType.isAdmin(addr.getAddressType())
                || addr.getPrecision(null) != Precision.Exact) {
            return null;
        }
        return addr.getLocation();

    }
}
