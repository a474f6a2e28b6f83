/*
 * Resolves a onebox query in a single pass, with no candidate loop. It parses the raw query text
 * into a TagQuery and derives a search centre from the user position and any coordinates in the
 * query. It then runs either a place keyword search or a geocoding call, never both. The chosen
 * service's response is written to the OneboxResponse with the search centre. The outgoing request
 * is stored on the shared OneboxContext, and the service's debug text is appended to the context
 * wrapper between markers.
 */
package com.fenvovel.onboard.search.onebox.command.resolver;

import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.onboard.commons.datatypes.Address;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.searchers.ServiceFactory;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.GeoCodingResponse;
import com.fenvovel.onboard.search.onebox.OneboxContext;
import com.fenvovel.onboard.search.onebox.OneboxRequest;
import com.fenvovel.onboard.search.onebox.OneboxResponse;
import com.fenvovel.onboard.search.onebox.TagQuery;
import com.fenvovel.onboard.search.places.PlaceKeywordSearchService;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;

/**
 * Resolves the raw query as a single parsed TagQuery. A brand goes to place search, otherwise the
 * query is geocoded. There is no fallback between the two.
 */
public class TagResolverCommand extends SearchFlowCommand<OneboxRequest, OneboxContext, OneboxResponse>
{

    /**
     * Injected for the brand branch only; the geocoding branch gets its service from
     * ServiceFactory instead.
     */
    private PlaceKeywordSearchService placeKeywordService;
    public TagResolverCommand(PlaceKeywordSearchService placeKeywordService)
    {
        this.placeKeywordService = placeKeywordService;
    }

    /**
     * Every path writes a response field, so a place or geocoding miss still leaves the response
     * carrying whatever the service returned, possibly null or empty.
     */
    @Override
    protected void doExecute(RequestWrapper<OneboxRequest> requestWrapper, ContextWrapper<OneboxContext> contextWrapper,
            ResponseWrapper<OneboxResponse> responseWrapper) throws SearchFlowException
    {
        OneboxContext context = contextWrapper.getContext();
        final OneboxRequest request = requestWrapper.getRequest();
        final OneboxResponse response = responseWrapper.getResponse();
        // Built from the raw query string rather than from the context's tag candidates, which
        // this command never reads.
        TagQuery tagQuery = new TagQuery(request.getQuery());
        double userLat = request.getLat();
        double userLon = request.getLon(); 
        
        // The centre starts at the user position. For a user at 40.0, -74.0 and a query carrying
        // only lat 41.5, the centre becomes 41.5, -74.0.
        double searchLat = userLat;
        double searchLon = userLon;
        
        // Query coordinates override the user position one axis at a time. If only one is present,
        // the centre mixes query and user values.
        if(tagQuery.getLat() != null)
        	searchLat = tagQuery.getLat();
        if(tagQuery.getLon() != null)
        	searchLon= tagQuery.getLon();

        // A brand takes precedence, and all address fields of the query are then ignored.
        if (tagQuery.getBrand() != null)
        {
            String brand = tagQuery.getBrand();

            RequestWrapper<PlaceSearchRequest> searchRequestWrapper = new RequestWrapper<>();
            searchRequestWrapper.setDebug(requestWrapper.isDebug());

            // Start index and result count are forwarded here, but the geocoding request below
            // gets neither.
            PlaceSearchRequest placeSearchRequest = new PlaceSearchRequest();
            placeSearchRequest.setStartIndex(request.getStartIndex());
            placeSearchRequest.setNumber(request.getNumber());
            placeSearchRequest.setQuery(brand);
            // The centre may come from query coordinates, while the user fields always hold the
            // request's own position.
            placeSearchRequest.setSearchLat(searchLat);
            placeSearchRequest.setSearchLon(searchLon);
            placeSearchRequest.setUserLat(userLat);
            placeSearchRequest.setUserLon(userLon);
            placeSearchRequest.setLocale(request.getLocale());
            placeSearchRequest.setPlaceDataSources(request.getPlaceDataSources());

            searchRequestWrapper.setRequest(placeSearchRequest);
            ResponseWrapper<PlaceSearchResponse> searchResponseWrapper = placeKeywordService.search(searchRequestWrapper);
            contextWrapper.appendDebugInfo("<--" + searchResponseWrapper.getDebugInfo() + "-->");
            // Stored as returned, even when null or empty, unlike the first-valid resolver.
            response.setPlaceSearchResponse(searchResponseWrapper.getResponse());
            response.setSearchLat(searchLat);
            response.setSearchLon(searchLon);
            // Only the place request is recorded in this branch; the context's geocoding request
            // is not set here.
            context.setPoiRequest(placeSearchRequest);
        }
        else
        {

            // Seven fields are copied from the query; locality, county and locality-or-city are
            // not set, and the state is passed without the upper-casing the candidate resolver
            // applies.
            Address address = new Address();
            address.setDoor(tagQuery.getDoor());
            address.setStreet(tagQuery.getStreet());
            address.setCity(tagQuery.getCity());
            address.setState(tagQuery.getState());
            address.setPostalcode(tagQuery.getZip());
            address.setXstreet(tagQuery.getXstreet());
            address.setCountry(tagQuery.getCountry());



            // Intent, match type, start index and result count are not set on this request.
            GeoCodingRequest geoCodingRequest = new GeoCodingRequest(address);
            // Anchored at the user's position, not at coordinates parsed from the query.
            geoCodingRequest.setAnchorpoint(new GeoCode(userLat, userLon));
            geoCodingRequest.setLocale(request.getLocale());
            geoCodingRequest.setAddressDataSources(request.getAddressDataSources());
            geoCodingRequest.setQuery(request.getQuery());

            RequestWrapper<GeoCodingRequest> searchRequestWrapper = new RequestWrapper<>();
            searchRequestWrapper.setRequest(geoCodingRequest);
            searchRequestWrapper.setDebug(requestWrapper.isDebug());
            // A null response from the service is not treated as an error; it flows on to the
            // response unchanged.
            ResponseWrapper<GeoCodingResponse> searchResponseWrapper = ServiceFactory.getGeocodingService().search(searchRequestWrapper);
            contextWrapper.appendDebugInfo("<--" + searchResponseWrapper.getDebugInfo() + "-->");
            GeoCodingResponse geoCodingResponse = searchResponseWrapper.getResponse();

            // Uses the first address when the response has one; otherwise the search centre is kept.
            if (geoCodingResponse != null && geoCodingResponse.getAddresses() != null
                    && !geoCodingResponse.getAddresses().isEmpty())
            {
                GeoCodedAddress codedAddress = geoCodingResponse.getAddresses().get(0);
                // The geocoded location replaces any coordinates taken from the query.
                searchLat = codedAddress.getLocation().getLatitude();
                searchLon = codedAddress.getLocation().getLongitude();
            }

            // Stored even when null or empty. With no match, a user at 40.0, -74.0 and no query
            // coordinates, the response centre stays 40.0, -74.0.
            response.setGeocoderResponse(geoCodingResponse);
            response.setSearchLat(searchLat);
            response.setSearchLon(searchLon);
            // Records the geocoding request whether or not it produced an address.
            context.setGeoCodingRequest(geoCodingRequest);
        }
    }
}
