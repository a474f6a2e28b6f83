/*
 * Tries each tag candidate in order and stops at the first one that yields results, filling the
 * onebox response with either a POI search result or a geocoding result. A candidate with address
 * parts (and not just brand plus country) is first geocoded by the service from ServiceFactory,
 * and its first address moves the search point. A candidate with a brand is then searched in the
 * injected PlaceSearchService around that point. The request that produced the stored result goes
 * into the context for later steps, and the first candidate is put back on the response when
 * nothing was found.
 */
package com.fenvovel.onboard.search.onebox.command.strategy;

import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.onboard.commons.datatypes.Address;
import com.fenvovel.onboard.commons.datatypes.Intent;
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
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;
import com.fenvovel.onboard.search.places.PlaceSearchService;
import com.fenvovel.onboard.search.searchers.ServiceFactory;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

@Deprecated
public class FirstValid extends Strategy
{
    /**
     * Used for the brand search only; supplied through the constructor.
     */
    private PlaceSearchService placeSearchService;
    
    public FirstValid(PlaceSearchService placeSearchService) {
    	this.placeSearchService = placeSearchService;
    }
    
	@Override
	protected void doExecute(RequestWrapper<OneboxRequest> request,
			ContextWrapper<OneboxContext> cw,
			ResponseWrapper<OneboxResponse> response)
			throws SearchFlowException {
		OneboxContext context = cw.getContext();
		List<TagCandidate> candidates = context.getTagCandidates();
		
		OneboxRequest req = request.getRequest();
		OneboxResponse resp = response.getResponse();
		
		// Each pass first marks the candidate on the response; if no candidate succeeds, the check
		// after the loop replaces it.
		for(TagCandidate candidate : candidates){
			resp.setTagCandidate(candidate);
			double lat = req.getLat();
			double lon =req.getLon();
			// The search point starts at the user's position and moves to the geocoded address
			// when there is one; the user position is still sent separately to the place search.
			double searchLat = lat;
			double searchLon = lon;
			
			cw.appendDebugInfo("Tag Candidate: "+candidate.toString());
			
			
			String brand = candidate.getBrand(" ");
			
			String door = candidate.getDoor(" ");
			String street = candidate.getStreet(" ");
			String xstreet = candidate.getXStreet(" ");
			String city = candidate.getCity(" ");
			String state = candidate.getState(" ");
			String zip = candidate.getZip(" ");
			String subCity = candidate.getSubCity(" ");
			String county = candidate.getCounty(" ");
			String country = candidate.getCountry();
			String locality = candidate.getLocalityOrCity(" ");
			
			GeoCodingResponse geocoderResponse = null;
			GeoCodingRequest geocoderRequest = null;
			// Brand-with-country candidates skip geocoding and search the brand around the user's
			// own position.
			if(!candidate.isAddressEmpty() && !candidate.isBrandWithCountry()){
				Address address = new Address();
				address.setDoor(door);
				address.setStreet(street);
				address.setXstreet(xstreet);
				address.setCity(city);
				address.setPostalcode(zip);
				// State is upper-cased before geocoding.
				address.setState(StringUtils.upperCase(state));
				address.setCountry(country);
				address.setLocality(subCity);
				address.setCounty(county);
				
				address.setLocalityOrCity(locality);
				
				geocoderRequest = new GeoCodingRequest(req, address);
				geocoderRequest.setAnchorpoint(new GeoCode(lat, lon));
				geocoderRequest.setStartIndex(req.getStartIndex());
				geocoderRequest.setNumber(req.getNumber());
				geocoderRequest.setLocale(req.getLocale());
				geocoderRequest.setAddressDataSources(req.getAddressDataSources());
				geocoderRequest.setQuery(req.getQuery());
		        setIntent(geocoderRequest,req.getIntent(),req.getMatchType());
				
				RequestWrapper<GeoCodingRequest> requestWrapper = new RequestWrapper<GeoCodingRequest>(request,geocoderRequest);
				ResponseWrapper<GeoCodingResponse> responseWrapper = ServiceFactory.getGeocodingService().search(requestWrapper);
				cw.appendDebugInfo("<--"+responseWrapper.getDebugInfo()+"-->");
	
				geocoderResponse = responseWrapper.getResponse();
				
				if(geocoderResponse != null && CollectionUtils.size(geocoderResponse.getAddresses()) > 0){
					GeoCodedAddress usedAddr = geocoderResponse.getAddresses().get(0);
					searchLat = usedAddr.getLocation().getLatitude();
					searchLon = usedAddr.getLocation().getLongitude();
				}else{
					// An address that finds nothing rules out the whole candidate, even when it
					// also has a brand.
					continue;
				}
			}
			// Trace for brand plus street: the street is geocoded, then the brand is searched
			// around the first address; only the POI response is stored on the response, not the
			// geocoder one.
			if(!candidate.isBrandEmpty()){
				PlaceSearchRequest poiRequest = new PlaceSearchRequest(req);
				poiRequest.setStartIndex(req.getStartIndex());
				poiRequest.setNumber(req.getNumber());
				poiRequest.setQuery(brand);
				
				poiRequest.setUserLat(lat);
				poiRequest.setUserLon(lon);
				
				poiRequest.setSearchLat(searchLat);
				poiRequest.setSearchLon(searchLon);
				
				poiRequest.setLocale(req.getLocale());
				poiRequest.setTagCandidate(candidate);
				poiRequest.setPlaceDataSources(req.getPlaceDataSources());
				
				RequestWrapper<PlaceSearchRequest> requestWrapper = new RequestWrapper<PlaceSearchRequest>(request, poiRequest);
				ResponseWrapper<PlaceSearchResponse> placeResponseWrapper = placeSearchService.search(requestWrapper);
				cw.appendDebugInfo("<--"+placeResponseWrapper.getDebugInfo()+"-->");
				
				PlaceSearchResponse poiResponse = placeResponseWrapper.getResponse();
				
				// An empty POI result skips to the next candidate, leaving the response fields set
				// so far unchanged.
				if(poiResponse ==null || CollectionUtils.size(poiResponse.getPois()) <=0){
					continue;
				}
				
				resp.setPlaceSearchResponse(poiResponse);
				resp.setSearchLat(searchLat);
				resp.setSearchLon(searchLon);
				context.setPoiRequest(poiRequest);
			}else{
				// A candidate with neither address nor brand leaves geocoderResponse null and is
				// skipped here.
				if(geocoderResponse == null || CollectionUtils.size(geocoderResponse.getAddresses())<=0) continue;
				
				resp.setGeocoderResponse(geocoderResponse);
				resp.setSearchLat(searchLat);
				resp.setSearchLon(searchLon);
				context.setGeoCodingRequest(geocoderRequest);
			}
			// Reached only after a candidate stored results, so the first success wins.
			break;
		}
		
		// No addresses and no POIs on the response means no candidate succeeded, so the first
		// candidate is reported, or null if the list is empty.
		if((resp.getGeocoderResponse() == null || resp.getGeocoderResponse().getAddresses() == null || resp.getGeocoderResponse().getAddresses().isEmpty())
					&& (resp.getPlaceSearchResponse() == null || resp.getPlaceSearchResponse().getPois() == null || resp.getPlaceSearchResponse().getPois().isEmpty())
					
				)
		resp.setTagCandidate(candidates.isEmpty() ? null : candidates.get(0));
	}
	
	/**
	 * Intent and match type are copied together, and only when an intent exists and the request
	 * holds an address; otherwise neither is set.
	 */
	private void setIntent(GeoCodingRequest request, Intent i,OneboxRequest.MatchType matchType){
	        if(i != null && request.getAddress() != null){
	                request.setIntent(i);
	                request.setMatchType(matchType);
	        }
	        
	 }

}
