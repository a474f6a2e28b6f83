/*
 * Runs geocoding and place searches for a onebox request and packages each response pair into a
 * Result through ResponseHelper, with the outgoing requests built by RequestHelper. searchPOI
 * picks a path. When the candidate has no address, or is a brand with a country, it runs a
 * POI-only search at the user's position. Otherwise it runs a place search limited to the tagged
 * area, and outside CN it falls back to geocoding the address first and then searching places
 * around the first geocoded location. In the CN region the anchor point can move to an admin
 * center found by a geocoder lookup, cached per admin tag string in a map kept by this instance.
 * The onlyOneCandidate flag, set before searching, makes place requests carry the onebox request's
 * paging values.
 */
package com.fenvovel.onboard.search.onebox.command.strategy;

import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.address.common.datatype.address.Admin;
import com.fenvovel.onboard.commons.request.LocationContext;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.search.address.datatype.AddressType;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.GeoCodingResponse;
import com.fenvovel.onboard.search.onebox.OneboxRequest;
import com.fenvovel.onboard.search.onebox.SearchContext;
import com.fenvovel.onboard.search.onebox.TagCandidate;
import com.fenvovel.onboard.search.onebox.aggregation.Precision;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;
import com.fenvovel.onboard.search.places.PlaceSearchService;
import com.fenvovel.onboard.search.searchers.ServiceFactory;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.search.knowledge.util.KnowledgeUtil;

/**
 * Runs the geocoder and place search, alone or chained together,
 * and builds a search result from their responses.
 */
public class SearcherWrapper
{

    /**
     * Place search backend injected through the constructor; geocoding instead goes through
     * ServiceFactory on each call.
     */
    private PlaceSearchService placeSearchService;
    /**
     * When true, place requests copy number and startIndex from the onebox request; when false
     * they keep whatever RequestHelper set.
     */
    private boolean   onlyOneCandidate = false;
    /**
     * Admin center points keyed by the candidate's admin tag string; entries live as long as this
     * object, and only successful lookups are stored.
     */
    private Map<String, GeoCode> adminCenterMap = new HashMap<String, GeoCode>();

    public boolean isOnlyOneCandidate()
    {
        return onlyOneCandidate;
    }

    /**
     * This is an instance-wide setting, so it affects every later searchWithinArea and
     * searchOnlyPOI call on this object until it is changed.
     */
    public void setOnlyOneCandidate(boolean onlyOneCandidate)
    {
        this.onlyOneCandidate = onlyOneCandidate;
    }

    /**
     * Only the place service is injected; onlyOneCandidate starts false and the admin center cache
     * starts empty.
     */
    public SearcherWrapper(PlaceSearchService placeSearchService)
    {
        this.placeSearchService = placeSearchService;
    }

    /**
     * Accepts a Result only when importance, precision and tag candidate are set and the chosen
     * engine's response holds at least one item: POIs when isPoi is true, geocoded addresses
     * otherwise. The casts rely on the wrapper carrying the matching response type.
     */
    private boolean validResult(Result result, boolean isPoi)
    {
        if (result == null || result.getImportance() == null || result.getPrecision() == null || result.getTagCandidate()== null)
            return false;

        if (isPoi)
        {
            if (result.getPlaceResponseWrapper() == null || result.getPlaceResponseWrapper().getResponse() == null ||
                    ((PlaceSearchResponse)result.getPlaceResponseWrapper().getResponse()).getPois() == null ||
                    ((PlaceSearchResponse)result.getPlaceResponseWrapper().getResponse()).getPois().isEmpty())
                return false;
            return true;
        }
        else
        {
            if (result.getGeocoderResponseWrapper() == null || result.getGeocoderResponseWrapper().getResponse() == null ||
                    ((GeoCodingResponse)result.getGeocoderResponseWrapper().getResponse()).getAddresses() == null ||
                    ((GeoCodingResponse)result.getGeocoderResponseWrapper().getResponse()).getAddresses().isEmpty())
                return false;
            return true;
        }
    }

    /**
     * Process address search
     * 
     * @throws SearchFlowException
     */
    public Result searchAddress(RequestWrapper<OneboxRequest> requestWapper, TagCandidate tagCandidate, boolean needCountry,
            boolean isFullAddrSearch, SearchContext searchContext) throws SearchFlowException
    {
        // The anchor starts at the user's position and moves only when the CN check below finds a
        // differing typed city and an admin center for it.
        OneboxRequest request = requestWapper.getRequest();
        GeoCode originalAnchorPoint = new GeoCode(request.getLat(), request.getLon());
        // In CN region, when the typed city differs from the current city,
        // change the anchor point to the admin center
        if (Region.getCurrentRegion() == Region.CN && needChangeAnchorPoint(request.getLocationContext(), tagCandidate))
        {
            // This may issue an extra geocoder call unless the center is cached; null means the
            // lookup failed or found no exact admin, so the user's position stays.
            GeoCode adminCenter = getAdminCenter(requestWapper, tagCandidate);
            if (adminCenter != null)
            {
                originalAnchorPoint = adminCenter;
            }
        }
        // The request is built with the possibly moved anchor; needCountry and isFullAddrSearch
        // pass straight through to RequestHelper.
        RequestWrapper geocoderWrapper = RequestHelper.createGeocoderRequestWrapper(requestWapper, tagCandidate,
                originalAnchorPoint, needCountry, isFullAddrSearch, searchContext);
        ResponseWrapper<GeoCodingResponse> geocoderResponseWrapper = ServiceFactory.getGeocodingService().search(geocoderWrapper);
        // Only the geocoder parts are filled here; the place request and response slots stay null.
        Result result = ResponseHelper.createResult(geocoderWrapper, geocoderResponseWrapper, null, null, tagCandidate);
        // set search lat as request lat
        if(result!= null) {
            // Search coordinates are reported as the user's position even when the anchor moved to
            // an admin center, unlike searchOnlyPOI, which reports the point it searched at.
            result.setSearchLat(requestWapper.getRequest().getLat());
            result.setSearchLon(requestWapper.getRequest().getLon());
        }
        return result;

    }

    /**
     * Returns true only when the candidate has a street or brand and a typed city, and the context
     * city's original name and body are both non-null and both differ from it. Example: street
     * tagged, typed city X, context city named Y with body Z gives true; if either equals X, or
     * either is null, it gives false.
     */
    private boolean needChangeAnchorPoint(LocationContext locationContext, TagCandidate tagCandidate)
    {
        if (locationContext == null)
        {
            return false;
        }
        String street = tagCandidate.getStreet("");
        String brand = tagCandidate.getBrand("");
        String city = tagCandidate.getCity("");
        Admin cityInLC = locationContext.getCity();
        // A candidate with neither street nor brand keeps the user's anchor, whatever city is
        // typed.
        if(StringUtils.isEmpty(street) && StringUtils.isEmpty(brand))
        {
            return false;
        }

        //no typed city or no current city to compare with
        if(StringUtils.isEmpty(city) || cityInLC == null)
        {
            return false;
        }

        //typed city matches neither the original name nor the body of the current city
        if (cityInLC.getOriginalName() != null && !cityInLC.getOriginalName().equals(city) &&
                cityInLC.getBody() != null && !cityInLC.getBody().equals(city))
        {
            return true;
        }
        return false;
    }


    /**
     * Process address, brand, street search
     *
     * @param isStrictAddrResult
     *            is strict address result or not
     * @throws SearchFlowException
     */
    public Result searchPOI(RequestWrapper<OneboxRequest> requestWapper, TagCandidate tagCandidate,
            StringBuffer psBuffer, boolean isStrictAddrResult, boolean isFullAddrSearch, SearchContext context)
            throws SearchFlowException
    {
        // In CN, add the admin named in the query to the candidate as a city tag
        if (Region.getCurrentRegion() == Region.CN && context != null && CollectionUtils.isNotEmpty(context.getTagContext()))
        {
            // This adds a tag to the caller's candidate, so the city tag is seen by every later
            // search in this call and by any other holder of the same candidate.
            String city = context.getIndicatedAdminName();
            if (StringUtils.isNotEmpty(city))
            {
                tagCandidate.addTags(city, Tag.CITY.name());
            }
        }
        Result result;
        // An empty address, or a brand paired with a country, skips all area logic and searches
        // places at the user's position.
        if (tagCandidate.isAddressEmpty() || tagCandidate.isBrandWithCountry())
        {
            long bpoiStartedTime = System.currentTimeMillis();
            result = searchOnlyPOI(requestWapper, tagCandidate, isStrictAddrResult, isFullAddrSearch);
            long bpoiEndedTime = System.currentTimeMillis();
            // Timings are appended to psBuffer as name=millis; pairs; for example, a 42 ms search
            // adds Aggregator_poiOnly=42;.
            psBuffer.append("Aggregator_poiOnly=" + (bpoiEndedTime - bpoiStartedTime) + ";");
            return result;

        }
        else
        {
            // Search POI within area based on poi + address/street
            result = null;
            // The area search runs only when at least one of street, city, ZIP, locality or state
            // is tagged; otherwise result stays null and fails the check below.
            if (!(tagCandidate.isStreetEmpty() && tagCandidate.isCityEmpty() && tagCandidate.isZIPEmpty()
                    && tagCandidate.isLocalityEmpty() && tagCandidate.isStateEmpty()))
            {
                long startedTime = System.currentTimeMillis();
                result = searchWithinArea(requestWapper, tagCandidate);
                long endedTime = System.currentTimeMillis();
                psBuffer.append("Aggregator_poiWithAddr=" + (endedTime - startedTime) + ";");
            }
            // An area result counts only if it holds at least one POI.
            if (validResult(result, true))
            {
                return result;
            }

            // CN has no geocode-then-search fallback, so an empty area search there ends with
            // null.
            if (Region.getCurrentRegion() != Region.CN)
            {
                // if no result, try to search address then do poi search at the anchor point
                long searchBothEnginesStartedTime = System.currentTimeMillis();
                Result secondResult = searchBothEngines(requestWapper, tagCandidate, isStrictAddrResult, context);
                long searchBothEnginesEndedTime = System.currentTimeMillis();
                psBuffer.append("Aggregator_searchBothEngines=" + (searchBothEnginesEndedTime - searchBothEnginesStartedTime) + ";");
                if (validResult(secondResult, true))
                {
                    // Marks the fallback result as not found within the tagged area, which tells
                    // it apart from the searchWithinArea path.
                    secondResult.setWithinArea(false);
                    return secondResult;
                }
            }


            // Null rather than an empty Result signals that no path found POIs.
            return null;
        }
    }

    // returns poi around the geocoded address
    public Result searchBothEngines(RequestWrapper<OneboxRequest> requestWrapper, TagCandidate tagCandidate,
            boolean needCountry, SearchContext context) throws SearchFlowException
    {
        // first step, search geocoder as address search
        Result result = searchAddress(requestWrapper, tagCandidate, needCountry, false, context);
        // The address search runs with isFullAddrSearch false and must yield at least one geocoded
        // address. The geocoder request and response are then passed on so the final Result
        // carries both engines' outputs, and getLoc supplies the first address's coordinates as
        // the place search center.
        if (!validResult(result, false))
            // no possible poi location with the address
            return null;
        // second step, search poi with location
        // Use geocoder's location for the second search
        return searchOnlyPOI(result.getGeoCodingRequestWrapper(), result.getGeocoderResponseWrapper(), requestWrapper,
                tagCandidate, getLoc(result), needCountry, false);
    }

    /**
     * Process brand search
     * 
     * @throws SearchFlowException
     */
    public Result searchOnlyPOI(RequestWrapper<GeoCodingRequest> geoCodingRequestWapper,
                                ResponseWrapper<GeoCodingResponse> geoCodingResponseWrapper,
                                RequestWrapper<OneboxRequest> requestWrapper,
                                TagCandidate tagCandidate, double[] location, boolean needCountry,
                                boolean isFullAddrSearch) throws SearchFlowException
    {
        // The search point defaults to the user's position; a location array of exactly two
        // elements, read as latitude then longitude, replaces it, while null or any other length
        // is ignored. Example: getLoc returning {48.1, 11.5} centers the place search there.
        OneboxRequest oneboxRequest = requestWrapper.getRequest();
        double lat = oneboxRequest.getLat();
        double lon = oneboxRequest.getLon();
        if (location != null && location.length == 2)
        {
            lat = location[0];
            lon = location[1];
        }
        RequestWrapper<PlaceSearchRequest> placeRequestWrapper = RequestHelper.createPlaceRequesetWrapper(requestWrapper,
                tagCandidate, new GeoCode(lat, lon), needCountry, isFullAddrSearch);
        if(onlyOneCandidate)
        {
            //with a single candidate, pass number and startIndex through for pagination
            placeRequestWrapper.getRequest().setNumber(oneboxRequest.getNumber());
            placeRequestWrapper.getRequest().setStartIndex(oneboxRequest.getStartIndex());
        }

        // This goes through the injected service, and any SearchFlowException propagates to the
        // caller.
        ResponseWrapper<PlaceSearchResponse> placeResponseWrapper = this.placeSearchService.search(placeRequestWrapper);
        // The geocoder wrappers are null when no address search came first, leaving those Result
        // slots empty.
        Result result = ResponseHelper.createResult(geoCodingRequestWapper, geoCodingResponseWrapper, placeRequestWrapper,
                placeResponseWrapper, tagCandidate);
        // set search lat as the location used for the search
        if (result != null) {
            // Records the actual search center, so after searchBothEngines it is the geocoded
            // point rather than the user's position.
            result.setSearchLat(lat);
            result.setSearchLon(lon);
        }
        return result;
    }

    /**
     * Convenience form with no geocoder context, so the Result's geocoder slots stay null.
     */
    public Result searchOnlyPOI(RequestWrapper<OneboxRequest> requestWrapper, TagCandidate tagCandidate,
            double[] location, boolean needCountry, boolean isFullAddrSearch) throws SearchFlowException {
        return searchOnlyPOI(null, null, requestWrapper, tagCandidate, location, needCountry, isFullAddrSearch);
    }

    /**
     * Searches at the user's position, since the location is null.
     */
    public Result searchOnlyPOI(RequestWrapper<OneboxRequest> requestWrapper, TagCandidate tagCandidate,
            boolean needCountry, boolean isFullAddrSearch) throws SearchFlowException
    {
        return searchOnlyPOI(requestWrapper, tagCandidate, null, needCountry, isFullAddrSearch);
    }

    /**
     * Returns {latitude, longitude} of the first geocoded address, or null when the result,
     * response, address list or that address's location is missing; only the first address is ever
     * used, even when several come back.
     */
    private double[] getLoc(Result result)
    {
        if (result == null || result.getGeocoderResponseWrapper() == null || result.getGeocoderResponseWrapper().getResponse() == null)
        {
            return null;
        }
        GeoCodingResponse geResp = result.getGeocoderResponseWrapper().getResponse();
        if (geResp.getAddresses() == null || geResp.getAddresses().isEmpty()
                || geResp.getAddresses().get(0).getLocation() == null)
        {
            return null;
        }
        double[] loc = new double[2];
        GeoCode geoCode = geResp.getAddresses().get(0).getLocation();
        loc[0] = geoCode.getLatitude();
        loc[1] = geoCode.getLongitude();
        return loc;
    }

    /**
     * Search POI with address restrictions
     *
     * @throws SearchFlowException 
     */
    public Result searchWithinArea(RequestWrapper<OneboxRequest> requestWapper, TagCandidate tagCandidate) throws SearchFlowException
    {
        OneboxRequest request = requestWapper.getRequest();
        GeoCode anchorPoint = new GeoCode(request.getLat(), request.getLon());;
        // In CN, use the admin center as anchor point when one is found
        if (Region.getCurrentRegion() == Region.CN)
        {
            // Unlike searchAddress, the CN branch here moves the anchor whenever an admin center
            // is found, with no needChangeAnchorPoint test.
            GeoCode adminCenter = getAdminCenter(requestWapper, tagCandidate);
            if (adminCenter != null)
            {
                anchorPoint = adminCenter;
            }
        }
        RequestWrapper<PlaceSearchRequest> placeRequestWrapper = RequestHelper.createPlaceRequesetWrapper(
                requestWapper, tagCandidate, anchorPoint);
        // Outside CN the place service is asked to filter by address; in CN that filter is off and
        // only the anchor reflects the tagged admin.
        placeRequestWrapper.getRequest().setFilteredByAddress(Region.getCurrentRegion() != Region.CN);
        if(onlyOneCandidate){
            placeRequestWrapper.getRequest().setNumber(requestWapper.getRequest().getNumber());
            placeRequestWrapper.getRequest().setStartIndex(requestWapper.getRequest().getStartIndex());
        }
        ResponseWrapper<PlaceSearchResponse> placeResponseWrapper = this.placeSearchService.search(placeRequestWrapper);
        // Only the place parts are filled here; both geocoder slots are null.
        Result result = ResponseHelper.createResult(null, null, placeRequestWrapper, placeResponseWrapper, tagCandidate);
        // set search lat as request lat
        if (result != null) {
            result.setSearchLat(request.getLat());
            result.setSearchLon(request.getLon());
        }
        return result;
    }


    /**
     * Returns the cached center for the candidate's admin tag string and looks it up once on a
     * miss; a blank tag string returns null without any lookup. A SearchFlowException from the
     * lookup is swallowed and treated as not found, and nulls are not cached, so a failed tag is
     * queried again on the next call.
     */
    private GeoCode getAdminCenter(RequestWrapper<OneboxRequest> reqWrapper, TagCandidate tagCandidate)
    {
        String tagStr = tagCandidate.getAdminTagString();
        if(StringUtils.isBlank(tagStr))
        {
            return null;
        }
        GeoCode adminCenter = adminCenterMap.get(tagStr);
        if (adminCenter == null)
        {
            try
            {
                adminCenter = searchAdminCenter(reqWrapper, tagCandidate);
            }
            catch (SearchFlowException e)
            {
                adminCenter = null;
            }
            if (adminCenter != null)
            {
                adminCenterMap.put(tagStr, adminCenter);
            }
        }

        return adminCenter;
    }

    /**
     * Search admin to get its center point
     *
     * @throws SearchFlowException
     */
    public GeoCode searchAdminCenter(RequestWrapper<OneboxRequest> requestWapper, TagCandidate tagCandidate)
            throws SearchFlowException
    {
        // First to search admin
        RequestWrapper<GeoCodingRequest> geocoderWrapper = RequestHelper.createAdminCenterRequestWrapper(requestWapper,
                tagCandidate);
        // A null request from RequestHelper ends the lookup without calling the geocoder.
        if(geocoderWrapper == null)
            return null;
        ResponseWrapper<GeoCodingResponse> geocoderResponseWrapper = ServiceFactory.getGeocodingService().search(
                geocoderWrapper);
        if(geocoderResponseWrapper == null)
            return null;
        GeoCodingResponse geocoderResponse = geocoderResponseWrapper.getResponse();
        if(geocoderResponse == null || CollectionUtils.isEmpty(geocoderResponse.getAddresses()))
            return null;
        // Only the top address counts: it must be an admin type with Exact precision, so a near
        // match or a street result yields null instead of a rough anchor.
        GeoCodedAddress address = geocoderResponse.getAddresses().get(0);
        if(!AddressType.isAdmin(address.getAddressType()) || address.getPrecision(null) != Precision.Exact)
            return null;
        // If admin found, use admin center as anchor point
        return address.getLocation();
    }

    /**
     * Resolves an ISO3 country name, first from the candidate's first country tag through
     * KnowledgeUtil and then from the location context's country; it returns null when neither
     * resolves. A tag that fails to parse falls through to the context instead of ending the
     * lookup.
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
}
