/*
 * Fills the response's result list by wrapping each place-search POI, or failing that each
 * geocoded address, in a OneboxResult and copying the matching hasMore flag. Place results take
 * priority: when both responses have entries, only the POIs are used. A response whose result list
 * is already set is not touched. The static helpers also build single results, optionally carrying
 * Features.
 */
package com.fenvovel.onboard.search.onebox.command;

import com.fenvovel.onboard.commons.datatypes.POI;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.onebox.unifiedautosuggest.Features;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.address.datatype.GeoCodingResponse;
import com.fenvovel.onboard.search.onebox.OneboxContext;
import com.fenvovel.onboard.search.onebox.OneboxRequest;
import com.fenvovel.onboard.search.onebox.OneboxResponse;
import com.fenvovel.onboard.search.onebox.OneboxResult;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * Convert geocoder/poi's result to OneboxResults
 */
public class ResultConverting extends SearchFlowCommand<OneboxRequest, OneboxContext, OneboxResponse> {
  
    @Override
    protected void doExecute(RequestWrapper<OneboxRequest> requestWrapper, ContextWrapper<OneboxContext> contextWrapper,
            ResponseWrapper<OneboxResponse> responseWrapper) throws SearchFlowException {
        OneboxResponse response = responseWrapper.getResponse();
        if(response == null) {
            return ;
        }
        // Any non-null list, even an empty one, counts as already converted and is kept as is.
        if(response.getOneboxResults() != null) {
            return ;
        }
    
        PlaceSearchResponse psResponse = response.getPlaceSearchResponse();
        // Places are checked first, so a non-empty POI list makes the geocoder response irrelevant
        // here.
        if(psResponse != null && psResponse.getPois()!=null && !psResponse.getPois().isEmpty()) {
            response.setOneboxResults(convertPlaces(psResponse.getPois()));
            response.setHasMore(psResponse.hasMore());
            return;
        }
        
        // If neither response has entries, the result list stays null.
        GeoCodingResponse gcResponse = response.getGeocoderResponse();
        if(gcResponse != null && gcResponse.getAddresses()!=null && !gcResponse.getAddresses().isEmpty()) {
            response.setOneboxResults(convertAddresses(gcResponse.getAddresses()));
            response.setHasMore(gcResponse.isHasMore());
            return;
        }
     
    }

    /**
     * Produces one result per address in input order; an empty input gives an empty list.
     */
    public static List<OneboxResult> convertAddresses(List<GeoCodedAddress> addrs) {
    	List<OneboxResult> results = new ArrayList<OneboxResult>();
    	for(GeoCodedAddress addr : addrs) {
    		results.add(createAddress(addr));
    	}
    	return results;
    }

    /**
     * Produces one result per POI in input order, each carrying only the POI and no features.
     */
    public static List<OneboxResult> convertPlaces(List<POI> pois) {
    	List<OneboxResult> results = new ArrayList<OneboxResult>();
    	for(POI addr : pois) {
    		results.add(createPOI(addr));
    	}
    	return results;
    }

    /**
     * Also mutates the passed POI, setting its quantized relevance to the features' precision, so
     * the change is visible wherever that POI is referenced.
     */
    public static OneboxResult createPOI(POI poi, Features features) {
        OneboxResult ret = new OneboxResult();
        ret.setPoi(poi);
        poi.setQuantizedRelevance(features.getPrecision());
        ret.setFeatures(features);
        return ret;
    }

    public static OneboxResult createAddress(GeoCodedAddress addr, Features features) {
        OneboxResult result = new OneboxResult();
        result.setAddress(addr);
        result.setFeatures(features);
        return result;
    }
    
    /**
     * The features of the result are left unset.
     */
    public static OneboxResult createPOI(POI poi) {
        OneboxResult ret = new OneboxResult();
        ret.setPoi(poi);
        return ret;
    }
    
    public static OneboxResult createAddress(GeoCodedAddress addr) {
        OneboxResult result = new OneboxResult();
        result.setAddress(addr);
        return result;
    }
}
