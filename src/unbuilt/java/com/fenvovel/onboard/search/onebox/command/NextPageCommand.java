/*
 * Builds a TagQuery describing the search that was just run and stores its string form as the
 * response's next-page query. The place-search request in the context is used when a place
 * response exists: its query becomes the brand and its search point the coordinates. Otherwise the
 * geocoding request's address fields and anchor point are copied. When neither branch fills
 * anything, the string of an empty TagQuery is still stored.
 */
package com.fenvovel.onboard.search.onebox.command;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.onebox.OneboxContext;
import com.fenvovel.onboard.search.onebox.OneboxRequest;
import com.fenvovel.onboard.search.onebox.OneboxResponse;
import com.fenvovel.onboard.search.onebox.TagQuery;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;

public class NextPageCommand extends SearchFlowCommand<OneboxRequest, OneboxContext, OneboxResponse> {
	@Override
	protected void doExecute(RequestWrapper<OneboxRequest> requestWrapper, ContextWrapper<OneboxContext> contextWrapper,
			ResponseWrapper<OneboxResponse> responseWrapper) throws SearchFlowException {

		OneboxContext context = contextWrapper.getContext();
		OneboxResponse response = responseWrapper.getResponse();
		GeoCodingRequest geocoderRequest = context.getGeoCodingRequest();
		PlaceSearchRequest poiRequest = context.getPoiRequest();
		TagQuery tagQuery = new TagQuery();
		// This branch is chosen whenever a place response exists, even if the POI request is null;
		// the geocoder branch is then never tried, and the tag query stays empty.
		if (response.getPlaceSearchResponse() != null) {
			if (poiRequest != null) {
				String query = poiRequest.getQuery();
				double lat = poiRequest.getSearchLat();
				double lon = poiRequest.getSearchLon();

				tagQuery.setBrand(query);
				tagQuery.setLat(lat);
				tagQuery.setLon(lon);
			}
		} else if (response.getGeocoderResponse() != null && geocoderRequest != null) {
			// An anchor point and an address are both required; if either is missing, the tag
			// query stays empty.
			if (geocoderRequest != null && geocoderRequest.getAnchorpoint() != null && geocoderRequest.getAddress() != null) {
				double lat = geocoderRequest.getAnchorpoint().getLatitude();
				double lon = geocoderRequest.getAnchorpoint().getLongitude();
				String door = geocoderRequest.getAddress().getDoor();
				String street = geocoderRequest.getAddress().getStreet();
				String xstreet = geocoderRequest.getAddress().getXstreet();
				// The address's locality is stored in a variable named neighbourhood and is set as
				// the tag query's locality, not its neighbourhood.
				String neighbourhood = geocoderRequest.getAddress().getLocality();
				String city = geocoderRequest.getAddress().getCity();
				String state = geocoderRequest.getAddress().getState();
				String zip = geocoderRequest.getAddress().getPostalcode();
				String country = geocoderRequest.getAddress().getCountry();
				String county = geocoderRequest.getAddress().getCounty();

				tagQuery.setDoor(door);
				tagQuery.setStreet(street);
				tagQuery.setCity(city);
				tagQuery.setLocality(neighbourhood);
				tagQuery.setState(state);
				tagQuery.setXstreet(xstreet);
				tagQuery.setZip(zip);
				tagQuery.setLat(lat);
				tagQuery.setLon(lon);
				tagQuery.setCountry(country);
				tagQuery.setCounty(county);
			}
		}
		// Written on every path, so the next-page query is never left unset by this command.
		response.setNextPageQuery(tagQuery.toString());
	}

}
