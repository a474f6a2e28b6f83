/*
 * Scores geocoding and place-search responses, or autosuggest suggestions, into a Result on four
 * dimensions: best precision, worst precision, importance and distance. The first createResult
 * decides which search supplies those scores, using the candidate's brand and address parts,
 * whether geocoding found anything, and OneboxConfig flags. The second createResult filters and
 * enriches suggestions and then aggregates their own features. The addPOIs and addAddresses
 * methods append converted results to a OneboxResponse and record which candidate produced them.
 * The deprecated set methods copy raw responses, search coordinates and debug text into the
 * response and the context.
 */
package com.fenvovel.onboard.search.onebox.command.strategy;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.datatypes.POI;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.address.GeoCodingService;
import com.fenvovel.onboard.search.address.datatype.AddressType;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.GeoCodingResponse;
import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion;
import com.fenvovel.onboard.search.onebox.OneboxContext;
import com.fenvovel.onboard.search.onebox.OneboxRequest;
import com.fenvovel.onboard.search.onebox.OneboxResponse;
import com.fenvovel.onboard.search.onebox.TagCandidate;
import com.fenvovel.onboard.search.onebox.TagCandidateGroup;
import com.fenvovel.onboard.search.onebox.aggregation.Distance;
import com.fenvovel.onboard.search.onebox.aggregation.Importance;
import com.fenvovel.onboard.search.onebox.aggregation.Precision;
import com.fenvovel.onboard.search.onebox.command.ResultConverting;
import com.fenvovel.onboard.search.onebox.config.OneboxConfig;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;
import com.fenvovel.onboard.search.places.commands.utils.PlaceSearchHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Has only static methods and no fields, so calls share no state beyond the objects passed in and
 * the global OneboxConfig and Region settings they read.
 */
public class ResponseHelper
{

    /**
     * Whether the candidate has an address part but geocoding returned no address for it.
     */
    public static boolean noMatchFoundFromAddress(TagCandidate candidate,
            ResponseWrapper<GeoCodingResponse> geoCodingResponseWrapper)
    {
        // A candidate with no address part never counts as an address miss, whatever the geocoding
        // outcome was.
        if (candidate.isAddressEmpty())
        {
            return false;
        }
        // A missing wrapper or response is treated the same as an empty address list, as no match.
        if (geoCodingResponseWrapper == null || geoCodingResponseWrapper.getResponse() == null)
        {
            return true;
        }
        if (CollectionUtils.isEmpty(geoCodingResponseWrapper.getResponse().getAddresses()))
        {
            return true;
        }
        return false;
    }

    /**
     * Reads the requested admin from the first geocoded address only, and returns null when there
     * is no response or no address.
     */
    private static com.fenvovel.onboard.commons.datatypes.Address getRequestedAdmin(
            ResponseWrapper<GeoCodingResponse> geoCodingResponseWrapper)
    {
        if (geoCodingResponseWrapper == null || geoCodingResponseWrapper.getResponse() == null)
        {
            return null;
        }
        GeoCodingResponse response = geoCodingResponseWrapper.getResponse();
        if (response.getAddresses() == null || response.getAddresses().size() <= 0)
        {
            return null;
        }
        GeoCodedAddress geoCodedAddress = response.getAddresses().get(0);
        com.fenvovel.onboard.commons.datatypes.Address requestedAdmin = geoCodedAddress.getRequestedAdmin();
        return requestedAdmin != null ? requestedAdmin : null;
    }

    public static Result createResult(RequestWrapper<GeoCodingRequest> geoCodingRequestWrapper,
            ResponseWrapper<GeoCodingResponse> geoCodingResponseWrapper,
            RequestWrapper<PlaceSearchRequest> placeRequestWrapper,
            ResponseWrapper<PlaceSearchResponse> placeResponseWrapper, TagCandidate candidate)
    {
        // Gives up only when both sides are empty, that is when geocoding has no addresses and
        // place search has no POIs; one non-empty side is enough to build a Result.
        if ((geoCodingRequestWrapper == null || geoCodingResponseWrapper == null
                || geoCodingResponseWrapper.getResponse() == null
                || geoCodingResponseWrapper.getResponse().getAddresses() == null
                || geoCodingResponseWrapper.getResponse().getAddresses().isEmpty())
                && (placeRequestWrapper == null || placeResponseWrapper == null
                        || placeResponseWrapper.getResponse() == null || placeResponseWrapper.getResponse().getPois() == null
                        || placeResponseWrapper.getResponse().getPois().isEmpty()))
        {
            return null;
        }
        if (candidate == null)
        {
            return null;
        }

        // All four wrappers are stored as given, including nulls, so later readers of the Result
        // such as setAddresses and setPlaces must null-check them.
        Result result = new Result();
        result.setGeocoderResponseWrapper(geoCodingResponseWrapper);
        result.setGeoCodingRequestWrapper(geoCodingRequestWrapper);
        result.setPlaceRequestWrapper(placeRequestWrapper);
        result.setPlaceResponseWrapper(placeResponseWrapper);

        // When groups are not kept and the geocoding request carried several admins, the group is
        // narrowed to the member matching the admin of the first geocoded address. If no admin is
        // found or no member matches, the whole group stays the candidate.
        if (!OneboxConfig.keepCandidateGroup() && candidate instanceof TagCandidateGroup
                && geoCodingRequestWrapper != null && geoCodingRequestWrapper.getRequest() != null
                && CollectionUtils.isNotEmpty(geoCodingRequestWrapper.getRequest().getMultiAdmins()))
        {
            com.fenvovel.onboard.commons.datatypes.Address requestedAdmin = getRequestedAdmin(geoCodingResponseWrapper);
            if (requestedAdmin != null)
            {
                TagCandidate pickedCandidate = ((TagCandidateGroup) candidate).pickCandidate(requestedAdmin);
                if (pickedCandidate != null)
                {
                    candidate = pickedCandidate;
                }
            }
        }
        // Runs before setTagCandidate, so the stored candidate already carries the place
        // response's query filter.
        addAdditionalInfoToTagCandidate(candidate, result);
        result.setTagCandidate(candidate);

        // True when the candidate has a brand and geocoding produced no addresses, for any reason
        // from a null request wrapper to an empty list. In that case scores come from the place
        // search; otherwise they come from geocoding.
        final boolean firstSearchIsPlaceWhenBrandIsNotEmpty = !candidate.isBrandEmpty()
                && (null == geoCodingRequestWrapper || null == geoCodingRequestWrapper.getRequest()
                        || null == geoCodingResponseWrapper || null == geoCodingResponseWrapper.getResponse()
                        || null == geoCodingResponseWrapper.getResponse().getAddresses()
                        || geoCodingResponseWrapper.getResponse().getAddresses().size() <= 0);
        if (firstSearchIsPlaceWhenBrandIsNotEmpty)
        {
            // The merged path needs an address part, no brand-with-country, a place request that
            // was not filtered by address, and, under strict-in-admin, either a street part or no
            // admin part.
            if (!candidate.isAddressEmpty() && !candidate.isBrandWithCountry()
                    && (placeRequestWrapper == null || placeRequestWrapper.getRequest() == null
                            || !placeRequestWrapper.getRequest().isFilteredByAddress())
                    && (!OneboxConfig.isStrictInAdmin() || !candidate.isStreetEmpty() || candidate.isAdminEmpty()))
            {
                // place results for a candidate with an address part: merge address and place precisions
                final Precision placePrecision = getPlacePrecision(placeResponseWrapper.getResponse());
                // The combined precision is the one of the two that is not better, so the weaker
                // side decides. Worst precision is not set on this path unless a strict flag is
                // on.
                result.setPrecision(getOverallPrecision(
                        getAddrPrecision(geoCodingRequestWrapper, geoCodingResponseWrapper), placePrecision));
                // Under either strict flag the merged precision is replaced by the pure place
                // precision, and the place worst precision is also set.
                if (OneboxConfig.isStrictInAdmin() || OneboxConfig.isStrictOnStreet())
                {
                    result.setPrecision(placePrecision);
                    result.setWorstPrecision(getPlaceWorstPrecision(placeResponseWrapper.getResponse()));
                }
                result.setImportance(getPlaceImportance(placeResponseWrapper));
                result.setDistance(getPOIDistance(placeResponseWrapper.getResponse()));
            }
            else
            {
                // all dimensions come from the place search
                result.setPrecision(getPlacePrecision(placeResponseWrapper.getResponse()));
                result.setWorstPrecision(getPlaceWorstPrecision(placeResponseWrapper.getResponse()));
                result.setImportance(getPlaceImportance(placeResponseWrapper));
                result.setDistance(getPOIDistance(placeResponseWrapper.getResponse()));
            }
        }
        else
        {
            // all dimensions come from the address geocoding
            result.setPrecision(getAddrPrecision(geoCodingRequestWrapper.getRequest(), geoCodingResponseWrapper.getResponse()));
            result.setWorstPrecision(getAddressWorstPrecision(geoCodingRequestWrapper.getRequest(), geoCodingResponseWrapper.getResponse()));
            result.setImportance(getAddressImportance(geoCodingResponseWrapper));
            result.setDistance(getAddressDistance(geoCodingResponseWrapper.getResponse()));
        }

        return result;
    }


    /**
     * Mutates the candidate in place; a filter already on the candidate is left alone when the
     * place response has none.
     */
    private static void addAdditionalInfoToTagCandidate(TagCandidate candidate, Result result)
    {
        if (result == null || candidate == null)
        {
            return;
        }
        if (result.getPlaceResponseWrapper() != null
                && result.getPlaceResponseWrapper().getResponse() != null
                && result.getPlaceResponseWrapper().getResponse().getQueryFilter() != null)
        {
            candidate.setQueryFilter(result.getPlaceResponseWrapper().getResponse().getQueryFilter());
        }
    }

    /**
     * Scans every POI, not just the top ones, and keeps the Distance that sorts earliest under
     * compareTo, starting from NoResult.
     */
    private static Distance getPOIDistance(PlaceSearchResponse response)
    {
        if (response == null || response.getPois() == null || response.getPois().isEmpty())
        {
            return Distance.NoResult;
        }

        Distance distance = Distance.NoResult;
        for (POI poi : response.getPois())
        {
            // The false flag is passed for every POI; address scoring passes true for non-street
            // address types.
            Distance poiDistance = DistanceScorer.getInstance().getDistance(poi.getDistance4Ranking(), false);
            if (poiDistance.compareTo(distance) < 0)
            {
                distance = poiDistance;
            }
        }
        return distance;
    }

    /**
     * Only the first address is scored. UNKNOWN types give NoResult, STREET and CROSS_STREET are
     * scored with the flag false, and all other types with true.
     */
    public static Distance getAddressDistance(GeoCodingResponse response)
    {
        if (response != null && response.getAddresses() != null && !response.getAddresses().isEmpty())
        {
            Distance distance = Distance.NoResult;
            GeoCodedAddress geoCodedAddress = response.getAddresses().get(0);
            AddressType type = geoCodedAddress.getAddressType();
            if (AddressType.UNKNOWN.equals(type))
            {
                return Distance.NoResult;
            }
            else if (AddressType.CROSS_STREET.equals(type) || AddressType.STREET.equals(type))
            {
                distance = DistanceScorer.getInstance().getDistance(geoCodedAddress.getDistance(), false);
            }
            else
            {
                distance = DistanceScorer.getInstance().getDistance(geoCodedAddress.getDistance(), true);
            }
            return distance;
        }
        return Distance.NoResult;
    }

    /**
     * Null-wrapper guard for the request-level overload below; a null response wrapper scores
     * NoResult.
     */
    private static Precision getAddrPrecision(RequestWrapper<GeoCodingRequest> geoCodingRequestWrapper,
            ResponseWrapper<GeoCodingResponse> geoCodingResponseWrapper)
    {
        if (geoCodingResponseWrapper == null)
        {
            return Precision.NoResult;
        }

        return getAddrPrecision(geoCodingRequestWrapper.getRequest(), geoCodingResponseWrapper.getResponse());
    }

    /**
     * Returns the weaker of two precisions, with null treated as absent. For example, if
     * precision1.better(precision2) holds, precision2 is returned; when neither is better,
     * precision1 is returned.
     */
    public static Precision getOverallPrecision(Precision precision1, Precision precision2)
    {
        if (precision1 == null && precision2 == null)
        {
            return Precision.NoResult;
        }

        if (precision1 == null)
        {
            return precision2;
        }

        if (precision2 == null)
        {
            return precision1;
        }

        return precision1.better(precision2) ? precision2 : precision1;
    }

    /**
     * Only the first POI's quantized importance is used; an empty or missing list gives NoResult.
     */
    private static Importance getPlaceImportance(ResponseWrapper<PlaceSearchResponse> responseWrapper)
    {
        Importance importance = Importance.NoResult;
        if (responseWrapper != null && responseWrapper.getResponse() != null
                && responseWrapper.getResponse().getPois() != null && !responseWrapper.getResponse().getPois().isEmpty())
        {
            importance = responseWrapper.getResponse().getPois().get(0).getQuantizedImportance();
        }
        return importance;
    }

    /**
     * Same rule as for places, with the first address's importance.
     */
    public static Importance getAddressImportance(ResponseWrapper<GeoCodingResponse> responseWrapper)
    {
        Importance importance = Importance.NoResult;
        if (responseWrapper != null && responseWrapper.getResponse() != null
                && responseWrapper.getResponse().getAddresses() != null && !responseWrapper.getResponse().getAddresses().isEmpty())
        {
            importance = responseWrapper.getResponse().getAddresses().get(0).getImportance();
        }
        return importance;
    }

    /**
     * Keeps the best quantized relevance, starting from NoResult.
     */
    public static Precision getPlacePrecision(PlaceSearchResponse response)
    {
        if (response == null || CollectionUtils.isEmpty(response.getPois()))
        {
            return Precision.NoResult;
        }

        int cnt = 0;
        Precision precision = Precision.NoResult;
        for (POI poi : response.getPois())
        {
            // Outside the CN region only the first three POIs count: cnt is 0, 1 and 2 for them,
            // and the fourth check sees 3 and breaks. In CN every POI is examined.
            if(Region.getCurrentRegion() != Region.CN)
            {
                if(cnt++ >= 3)
                {
                    break;
                }
            }
            Precision p = poi.getQuantizedRelevance();
            if (p.better(precision))
            {
                precision = p;
            }
        }

        return precision;
    }

    /**
     * Precision is computed per address against the request, so the same response can score
     * differently for different requests. The best value over all addresses is kept.
     */
    public static Precision getAddrPrecision(GeoCodingRequest geoCodingRequest, GeoCodingResponse geoCodingResponse)
    {
        if (geoCodingResponse == null || CollectionUtils.isEmpty(geoCodingResponse.getAddresses()))
        {
            return Precision.NoResult;
        }

        Precision precision = Precision.NoResult;
        for (GeoCodedAddress address : geoCodingResponse.getAddresses())
        {
            Precision p = address.getPrecision(geoCodingRequest);
            if (p.better(precision))
            {
                precision = p;
            }
        }

        return precision;
    }

    /**
     * Starts at Exact and moves down to any lower relevance among the first ten POIs. If all ten
     * are Exact, the result stays Exact, and POIs past the tenth are ignored.
     */
    public static Precision getPlaceWorstPrecision(PlaceSearchResponse response)
    {
        if (response == null || CollectionUtils.isEmpty(response.getPois()))
        {
            return Precision.NoResult;
        }

        Precision worstPrecision = Precision.Exact;
        for (int index = 0; index < response.getPois().size() && index < 10; ++index)
        {
            POI poi = response.getPois().get(index);
            Precision p = poi.getQuantizedRelevance();
            if (worstPrecision.better(p))
            {
                worstPrecision = p;
            }
        }

        return worstPrecision;
    }

    /**
     * Same ten-item lowest-value scan as for places, with each address's precision taken against
     * the request.
     */
    public static Precision getAddressWorstPrecision(GeoCodingRequest request, GeoCodingResponse geoCodingResponse)
    {
        if (geoCodingResponse == null || CollectionUtils.isEmpty(geoCodingResponse.getAddresses()))
        {
            return Precision.NoResult;
        }

        Precision worstPrecision = Precision.Exact;
        for (int index = 0; index < geoCodingResponse.getAddresses().size() && index < 10; ++index)
        {
            GeoCodedAddress address = geoCodingResponse.getAddresses().get(index);
            Precision p = address.getPrecision(request);
            if (worstPrecision.better(p))
            {
                worstPrecision = p;
            }
        }

        return worstPrecision;
    }


    /**
     * The result list is created even when the response turns out to be missing, so the
     * OneboxResponse always leaves this call with a non-null list.
     */
    public static void addPOIs(OneboxResponse oneboxResponse, ResponseWrapper<PlaceSearchResponse> responseWrapper,
            TagCandidate currentCandidate)
    {
        List oneboxResults = oneboxResponse.getOneboxResults();
        if (oneboxResults == null)
        {
            oneboxResults = new ArrayList<>();
            oneboxResponse.setOneboxResults(oneboxResults);
        }

        if (responseWrapper == null || responseWrapper.getResponse() == null || responseWrapper.getResponse().getPois() == null)
        {
            return;
        }

        // Conversion happens before the emptiness check, so an empty POI list adds nothing and
        // does not mark the candidate as used.
        oneboxResults.addAll(ResultConverting.convertPlaces(responseWrapper.getResponse().getPois()));
        if (!responseWrapper.getResponse().getPois().isEmpty())
        {
            oneboxResponse.addTagCandidateInUse(currentCandidate);
            // hasMore is only ever set to true here, never reset, so across several calls it stays
            // true once any contributing response had more.
            if (responseWrapper.getResponse().hasMore())
            {
                oneboxResponse.setHasMore(true);
            }
        }
    }

    /**
     * Address twin of addPOIs: the same list creation, candidate marking and sticky hasMore rules,
     * applied to geocoded addresses.
     */
    public static void addAddresses(OneboxResponse oneboxResponse,
            ResponseWrapper<GeoCodingResponse> responseWrapper, TagCandidate currentCandidate)
    {
        List oneboxResults = oneboxResponse.getOneboxResults();
        if (oneboxResults == null)
        {
            oneboxResults = new ArrayList<>();
            oneboxResponse.setOneboxResults(oneboxResults);
        }

        if (responseWrapper == null || responseWrapper.getResponse() == null
                || responseWrapper.getResponse().getAddresses() == null)
        {
            return;
        }

        oneboxResults.addAll(ResultConverting.convertAddresses(responseWrapper.getResponse().getAddresses()));
        if (!responseWrapper.getResponse().getAddresses().isEmpty())
        {
            oneboxResponse.addTagCandidateInUse(currentCandidate);
            if (responseWrapper.getResponse().isHasMore())
            {
                oneboxResponse.setHasMore(true);
            }
        }
    }

    /**
     * Keeps POIs whose relevance is at least as good as precisionTop and not better than
     * precisionBottom, with both ends inclusive. POIs with null relevance are dropped.
     */
    public static void addPOIs(OneboxResponse oneboxResponse, ResponseWrapper<PlaceSearchResponse> responseWrapper,
            Precision precisionTop, Precision precisionBottom, TagCandidate currentCandidate)
    {
        List oneboxResults = oneboxResponse.getOneboxResults();
        if (oneboxResults == null)
        {
            oneboxResults = new ArrayList<>();
            oneboxResponse.setOneboxResults(oneboxResults);
        }

        if (responseWrapper == null || responseWrapper.getResponse() == null || responseWrapper.getResponse().getPois() == null)
        {
            return;
        }

        List<POI> pois = new ArrayList<POI>();
        for (POI poi : responseWrapper.getResponse().getPois())
        {
            Precision p = poi.getQuantizedRelevance();
            if (p != null && p.betterOrEquals(precisionTop) && precisionBottom.betterOrEquals(p))
            {
                pois.add(poi);
            }
        }

        oneboxResults.addAll(ResultConverting.convertPlaces(pois));
        // The candidate is marked in use only if some POI survived the range filter, not merely if
        // the response had POIs.
        if (!pois.isEmpty())
        {
            oneboxResponse.addTagCandidateInUse(currentCandidate);
            if (responseWrapper.getResponse().hasMore())
            {
                oneboxResponse.setHasMore(true);
            }
        }
    }

    /**
     * Copies the geocoder response and takes the search coordinates from the first address. It
     * then records the geocoding request in the context and appends the wrapper's debug text
     * between "<--" and "-->".
     */
    @Deprecated
    public static void setAddresses(Result result, OneboxResponse oneboxResponse,
            ContextWrapper<OneboxContext> oneboxContext)
    {
        if (result == null || result.getGeocoderResponseWrapper() == null || result.getGeoCodingRequestWrapper() == null
                || oneboxContext == null || oneboxContext.getContext() == null)
        {
            return;
        }

        ResponseWrapper<GeoCodingResponse> geocoderResponseWrapper = result.getGeocoderResponseWrapper();

        oneboxResponse.setGeocoderResponse(geocoderResponseWrapper.getResponse());
        // Without addresses, the search coordinates are left as they were in the response.
        if (geocoderResponseWrapper.getResponse() != null
                && CollectionUtils.isNotEmpty(geocoderResponseWrapper.getResponse().getAddresses()))
        {
            GeoCodedAddress address = geocoderResponseWrapper.getResponse().getAddresses().get(0);

            oneboxResponse.setSearchLat(address.getLocation().getLatitude());
            oneboxResponse.setSearchLon(address.getLocation().getLongitude());
        }

        oneboxContext.getContext().setGeoCodingRequest(result.getGeoCodingRequestWrapper().getRequest());
        oneboxContext.appendDebugInfo("<--" + geocoderResponseWrapper.getDebugInfo() + "-->");
    }

    /**
     * Copies the place response, records the place request in the context and appends its debug
     * text. Search coordinates come from the first geocoded address when one exists, otherwise
     * from the request's own lat/lon.
     */
    @Deprecated
    public static void setPlaces(Result result, OneboxResponse oneboxResponse,
            ContextWrapper<OneboxContext> oneboxContext, OneboxRequest request)
    {
        if (result == null || result.getPlaceResponseWrapper() == null || result.getPlaceRequestWrapper() == null
                || oneboxContext == null || oneboxContext.getContext() == null)
        {
            return;
        }
        ResponseWrapper<PlaceSearchResponse> placeSearchResponseWrapper = result.getPlaceResponseWrapper();

        oneboxResponse.setPlaceSearchResponse(placeSearchResponseWrapper.getResponse());

        ResponseWrapper<GeoCodingResponse> geocoderResponseWrapper = result.getGeocoderResponseWrapper();
        if (geocoderResponseWrapper != null && geocoderResponseWrapper.getResponse() != null
                && CollectionUtils.isNotEmpty(geocoderResponseWrapper.getResponse().getAddresses()))
        {
            GeoCodedAddress address = geocoderResponseWrapper.getResponse().getAddresses().get(0);

            oneboxResponse.setSearchLat(address.getLocation().getLatitude());
            oneboxResponse.setSearchLon(address.getLocation().getLongitude());
        }
        else
        {
            oneboxResponse.setSearchLat(request.getLat());
            oneboxResponse.setSearchLon(request.getLon());
        }

        oneboxContext.getContext().setPoiRequest(result.getPlaceRequestWrapper().getRequest());
        oneboxContext.appendDebugInfo("<--" + placeSearchResponseWrapper.getDebugInfo() + "-->");
    }


    /**
     * Drops suggestions with neither a place nor an address. It keeps at most three street-level
     * address suggestions, rebuilding each address, and decorates place-type suggestions.
     * Addresses without a street and other suggestions pass through unchanged and are not counted.
     */
    public static Result createResult(List<Suggestion> suggestions, OneboxRequest request)
    {
        if (CollectionUtils.isEmpty(suggestions))
        {
            return null;
        }
        
        List<Suggestion> finalSuggestions = new ArrayList<>();
        int addressCount = 0;

        for (Suggestion suggestion : suggestions)
        {
            if ((suggestion.getPlace() == null) && (suggestion.getAddress() == null))
            {
                continue;
            }
            // Example: with five street addresses and two places, the first three addresses and
            // both places are kept. The fourth and fifth addresses are skipped, and a non-street
            // address later in the list would still be kept.
            if ((suggestion.getAddress()) != null && hasStreet(suggestion.getAddress()))
            {
                // keep at most 3 street-level address suggestions
                if (addressCount >= 3)
                {
                    continue;
                }
                suggestion.setAddress(retrieveAddr(suggestion, request));
                addressCount++;
            }
            else if (suggestion.getType() == Suggestion.SuggestionType.PLACE && suggestion.getPlace() != null)
            {
                decoratePlaceResult(suggestion.getPlace(), request);
            }
            finalSuggestions.add(suggestion);
        }
        if (finalSuggestions.isEmpty())
        {
            return null;
        }

        // Scores come from the suggestions' own features, with best distance, precision and
        // importance each starting from NoResult, and the Result holds no search wrappers.
        Result result = new Result();
        result.setDistance(getBestDistance(finalSuggestions));
        result.setPrecision(getBestPrecision(finalSuggestions));
        result.setImportance(getBestImportance(finalSuggestions));
        result.setSuggestions(finalSuggestions);
        result.setWithinArea(false);
        result.setWorstPrecision(getWorstPrecision(finalSuggestions));

        return result;
    }

    /**
     * A SearchFlowException is printed and swallowed, so a failed decoration never drops the
     * suggestion or stops the loop.
     */
    public static void decoratePlaceResult(POI place, OneboxRequest request)
    {
        PlaceSearchRequest placeSearchRequest = new PlaceSearchRequest(request);
        try
        {
            PlaceSearchHelper.decoratePlaceResultFromAutosuggest(place, placeSearchRequest);
        }
        catch (SearchFlowException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the suggestion's address through the geocoding service with a request built from
     * the onebox request and the caller's locale. The suggestion's distance is copied onto the
     * rebuilt address, and the original address is returned if nothing was built.
     */
    private static GeoCodedAddress retrieveAddr(Suggestion suggestion, OneboxRequest request)
    {
        if (suggestion.getAddress() == null)
        {
            return null;
        }

        GeoCodingRequest geoCodingRequest = new GeoCodingRequest(request, null);
        geoCodingRequest.setLocale(request.getLocale());

        GeoCodedAddress geoAddress = GeoCodingService.buildGeoCodedAddressFromSuggestion(suggestion.getAddress(),
                geoCodingRequest);
        if (geoAddress != null)
        {
            geoAddress.setDistance(suggestion.getAddress().getDistance());
            return geoAddress;
        }
        return suggestion.getAddress();
    }

    /**
     * Only checks for nulls, so a street that is present but empty still counts as a street.
     */
    private static boolean hasStreet(GeoCodedAddress address)
    {
        if (address.getAddress() == null || address.getAddress().getStreet() == null)
        {
            return false;
        }
        return true;
    }


    /**
     * Lowest precision across all suggestions, starting at Exact, so a list of only Exact
     * suggestions yields Exact.
     */
    private static Precision getWorstPrecision(List<Suggestion> suggestions)
    {
        if(CollectionUtils.isEmpty(suggestions))
        {
            return Precision.NoResult;
        }
        Precision worst = Precision.Exact;
        for(Suggestion suggestion: suggestions)
        {
            Precision precision = suggestion.getFeatures().getPrecision();
            if(worst.better(precision))
            {
                worst = precision;
            }
        }
        return worst;
    }

    /**
     * Highest precision across all suggestions, starting from NoResult and replaced only by
     * strictly better values.
     */
    private static Precision getBestPrecision(List<Suggestion> suggestions)
    {
        Precision best = Precision.NoResult;
        for (Suggestion suggestion : suggestions)
        {
            Precision precision = suggestion.getFeatures().getPrecision();
            if (precision.better(best))
            {
                best = precision;
            }
        }
        return best;
    }

    /**
     * Same best-of scan over the suggestions' distance features, using Distance.better rather than
     * compareTo.
     */
    private static Distance getBestDistance(List<Suggestion> suggestions)
    {
        Distance best = Distance.NoResult;
        for (Suggestion suggestion : suggestions)
        {
            Distance distance = suggestion.getFeatures().getDistance();
            if (distance.better(best))
            {
                best = distance;
            }
        }
        return best;
    }

    /**
     * Same best-of scan over the suggestions' importance features.
     */
    private static Importance getBestImportance(List<Suggestion> suggestions)
    {
        Importance best = Importance.NoResult;
        for (Suggestion suggestion : suggestions)
        {
            Importance importance = suggestion.getFeatures().getImportance();
            if (importance.better(best))
            {
                best = importance;
            }
        }
        return best;
    }

}
