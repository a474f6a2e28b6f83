/*
 * Tries the onebox tag candidates from the context in list order and stops at the first one that
 * produces results, writing those results into the onebox response. A candidate with only
 * coordinates is reverse geocoded. A candidate with an address is forward geocoded, and the first
 * address found becomes the search point. A candidate with a brand is then searched as a keyword
 * near that point. The request behind a successful geocode or place search is stored back in the
 * context. If no candidate succeeds, the response falls back to the first candidate.
 */
package com.fenvovel.onboard.search.onebox.command.resolver;

import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.onboard.commons.datatypes.Address;
import com.fenvovel.onboard.commons.datatypes.Intent;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.address.GeoCodingService;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.GeoCodingResponse;
import com.fenvovel.onboard.search.onebox.OneboxContext;
import com.fenvovel.onboard.search.onebox.OneboxRequest;
import com.fenvovel.onboard.search.onebox.OneboxResponse;
import com.fenvovel.onboard.search.onebox.TagCandidate;
import com.fenvovel.onboard.search.places.PlaceKeywordSearchService;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;
import com.fenvovel.onboard.search.rgc.datatype.RGCRequest;
import com.fenvovel.onboard.search.rgc.datatype.RGCResponse;
import com.fenvovel.onboard.search.searchers.ServiceFactory;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * The geocoding and reverse geocoding services are looked up from ServiceFactory on each call, so
 * only the place keyword service is injected.
 */
@Deprecated
public class FirstValidResolverCommand extends SearchFlowCommand<OneboxRequest, OneboxContext, OneboxResponse>
{

    /**
     * Used only for brand searches and set once by the constructor.
     */
    private PlaceKeywordSearchService placeKeywordService;
    public FirstValidResolverCommand(PlaceKeywordSearchService placeKeywordService)
    {
        this.placeKeywordService = placeKeywordService;
    }



    /**
     * Relies on isSkipped to keep this from running with a null candidate list. The response and
     * context are shared across iterations, so a result stored by an earlier candidate stays
     * unless a later one overwrites it.
     */
    @Override
    protected void doExecute(RequestWrapper<OneboxRequest> requestWrapper, ContextWrapper<OneboxContext> contextWrapper, ResponseWrapper<OneboxResponse> responseWrapper) throws SearchFlowException
    {
        OneboxContext context = contextWrapper.getContext();
        final List<TagCandidate> tagCandidates = context.getTagCandidates();
        final OneboxRequest request = requestWrapper.getRequest();
        final OneboxResponse response = responseWrapper.getResponse();
        for (TagCandidate tagCandidate : tagCandidates)
        {
            // Set on every iteration, so after a break the response holds the candidate that
            // produced the result.
            response.setTagCandidate(tagCandidate);
            // The request's coordinates serve as the user position and the geocoding anchor.
            // searchLat and searchLon start here and move only when an address geocodes.
            double lat = request.getLat();
            double lon = request.getLon();

            double searchLat = lat;
            double searchLon = lon;
            contextWrapper.appendDebugInfo("Tag Candidate: " + tagCandidate.toString());
            // Reverse geocoding runs only for coordinate-only candidates. Double.parseDouble
            // throws NumberFormatException on non-numeric text, and that exception leaves the
            // command.
            if(!tagCandidate.isLatLonEmpty() && tagCandidate.isAddressEmpty() && tagCandidate.isBrandEmpty())
            {
                RGCRequest rgcRequest = new RGCRequest();
                rgcRequest.setSearchLat(Double.parseDouble(tagCandidate.getLat()));
                rgcRequest.setSearchLon(Double.parseDouble(tagCandidate.getLon()));
                rgcRequest.setLocale(request.getLocale());
                rgcRequest.setAddressDataSources(request.getAddressDataSources());

                RequestWrapper<RGCRequest> searchRequestWrapper = new RequestWrapper<>();
                searchRequestWrapper.setRequest(rgcRequest);
                searchRequestWrapper.setDebug(requestWrapper.isDebug());
                ResponseWrapper<RGCResponse> searchResponseWrapper = ServiceFactory.getRGCService().search(searchRequestWrapper);
                // Nested service debug output is wrapped in arrow markers so it can be told apart
                // from this command's own lines.
                contextWrapper.appendDebugInfo("<--" + searchResponseWrapper.getDebugInfo() + "-->");
                if (searchResponseWrapper.getResponse() != null)
                {
                    // The single reverse-geocoded address is wrapped in a list so the response has
                    // the same shape as a forward geocode. A null address gives an empty list,
                    // which the final fallback check treats as no result.
                    GeoCodingResponse rgcGeoCodingResponse = new GeoCodingResponse();
                    List<GeoCodedAddress> rgcAddresses = new ArrayList<>();
                    if (searchResponseWrapper.getResponse().getAddress() != null)
                        rgcAddresses.add(searchResponseWrapper.getResponse().getAddress());
                    rgcGeoCodingResponse.setAddresses(rgcAddresses);
                    response.setGeocoderResponse(rgcGeoCodingResponse);
                    if (!rgcAddresses.isEmpty())
                        break;
                }
                // Reverse geocoding ends the loop only when it yields an address. Otherwise later
                // candidates still run and may overwrite the geocoder response.
                continue;
            }

            //TAGS
            String brand = tagCandidate.getBrand(" ");
            String door = tagCandidate.getDoor(" ");
            String street = tagCandidate.getStreet(" ");
            String xStreet = tagCandidate.getXStreet(" ");
            String city = tagCandidate.getCity(" ");
            String state = tagCandidate.getState(" ");
            String zip = tagCandidate.getZip(" ");
            String subCity = tagCandidate.getSubCity(" ");
            String county = tagCandidate.getCounty(" ");
            String country = tagCandidate.getCountry();
            String localityOrCity = tagCandidate.getLocalityOrCity(" ");


            //the result
            GeoCodingResponse geoCodingResponse = null;
            GeoCodingRequest geoCodingRequest = null;
            // When this is skipped, geoCodingResponse stays null and any brand search is centred
            // on the user position. A candidate with no address, no brand and no coordinates falls
            // through to the else branch below and is skipped there.
            if (!tagCandidate.isAddressEmpty() && !tagCandidate.isBrandWithCountry())
            {

                Address address = new Address();
                address.setDoor(door);
                address.setStreet(street);
                address.setXstreet(xStreet);
                address.setCity(city);
                address.setPostalcode(zip);
                // StringUtils.upperCase returns null for null input, so a missing state stays null
                // instead of throwing.
                address.setState(StringUtils.upperCase(state));
                address.setCountry(country);
                address.setLocality(subCity);
                address.setCounty(county);
                address.setLocalityOrCity(localityOrCity);

                geoCodingRequest = new GeoCodingRequest(address);
                // The anchor is the user position, not any earlier candidate's result.
                geoCodingRequest.setAnchorpoint(new GeoCode(lat, lon));
                geoCodingRequest.setStartIndex(request.getStartIndex());
                geoCodingRequest.setNumber(request.getNumber());
                geoCodingRequest.setLocale(request.getLocale());
                geoCodingRequest.setAddressDataSources(request.getAddressDataSources());
                geoCodingRequest.setQuery(request.getQuery());
                setIntent(geoCodingRequest, request.getIntent(), request.getMatchType());

                RequestWrapper<GeoCodingRequest> searchRequestWrapper = new RequestWrapper<>();
                searchRequestWrapper.setRequest(geoCodingRequest);
                searchRequestWrapper.setDebug(requestWrapper.isDebug());
                ResponseWrapper<GeoCodingResponse> searchResponseWrapper = ServiceFactory.getGeocodingService().search(searchRequestWrapper);
                contextWrapper.appendDebugInfo("<--" + searchResponseWrapper.getDebugInfo() + "-->");
                geoCodingResponse = searchResponseWrapper.getResponse();

                // CollectionUtils.size counts a null list as 0. When the address does not geocode,
                // the candidate is abandoned even if it also has a brand, so no brand search runs.
                if (geoCodingResponse != null && CollectionUtils.size(geoCodingResponse.getAddresses()) > 0) {
                    GeoCodedAddress codedAddress = geoCodingResponse.getAddresses().get(0);
                    searchLat = codedAddress.getLocation().getLatitude();
                    searchLon = codedAddress.getLocation().getLongitude();
                }
                else
                    continue;
            }

            // The place search keeps the user and search positions apart. For example, with the
            // user at (40.0, -74.0) and an address geocoded to (41.0, -73.0), the search is
            // centred on (41.0, -73.0) while the user position stays (40.0, -74.0).
            if (!tagCandidate.isBrandEmpty())
            {
                RequestWrapper<PlaceSearchRequest> searchRequestWrapper = new RequestWrapper<>();
                searchRequestWrapper.setDebug(requestWrapper.isDebug());

                PlaceSearchRequest placeSearchRequest = new PlaceSearchRequest();
                placeSearchRequest.setStartIndex(request.getStartIndex());
                placeSearchRequest.setNumber(request.getNumber());
                placeSearchRequest.setQuery(brand);
                placeSearchRequest.setUserLat(lat);
                placeSearchRequest.setUserLon(lon);
                placeSearchRequest.setSearchLat(searchLat);
                placeSearchRequest.setSearchLon(searchLon);
                placeSearchRequest.setLocale(request.getLocale());
                placeSearchRequest.setTagCandidate(tagCandidate);
                placeSearchRequest.setPlaceDataSources(request.getPlaceDataSources());

                searchRequestWrapper.setRequest(placeSearchRequest);
                ResponseWrapper<PlaceSearchResponse> searchResponseWrapper = placeKeywordService.search(searchRequestWrapper);

                contextWrapper.appendDebugInfo("<--" + searchResponseWrapper.getDebugInfo() + "-->");

                PlaceSearchResponse placeSearchResponse = searchResponseWrapper.getResponse();
                // On success only the place response and search point are written. The geocoding
                // response from this candidate is not copied into the response on this path.
                if (placeSearchResponse != null && CollectionUtils.size(placeSearchResponse.getPois()) > 0)
                {
                    response.setPlaceSearchResponse(placeSearchResponse);
                    response.setSearchLat(searchLat);
                    response.setSearchLon(searchLon);
                    context.setPoiRequest(placeSearchRequest);
                }
                else
                    continue;
            }
            else
            {
                // Without a brand, the forward geocoding result itself is the answer, and its
                // request is kept in the context.
                if(geoCodingResponse != null && CollectionUtils.size(geoCodingResponse.getAddresses()) > 0)
                {
                    response.setGeocoderResponse(geoCodingResponse);
                    response.setSearchLat(searchLat);
                    response.setSearchLon(searchLon);
                    context.setGeoCodingRequest(geoCodingRequest);
                }
                else
                    continue;
            }
            // Reached only after one of the two branches above has stored a non-empty result.
            // Every failing path uses continue instead.
            break;
        }
        // Counts as "nothing found" when both the geocoder addresses and the place POIs are null
        // or empty. This includes an empty-address response left behind by reverse geocoding.
        if((response.getGeocoderResponse() == null || response.getGeocoderResponse().getAddresses() == null || response.getGeocoderResponse().getAddresses().isEmpty()) &&
                (response.getPlaceSearchResponse() == null || response.getPlaceSearchResponse().getPois() == null || response.getPlaceSearchResponse().getPois().isEmpty()))
        {
            // Replaces the last candidate tried with the first one. The list is normally non-empty
            // here because isSkipped rejects empty lists, but null is still handled.
            response.setTagCandidate(tagCandidates.isEmpty() ? null : tagCandidates.get(0));
        }
    }

    /**
     * Does nothing when there is no intent or the request carries no address. Otherwise the match
     * type is copied along with the intent, even when it is null.
     */
    private void setIntent(GeoCodingRequest geoRequest, Intent intent, OneboxRequest.MatchType matchType)
    {
        if (intent == null || geoRequest.getAddress() == null)
            return;
        geoRequest.setIntent(intent);
        geoRequest.setMatchType(matchType);
    }

    @Override
    protected boolean isSkipped(RequestWrapper<OneboxRequest> requestWrapper, ContextWrapper<OneboxContext> contextWrapper,
            ResponseWrapper<OneboxResponse> responseWrapper)
    {
        // CollectionUtils.size returns 0 for a null list, so both a null and an empty candidate
        // list skip the command.
        return CollectionUtils.size(contextWrapper.getContext().getTagCandidates()) == 0;
    }

}
