/*
 * Builds the query for fetching the next page from whichever search produced the response and
 * stores its string form on the response. A place response takes priority: the tag query then
 * carries the place request's text as the brand plus its search point. Otherwise a geocoder
 * response makes it carry the address fields and the anchor point of the geocoding request.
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
        OneboxContext oneboxContext = contextWrapper.getContext();
        OneboxResponse oneboxResponse = responseWrapper.getResponse();
        GeoCodingRequest geoCodingRequest = oneboxContext.getGeoCodingRequest();
        PlaceSearchRequest placeSearchRequest = oneboxContext.getPoiRequest();
        // Stays empty when neither branch fills it, and its string form is still stored at the
        // end.
        TagQuery tagQuery = new TagQuery();

        if (oneboxResponse.getPlaceSearchResponse() != null) {
            // If the place request is missing the query stays empty; the geocoder branch is not
            // tried, because the outer else-if already lost.
            if (placeSearchRequest != null) {
                String query = placeSearchRequest.getQuery();
                // The raw query text becomes the brand tag, so the next page repeats a place
                // search for that text around the same point.
                double lat = placeSearchRequest.getSearchLat();
                double lon = placeSearchRequest.getSearchLon();
                tagQuery.setBrand(query);
                tagQuery.setLat(lat);
                tagQuery.setLon(lon);
            }
        } else if (oneboxResponse.getGeocoderResponse() != null) {
            // All three must be present, because the anchor point supplies lat and lon and the
            // address supplies the other fields; county is not copied.
            if ((geoCodingRequest != null) && (geoCodingRequest.getAnchorpoint() != null) && (geoCodingRequest.getAddress() != null)) {
                double lat = geoCodingRequest.getAnchorpoint().getLatitude();
                double lon = geoCodingRequest.getAnchorpoint().getLongitude();

                String door = geoCodingRequest.getAddress().getDoor();
                String street = geoCodingRequest.getAddress().getStreet();
                String xstreet = geoCodingRequest.getAddress().getXstreet();
                String locality = geoCodingRequest.getAddress().getLocality();

                String city = geoCodingRequest.getAddress().getCity();
                String state = geoCodingRequest.getAddress().getState();
                String zip = geoCodingRequest.getAddress().getPostalcode();
                String country = geoCodingRequest.getAddress().getCountry();

                tagQuery.setDoor(door);
                tagQuery.setStreet(street);
                tagQuery.setCity(city);
                tagQuery.setLocality(locality);
                tagQuery.setState(state);
                tagQuery.setXstreet(xstreet);
                tagQuery.setZip(zip);
                tagQuery.setLat(lat);
                tagQuery.setLon(lon);
                tagQuery.setCountry(country);
            }
        }

        // Runs on every path, so the next-page query is always overwritten.
        oneboxResponse.setNextPageQuery(tagQuery.toString());
    }
}
