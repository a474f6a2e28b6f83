/*
 * Answers a free-text location query with either address results or place results, working from
 * parsed tag candidates. search walks the context's candidates in order: coordinates alone go to
 * reverse geocoding, address parts are geocoded to move the search point, and a brand runs a
 * keyword place search around that point. The first candidate with usable results fills the
 * response and ends the loop. convert2Candidates builds candidates from parser paths and tagQuery
 * builds one from a TagQuery string, the same type nextPage writes from the requests that produced
 * the current response.
 */
package com.fenvovel.onboard.search.searchers;

import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.datatypes.Address;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.address.GeoCodingService;
import com.fenvovel.onboard.search.address.datatype.AddressType;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.GeoCodingResponse;
import com.fenvovel.onboard.search.onebox.OneboxContext;
import com.fenvovel.onboard.search.onebox.OneboxRequest;
import com.fenvovel.onboard.search.onebox.OneboxResponse;
import com.fenvovel.onboard.search.onebox.TagCandidate;
import com.fenvovel.onboard.search.onebox.TagQuery;
import com.fenvovel.onboard.search.places.PlaceKeywordSearchService;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;
import com.fenvovel.onboard.search.rgc.datatype.RGCRequest;
import com.fenvovel.onboard.search.rgc.datatype.RGCResponse;
import com.fenvovel.onebox.parser.datatypes.ParsedPath;
import com.fenvovel.onebox.parser.datatypes.ParsedToken;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

@Deprecated
public class OneboxSearcher {

    /**
     * Writes its outcome into the response and context fields and returns nothing, so the caller
     * reads the wrapped objects afterwards; if no candidate succeeds the response is left
     * untouched apart from any reverse-geocoding or backup data.
     */
    public static void search(RequestWrapper<OneboxRequest> requestWrapper,
                              ContextWrapper<OneboxContext> contextWrapper,
                              ResponseWrapper<OneboxResponse> responseWrapper,
                              PlaceKeywordSearchService placeKeywordSearchService) throws SearchFlowException {
        OneboxContext context = contextWrapper.getContext();
        OneboxRequest request = requestWrapper.getRequest();
        OneboxResponse response = responseWrapper.getResponse();

        List<TagCandidate> tagCandidates = context.getTagCandidates();

        double userLat = request.getLat();
        double userLon = request.getLon();

        // The search point starts at the user position and is only changed by a successful
        // geocode; it is not reset per candidate, so a brand-only candidate after a geocoded one
        // searches around that earlier geocoded point.
        double searchLat = userLat;
        double searchLon = userLon;

        for (TagCandidate tagCandidate : tagCandidates) {
            contextWrapper.appendDebugInfo("Tag Candidate: " + tagCandidate.toString());
            // A candidate carrying only coordinates is reverse geocoded; Double.parseDouble throws
            // NumberFormatException if the stored lat or lon strings are not numeric.
            if (!tagCandidate.isLatLonEmpty() && tagCandidate.isAddressEmpty() && tagCandidate.isBrandEmpty()) {
                RGCRequest rgcRequest = new RGCRequest();
                rgcRequest.setSearchLat(Double.parseDouble(tagCandidate.getLat()));
                rgcRequest.setSearchLon(Double.parseDouble(tagCandidate.getLon()));

                RequestWrapper<RGCRequest> rgcRequestWrapper = new RequestWrapper<RGCRequest>();
                rgcRequestWrapper.setRequest(rgcRequest);
                rgcRequestWrapper.setDebug(requestWrapper.isDebug());

                ResponseWrapper<RGCResponse> rgcResponseWrapper = ServiceFactory.getRGCService().search(rgcRequestWrapper);

                contextWrapper.appendDebugInfo("<--" + rgcResponseWrapper.getDebugInfo() + "-->");

                // The single reverse-geocoded address is wrapped in a one-element list so the
                // response has the same shape as a forward geocode; a null address gives an empty
                // list.
                if (rgcResponseWrapper.getResponse() != null) {
                    GeoCodingResponse rgcGeoCodingResponse = new GeoCodingResponse();
                    List<GeoCodedAddress> addresses = new ArrayList<GeoCodedAddress>();
                    if (rgcResponseWrapper.getResponse().getAddress() != null) {
                        addresses.add(rgcResponseWrapper.getResponse().getAddress());
                    }

                    rgcGeoCodingResponse.setAddresses(addresses);
                    response.setGeocoderResponse(rgcGeoCodingResponse);
                }

                // The loop continues after this, so any later candidate that succeeds overwrites
                // the geocoder response and tag candidate set here.
                response.setTagCandidate(tagCandidate);
                continue;
            }

            // Tokens of a field are joined with a space, or with nothing in the CN region, so
            // tokens "main" and "st" become "main st" or "mainst".
            String separator = " ";
            if (Region.getCurrentRegion() == Region.CN) {
                separator = "";
            }
            String brand = tagCandidate.getBrand(separator);
            String door = tagCandidate.getDoor(separator);
            String street = tagCandidate.getStreet(separator);
            String xstreet = tagCandidate.getXStreet(separator);
            String city = tagCandidate.getCity(separator);
            String county = tagCandidate.getCounty(separator);
            String state = tagCandidate.getState(separator);
            String zip = tagCandidate.getZip(separator);
            String country = "US";
            if (Region.is(Region.CN)) {
                country = "CN";
            }

            GeoCodingResponse geocoderResponse = null;
            GeoCodingRequest geocodingRequest = null;
            // The geocode is anchored at the user position, not at the current search point, and
            // reuses the caller's paging and data sources.
            if (!tagCandidate.isAddressEmpty()) {
                Address address = new Address();
                address.setDoor(door);
                address.setStreet(street);
                address.setXstreet(xstreet);
                address.setCity(city);
                address.setLocality(county);
                address.setPostalcode(zip);
                //upper case the state code
                address.setState(StringUtils.upperCase(state));
                address.setCountry(country);

                geocodingRequest = new GeoCodingRequest(address);
                geocodingRequest.setAnchorpoint(new GeoCode(userLat, userLon));
                geocodingRequest.setStartIndex(request.getStartIndex());
                geocodingRequest.setNumber(request.getNumber());
                geocodingRequest.setAddressDataSources(request.getAddressDataSources());
                geocodingRequest.setQuery(request.getQuery());

                RequestWrapper<GeoCodingRequest> geocodingRequestWrapper = new RequestWrapper<GeoCodingRequest>();
                geocodingRequestWrapper.setRequest(geocodingRequest);
                geocodingRequestWrapper.setDebug(requestWrapper.isDebug());

                ResponseWrapper<GeoCodingResponse> geocodingResponseWrapper = ServiceFactory.getGeocodingService().search(geocodingRequestWrapper);
                contextWrapper.appendDebugInfo("<--" + geocodingResponseWrapper.getDebugInfo() + "-->");
                geocoderResponse = geocodingResponseWrapper.getResponse();
                // With no geocoded address the whole candidate is skipped, including its brand,
                // because a brand search would have no verified area to search in.
                if (geocoderResponse == null || CollectionUtils.size(geocoderResponse.getAddresses()) <= 0) {
                    continue;
                }
                // The first returned address is taken as the best match and its location becomes
                // the center for any brand search on this candidate.
                GeoCodedAddress geocodedAddress = geocoderResponse.getAddresses().get(0);
                searchLat = geocodedAddress.getLocation().getLatitude();
                searchLon = geocodedAddress.getLocation().getLongitude();

            }

            // The place search keeps the user position separate from the search center, so results
            // are found near the geocoded area while the user coordinates still go into the
            // request.
            if (!tagCandidate.isBrandEmpty()) {
                RequestWrapper<PlaceSearchRequest> placeSearchRequestWrapper = new RequestWrapper<PlaceSearchRequest>();
                placeSearchRequestWrapper.setDebug(requestWrapper.isDebug());
                PlaceSearchRequest placeSearchRequest = new PlaceSearchRequest();
                placeSearchRequest.setStartIndex(request.getStartIndex());
                placeSearchRequest.setNumber(request.getNumber());

                placeSearchRequest.setQuery(brand);
                placeSearchRequest.setUserLat(userLat);
                placeSearchRequest.setUserLon(userLon);
                placeSearchRequest.setSearchLat(searchLat);
                placeSearchRequest.setSearchLon(searchLon);
                placeSearchRequest.setPlaceDataSources(request.getPlaceDataSources());
                placeSearchRequestWrapper.setRequest(placeSearchRequest);

                ResponseWrapper<PlaceSearchResponse> placeSearchResponseWrapper = placeKeywordSearchService.search(placeSearchRequestWrapper);
                contextWrapper.appendDebugInfo("<--" + placeSearchResponseWrapper.getDebugInfo() + "-->");

                PlaceSearchResponse placeSearchResponse = placeSearchResponseWrapper.getResponse();
                // A brand search with no POIs moves on to the next candidate rather than falling
                // back to the address result.
                if (placeSearchResponse == null || CollectionUtils.size(placeSearchResponse.getPois()) <= 0) {
                    continue;
                }
                response.setGeocoderResponse(geocoderResponse);
                response.setPlaceSearchResponse(placeSearchResponse);
                response.setTagCandidate(tagCandidate);
                response.setSearchLat(searchLat);
                response.setSearchLon(searchLon);

                // The exact place request is kept in the context so its query and search point can
                // be reused for the next page.
                context.setPoiRequest(placeSearchRequest);
                break;
            } else {
                // An address-only candidate is accepted only when it produced geocoded addresses.
                if (geocoderResponse == null || CollectionUtils.size(geocoderResponse.getAddresses()) <= 0) {
                    continue;
                }
                // A result made up only of distant cities is held back as a backup instead of
                // answering, so a later candidate with a closer or more specific match can still
                // win; only the first such candidate is kept.
                if (isFarAwaySmallCity(geocoderResponse.getAddresses())) {
                    //remember first valid parsing path and its geocoderResponse
                    if (context.getBackupCandidate() == null) {
                        context.setBackupCandidate(tagCandidate);
                        context.setBackupGeocoderResponse(geocoderResponse);
                        context.setBackupGeoCodingRequest(geocodingRequest);
                        context.setBackupSearchlat(searchLat);
                        context.setBackupSearchlon(searchLon);
                    }
                } else {
                    response.setGeocoderResponse(geocoderResponse);
                    response.setTagCandidate(tagCandidate);
                    response.setSearchLat(searchLat);
                    response.setSearchLon(searchLon);
                    // The accepted geocoding request goes into the context so nextPage can rebuild
                    // the address query from it.
                    context.setGeoCodingRequest(geocodingRequest);
                    break;

                }
            }
        }
    }

    /**
     * Builds the next-page query from whichever result kind the response holds, place results
     * taking priority over geocoder results; when neither branch applies, the string of an empty
     * TagQuery is still set.
     */
    public static void nextPage(GeoCodingRequest geoCodingRequest, PlaceSearchRequest placeSearchRequest, OneboxResponse response) throws SearchFlowException {
        TagQuery tagQuery = new TagQuery();

        if (response.getPlaceSearchResponse() != null) {
            // If place results exist but the request is null, nothing falls through to the address
            // branch and the tag query stays empty.
            if (placeSearchRequest != null) {
                String query = placeSearchRequest.getQuery();
                double searchLat = placeSearchRequest.getSearchLat();
                double searchLon = placeSearchRequest.getSearchLon();

                tagQuery.setBrand(query);
                tagQuery.setLat(searchLat);
                tagQuery.setLon(searchLon);
            }
        } else if (response.getGeocoderResponse() != null && geoCodingRequest != null
                && geoCodingRequest.getAnchorpoint() != null && geoCodingRequest.getAddress() != null) {
            // The coordinates written here are the geocode anchor, which search sets to the user
            // position, not the geocoded search point.
            double searchLat = geoCodingRequest.getAnchorpoint().getLatitude();
            double searchLon = geoCodingRequest.getAnchorpoint().getLongitude();

            // County and brand are not carried over, so a next-page query from an address result
            // holds only door, street, cross street, city, state, zip, country and coordinates.
            String door = geoCodingRequest.getAddress().getDoor();
            String street = geoCodingRequest.getAddress().getStreet();
            String xstreet = geoCodingRequest.getAddress().getXstreet();
            String city = geoCodingRequest.getAddress().getCity();
            String state = geoCodingRequest.getAddress().getState();
            String zip = geoCodingRequest.getAddress().getPostalcode();
            String country = geoCodingRequest.getAddress().getCountry();

            tagQuery.setDoor(door);
            tagQuery.setStreet(street);
            tagQuery.setCity(city);
            tagQuery.setState(state);
            tagQuery.setXstreet(xstreet);
            tagQuery.setZip(zip);
            tagQuery.setLat(searchLat);
            tagQuery.setLon(searchLon);
            tagQuery.setCountry(country);
        }

        String nextPageQuery = tagQuery.toString();
        response.setNextPageQuery(nextPageQuery);
    }

    /**
     * Replaces the context's candidates with a single candidate built from the structured query
     * string, tagging each parsed field with its geocoder or places tag.
     */
    public static void tagQuery(OneboxContext context, OneboxRequest request) {
        TagQuery tagQuery = new TagQuery(request.getQuery());

        TagCandidate tagCandidate = new TagCandidate();

        tagCandidate.addTags(tagQuery.getBrand(), TagCandidate.PLACES.BRAND.name());
        tagCandidate.addTags(tagQuery.getDoor(), TagCandidate.GEOCODER.DOOR.name());
        tagCandidate.addTags(tagQuery.getStreet(), TagCandidate.GEOCODER.STREET.name());
        tagCandidate.addTags(tagQuery.getXstreet(), TagCandidate.GEOCODER.XSTREET.name());
        tagCandidate.addTags(tagQuery.getCity(), TagCandidate.GEOCODER.CITY.name());
        tagCandidate.addTags(tagQuery.getState(), TagCandidate.GEOCODER.STATE.name());
        tagCandidate.addTags(tagQuery.getCountry(), TagCandidate.GEOCODER.COUNTRY.name());
        tagCandidate.addTags(tagQuery.getZip(), TagCandidate.GEOCODER.ZIP.name());

        List<TagCandidate> tagCandidates = new ArrayList<TagCandidate>();
        tagCandidates.add(tagCandidate);

        Double lat = tagQuery.getLat();
        Double lon = tagQuery.getLon();
        // The request position is overwritten only when both coordinates were present in the
        // query; otherwise the user's own lat and lon stay in place.
        if (lat != null && lon != null) {
            request.setLat(lat);
            request.setLon(lon);
        }

        context.setTagCandidates(tagCandidates);
    }

    // true only when every address is a city farther than 80 km away
    private static boolean isFarAwaySmallCity(List<GeoCodedAddress> addresses) {
        for (GeoCodedAddress address : addresses) {
            if (AddressType.CITY.equals(address.getAddressType()) && address.getDistance() > 80000d) {
                continue;
            }
            return false;
        }
        return true;
    }

    /**
     * Produces one candidate per parsed path in the same order, so search tries paths in the order
     * the parser listed them.
     */
    public static List<TagCandidate> convert2Candidates(List<ParsedPath> pathList) {
        List<TagCandidate> tagCandidates = new ArrayList<TagCandidate>();
        for (ParsedPath parsedPath : pathList) {
            tagCandidates.add(convert2Candidate(parsedPath));
        }
        return tagCandidates;
    }

    /**
     * Names and tags are built in parallel, so the token at each index keeps the tag at the same
     * index; the rewrite below preserves list length to keep that pairing.
     */
    private static TagCandidate convert2Candidate(ParsedPath path) {
        TagCandidate tagCandidate = new TagCandidate();
        tagCandidate.setScore(path.getScore());
        List<String> nameList = new ArrayList<String>();
        List<String> tagList = new ArrayList<String>();

        for (ParsedToken parsedToken : path.getParsedTokenList()) {
            nameList.add(parsedToken.getToken().trim());
            tagList.add(parsedToken.getTag().name());
        }

        tagCandidate.setTag(rewriteXStreet(tagList));
        tagCandidate.setName(nameList);
        return tagCandidate;
    }

    // a STREET tag that follows STREET and XMARK is retagged as XSTREET
    private static List<String> rewriteXStreet(List<String> tagList) {
        if (tagList == null || tagList.isEmpty()) {
            return tagList;
        }

        List<String> rewriteTagList = new ArrayList<String>();

        boolean streetExist = false;
        boolean xAndTokenExist = false;

        for (String tag : tagList) {
            // Once an XMARK has been seen after a street, this branch no longer matches, so every
            // later STREET falls to the XSTREET branch.
            if (tag.equalsIgnoreCase(TagCandidate.GEOCODER.STREET.name()) && !xAndTokenExist) {
                streetExist = true;
                rewriteTagList.add(tag);
            } else if (streetExist && tag.equalsIgnoreCase(TagCandidate.GEOCODER.XMARK.name())) {
                xAndTokenExist = true;
                rewriteTagList.add(tag);
            } else if (tag.equalsIgnoreCase(TagCandidate.GEOCODER.STREET.name()) && xAndTokenExist && streetExist) {
                rewriteTagList.add(TagCandidate.GEOCODER.XSTREET.name());
            } else{
            	rewriteTagList.add(tag);
            }
        }
        return rewriteTagList;
    }

}
