/*
 * Runs one query pass per tag candidate in list order and keeps the candidate whose address and
 * place searches give the best overall precision, then writes that candidate's responses into the
 * onebox response and context. For each candidate, an optional geocoder query runs first, and its
 * top address can move the centre of the following place query. The loop stops early on an Exact
 * result or on the second candidate that returns any result. A place result is published in
 * preference to an address result.
 */
package com.fenvovel.onboard.search.onebox.command.strategy;

import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.GeoCodingResponse;
import com.fenvovel.onboard.search.onebox.OneboxContext;
import com.fenvovel.onboard.search.onebox.OneboxRequest;
import com.fenvovel.onboard.search.onebox.OneboxResponse;
import com.fenvovel.onboard.search.onebox.TagCandidate;
import com.fenvovel.onboard.search.onebox.aggregation.Precision;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;
import com.fenvovel.onboard.search.places.PlaceSearchService;
import com.fenvovel.onboard.search.searchers.ServiceFactory;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public class FirstImproved extends Strategy
{
    /**
     * Used for the place query, while the geocoder is taken from ServiceFactory on each candidate.
     */
    private PlaceSearchService placeSearchService;

    public FirstImproved( PlaceSearchService placeSearchService )
    {
        this.placeSearchService = placeSearchService;
    }

    @Override
    protected void doExecute( RequestWrapper<OneboxRequest> requestWrapper, ContextWrapper<OneboxContext> contextWrapper,
            ResponseWrapper<OneboxResponse> responseWrapper ) throws SearchFlowException
    {
        OneboxContext context = contextWrapper.getContext();
        List<TagCandidate> tcList = context.getTagCandidates();

        OneboxRequest request = requestWrapper.getRequest();
        OneboxResponse response = responseWrapper.getResponse();

        // Best-so-far state. NoResult means nothing useful has been kept yet, and the loop uses it
        // to decide whether to keep searching.
        Precision finalPrecision = Precision.NoResult;
        ResponseWrapper<GeoCodingResponse> finalAddrRespWrapper = null;
        GeoCodingRequest finalAddrRequest = null;
        ResponseWrapper<PlaceSearchResponse> finalPlaceRespWrapper = null;
        PlaceSearchRequest finalPlaceRequest = null;
        double finalLat = 0, finalLon = 0;
        // Defaults to the first candidate so a tag candidate is reported even when no branch below
        // replaces it.
        TagCandidate finalTagCandidate = tcList.get(0);
        for ( TagCandidate tc : tcList )
        {
            // Decides the lat, lon to either guide the POI query or the address query
            double lat = request.getLat();
            double lon = request.getLon();
            double searchLat = lat, searchLon = lon;

            RequestWrapper<GeoCodingRequest> addrRequestWrapper = null;
            ResponseWrapper<GeoCodingResponse> addrRespWrapper = null;
            Precision addrPrecision = null;
            // The geocoder is skipped for a brand-with-country candidate, so that case goes
            // straight to the place query around the request position.
            if ( !tc.isAddressEmpty() && !tc.isBrandWithCountry() )
            {
                addrRequestWrapper = RequestHelper.createGeocoderRequestWrapper( requestWrapper, tc, new GeoCode( lat, lon ), false, false );
                addrRespWrapper = ServiceFactory.getGeocodingService().search( addrRequestWrapper );
                addrPrecision = ResponseHelper.getAddrPrecision( addrRequestWrapper.getRequest(), addrRespWrapper.getResponse() );
                // Only a non-empty answer moves the search centre. Otherwise the place query stays
                // centred on the request's lat/lon.
                if ( addrRespWrapper != null && addrRespWrapper.getResponse() != null
                        && CollectionUtils.isNotEmpty( addrRespWrapper.getResponse().getAddresses() ) )
                {
                    GeoCodedAddress addr = addrRespWrapper.getResponse().getAddresses().get( 0 );
                    searchLat = addr.getLocation().getLatitude();
                    searchLon = addr.getLocation().getLongitude();
                }
            }

            RequestWrapper<PlaceSearchRequest> placeRequestWrapper = null;
            ResponseWrapper<PlaceSearchResponse> placeRespWrapper = null;
            Precision placePrecision = null;
            if ( !tc.isBrandEmpty() )
            {
                // Without a country on the brand, the place query runs only when
                // noMatchFoundFromAddress returns false for this candidate's address response
                // (null when no address query ran).
                if ( tc.isBrandWithCountry() || !ResponseHelper.noMatchFoundFromAddress( tc, addrRespWrapper ) )
                {
                    placeRequestWrapper = RequestHelper.createPlaceRequesetWrapper( requestWrapper, tc, new GeoCode( searchLat, searchLon ) );
                    placeRespWrapper = placeSearchService.search( placeRequestWrapper );
                    placePrecision = ResponseHelper.getPlacePrecision( placeRespWrapper.getResponse() );
                }
            }

            // Exact wins at once and ends the loop, whatever was kept before.
            Precision pre = ResponseHelper.getOverallPrecision( addrPrecision, placePrecision );
            if (pre.equals( Precision.Exact) ){
                finalAddrRespWrapper = addrRespWrapper;
                finalAddrRequest = addrRequestWrapper !=null ? addrRequestWrapper.getRequest() : null;
                finalPlaceRespWrapper = placeRespWrapper;
                finalPlaceRequest = placeRequestWrapper !=null ? placeRequestWrapper.getRequest() : null;
                finalPrecision = pre;
                finalLat = searchLat;
                finalLon = searchLon;
                finalTagCandidate = tc;
                break;
            }

            // A result better than the kept one replaces it. Only the first such step away from
            // NoResult keeps looping. For example, with candidates at Medium, Low and Exact, the
            // first is kept at Medium and the second stops the loop, so the Exact third is never
            // queried.
            if ( pre.better( finalPrecision ) )
            {
                finalAddrRespWrapper = addrRespWrapper;
                finalAddrRequest = addrRequestWrapper !=null ? addrRequestWrapper.getRequest() : null;
                finalPlaceRespWrapper = placeRespWrapper;
                finalPlaceRequest = placeRequestWrapper !=null ? placeRequestWrapper.getRequest() : null;
                finalLat = searchLat;
                finalLon = searchLon;
                finalTagCandidate = tc;
                if(finalPrecision.equals( Precision.NoResult )){
                    finalPrecision = pre;
                } else
                {
                    finalPrecision = pre;
                    break;
                }
            } else if ( finalPrecision.equals( Precision.NoResult ) )//insurance policy for all no result case
            {
                finalAddrRespWrapper = addrRespWrapper;
                finalAddrRequest = addrRequestWrapper !=null ? addrRequestWrapper.getRequest() : null;
                finalPlaceRespWrapper = placeRespWrapper;
                finalPlaceRequest = placeRequestWrapper !=null ? placeRequestWrapper.getRequest() : null;
                finalLat = searchLat;
                finalLon = searchLon;
                finalTagCandidate = tc;
                continue;
            }else {
                // Reached when a result already exists and this candidate is not better, so the
                // earlier pick stands.
                break;
            }
        }

        // Search lat/lon here is the centre the place query used: the geocoded point, or the
        // request position.
        if ( finalPlaceRespWrapper != null )
        {
            response.setPlaceSearchResponse( finalPlaceRespWrapper.getResponse() );
            response.setSearchLat( finalLat );
            response.setSearchLon( finalLon );
            context.setPoiRequest(  finalPlaceRequest);
            contextWrapper.appendDebugInfo( "<--" + finalPlaceRespWrapper.getDebugInfo() + "-->" );
        }else if(finalAddrRespWrapper != null){
            response.setGeocoderResponse( finalAddrRespWrapper.getResponse() );
            if(finalAddrRespWrapper.getResponse() != null && CollectionUtils.isNotEmpty(finalAddrRespWrapper.getResponse().getAddresses())){
                GeoCodedAddress firstAddress = finalAddrRespWrapper.getResponse().getAddresses().get( 0 );
                response.setSearchLat( firstAddress.getLocation().getLatitude() );
                response.setSearchLon( firstAddress.getLocation().getLongitude() );

            }
            context.setGeoCodingRequest( finalAddrRequest );
            contextWrapper.appendDebugInfo( "<--" + finalAddrRespWrapper.getDebugInfo() + "-->" );
        }

        // If neither response holds addresses or POIs, the chosen candidate carries no
        // information, so the first candidate is reported instead.
        if ( ( response.getGeocoderResponse() == null
                || response.getGeocoderResponse().getAddresses() == null || response.getGeocoderResponse().getAddresses().isEmpty() )
                && ( response.getPlaceSearchResponse() == null
                || response.getPlaceSearchResponse().getPois() == null || response.getPlaceSearchResponse().getPois().isEmpty() ) )
        {
            finalTagCandidate = tcList.isEmpty() ? null : tcList.get( 0 );
        }
        response.setTagCandidate( finalTagCandidate );
    }

}
