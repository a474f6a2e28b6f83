/*
 * Checks whether a street name, set in the country and state context of a parsed path, is known to
 * the geocoding detect service, and turns the answer into a yes/no, a match type or a score. Each
 * public check that needs the service goes through verify. verify builds an Address from the path
 * and looks it up in a small cache keyed by every address field plus locale, anchor coordinates
 * and known countries. It calls the service only on a cache miss. A failed call yields null, is
 * not cached, and makes those checks fall back to false, UNKNOWN or 0.
 */
package com.fenvovel.onebox.parser.utils;

import com.googlecode.concurrentlinkedhashmap.ConcurrentLinkedHashMap;
import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.onboard.commons.datatypes.Address;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.search.address.GeoCodingDetectService;
import com.fenvovel.onboard.search.address.datatype.GeoCodingDetectRequest;
import com.fenvovel.onboard.search.address.datatype.GeoCodingDetectResponse;
import com.fenvovel.onboard.search.address.datatype.GeoCodingDetectType;
import com.fenvovel.onboard.search.onebox.config.OneboxConfig;
import com.fenvovel.onebox.parser.ParserRequest;
import com.fenvovel.onebox.parser.datatypes.ParsedPath;
import com.fenvovel.onebox.parser.datatypes.ParsedToken;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class StreetVerifier {
    /**
     * Bounded to a weighted capacity of 10; with the library's default weigher of one per entry,
     * at most ten responses are kept and older ones are evicted as new keys arrive.
     */
    private Map<Key, ResponseWrapper<GeoCodingDetectResponse>> cache =
            new ConcurrentLinkedHashMap.Builder<Key, ResponseWrapper<GeoCodingDetectResponse>>().maximumWeightedCapacity(10).build();

    private static StreetVerifier instance = new StreetVerifier();

    /**
     * Returns the eagerly created shared instance, so every caller using it shares the one cache.
     */
    public static StreetVerifier getInstance() {
        return instance;
    }

    /**
     * Holds only when the service reported a FULL_NAME or STREET_BODY_ONLY match and at least one
     * result; a list with only STREET_BODY_DIFF_TYPE gives false.
     */
    public boolean streetExist(String streetName, ParsedPath path, ParserRequest request) {
        ResponseWrapper<GeoCodingDetectResponse> response = verify(streetName, path, request);
        if (response != null && response.getResponse() != null) {
            List<GeoCodingDetectType> matchTypeList = response.getResponse().getMatchTypeList();
            if(CollectionUtils.isNotEmpty(matchTypeList)
                    && (matchTypeList.contains(GeoCodingDetectType.FULL_NAME) || matchTypeList.contains(GeoCodingDetectType.STREET_BODY_ONLY))){
                return response.getResponse().getTotalNumber() > 0;
            }
        }

        return false;
    }
    /**
     * FULL_NAME wins over STREET_BODY_ONLY whatever their order in the list; a null response, an
     * empty list or only other types give UNKNOWN.
     */
    public GeoCodingDetectType matchStreet(String streetName, ParsedPath path, ParserRequest request) {
        ResponseWrapper<GeoCodingDetectResponse> response = verify(streetName, path, request);
        if (response != null && response.getResponse() != null) {
            List<GeoCodingDetectType> matchTypeList = response.getResponse().getMatchTypeList();
            if(CollectionUtils.isNotEmpty(matchTypeList)){
                if(matchTypeList.contains(GeoCodingDetectType.FULL_NAME)){
                    return GeoCodingDetectType.FULL_NAME;
                }else if(matchTypeList.contains(GeoCodingDetectType.STREET_BODY_ONLY)){
                    return GeoCodingDetectType.STREET_BODY_ONLY;
                }
            }
        }
        
        return GeoCodingDetectType.UNKNOWN;
    }

    /**
     * Builds the service request from the address, the caller's coordinates as anchor point, its
     * locale and the countries known for the path; returns null when the search fails.
     */
    private ResponseWrapper<GeoCodingDetectResponse> verifyInternal(Address address, ParserRequest request, List<ACCountry> countryList) {
        RequestWrapper<GeoCodingDetectRequest> requestW = new RequestWrapper<GeoCodingDetectRequest>();
        GeoCodingDetectRequest geoRequest = new GeoCodingDetectRequest(address);
        requestW.setRequest(geoRequest);
        geoRequest.setAnchorpoint(new GeoCode(request.getLat(), request.getLon()));

        geoRequest.setLocale(request.getLocale());
        geoRequest.setCountriesFromKnowledge(countryList);

        ResponseWrapper<GeoCodingDetectResponse> response = null;
        try {
            response = GeoCodingDetectService.doSearch(requestW);
        } catch (SearchFlowException e) {
            // The failure is only printed with the street, coordinates and query, and null goes
            // back to verify, which then skips caching.
            e.printStackTrace();
            System.out.println(address.getStreet() + "@" + request.getLat() + "," + request.getLon() + "@" + request.getQuery());
        }

        return response;
    }

    /**
     * Cached lookup around verifyInternal; the check and the put are separate steps, so two
     * threads missing the same key may both call the service and the later put wins.
     */
    public ResponseWrapper<GeoCodingDetectResponse> verify(String streetName, ParsedPath path, ParserRequest request) {
        Address address = createAddress(streetName, path);
        // Coordinates enter the key as exact doubles, so even slightly different points miss the
        // cache.
        Key key = getKey(address, request, path.getCountryFromKnowledge());
        ResponseWrapper<GeoCodingDetectResponse> cachedRes = cache.get(key);
        if (cachedRes != null) {
            return cachedRes;
        }

        ResponseWrapper<GeoCodingDetectResponse> response = verifyInternal(address, request, path.getCountryFromKnowledge());
        // Only successful responses are stored, so a failed lookup is retried on the next call.
        if (response != null) {
            cache.put(key, response);
        }

        return response;
    }

    private Key getKey(Address address, ParserRequest request, List<ACCountry> countriesFromKnowledge) {
        return new Key(address.getStreet(), address.getCity(), address.getLocality(),
                address.getCounty(), address.getState(), address.getPostalcode(), address.getCountry(),
                request.getLocale(), request.getLat(), request.getLon(), countriesFromKnowledge);
    }

    /**
     * Trims the name and drops one trailing comma, e.g. " Main St, " becomes "Main St"; country
     * and state come from path tokens, and a later COUNTRY token overwrites an earlier one.
     */
    private Address createAddress(String streetName, ParsedPath path) {
        Address address = new Address();

        streetName = StringUtils.removeEnd(StringUtils.trim(streetName), ",");

        address.setStreet(streetName);
        for (ParsedToken token : path.getParsedTokenList()) {
            if (token.getTag() == Tag.COUNTRY) {
                address.setCountry(getToken(token));
            } else if (token.getTag() == Tag.STATE &&
                    OneboxConfig.getDetectAdminLevel().equalsIgnoreCase(token.getTag().name())) {
                address.setState(getToken(token));
            }
        }
        return address;
    }

    /**
     * Prefers the normalized form and falls back to the raw token when it is null or empty.
     */
    private String getToken(ParsedToken token) {
        return StringUtils.isNotEmpty(token.getNormalizedToken()) ? token.getNormalizedToken() : token.getToken();
    }

    public double getScore(ResponseWrapper<GeoCodingDetectResponse> response) {
        if (response != null && response.getResponse() != null && response.getResponse().getTotalNumber() > 0) {
            // Base score grows by 0.01 per result and is capped at 0.95, reached from 65 results;
            // e.g. 20 results give 0.5, then STREET_BODY_ONLY makes 0.475, STREET_BODY_DIFF_TYPE
            // 0.325, UNKNOWN 0.05, FULL_NAME keeps 0.5.
            double score = 0.3 + 0.01 * response.getResponse().getTotalNumber();
            score = Math.min(0.95, score);

            GeoCodingDetectType type = getBestMatchType(response.getResponse().getMatchTypeList());
            if(type == GeoCodingDetectType.STREET_BODY_ONLY){
                score = score * 0.95;
            }else if(type == GeoCodingDetectType.STREET_BODY_DIFF_TYPE){
                score = score * 0.65;
            }else if(type == GeoCodingDetectType.UNKNOWN){
                score = score * 0.1;
            }
            
            return score;
        }

        return 0;
    }

    /**
     * Ranks FULL_NAME over STREET_BODY_ONLY over STREET_BODY_DIFF_TYPE, independent of list order:
     * [DIFF_TYPE, BODY_ONLY] and [BODY_ONLY, DIFF_TYPE] both give BODY_ONLY; other types are
     * ignored.
     */
    private GeoCodingDetectType getBestMatchType(List<GeoCodingDetectType> matchTypeList) {
        if(CollectionUtils.isEmpty(matchTypeList))
            return GeoCodingDetectType.UNKNOWN;

        GeoCodingDetectType bestType = GeoCodingDetectType.UNKNOWN;
        for(GeoCodingDetectType type : matchTypeList){
            if(type == GeoCodingDetectType.FULL_NAME)
                return GeoCodingDetectType.FULL_NAME;
            
            if(type == GeoCodingDetectType.STREET_BODY_ONLY){
                bestType = type;
            }else if(type == GeoCodingDetectType.STREET_BODY_DIFF_TYPE && bestType != GeoCodingDetectType.STREET_BODY_ONLY){
                bestType = type;
            }
        }
        return bestType;
    }

    /**
     * Cache key whose equals and hashCode cover all eleven fields. The country list is held by
     * reference, so changing that list after a key is cached changes its hash.
     */
    static class Key {
        String street;
        String city;
        String locality;
        String county;
        String state;
        String zip;
        String country;
        Locale locale;
        List<ACCountry> countriesFromKnowledge;
        double lat;
        double lon;

        public Key(String street, String city, String locality, String county, String state, String zip, String country, Locale locale, double latitude, double longitude, List<ACCountry> countriesFromKnowledge) {
            this.street = street;
            this.city = city;
            this.locality = locality;
            this.county = county;
            this.state = state;
            this.zip = zip;
            this.country = country;
            this.locale = locale;
            this.lat = latitude;
            this.lon = longitude;
            this.countriesFromKnowledge = countriesFromKnowledge;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Key key = (Key) o;

            // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, matching
            // doubleToLongBits in hashCode.
            if (Double.compare(key.lat, lat) != 0) return false;
            if (Double.compare(key.lon, lon) != 0) return false;
            if (street != null ? !street.equals(key.street) : key.street != null) return false;
            if (city != null ? !city.equals(key.city) : key.city != null) return false;
            if (locality != null ? !locality.equals(key.locality) : key.locality != null)
                return false;
            if (county != null ? !county.equals(key.county) : key.county != null) return false;
            if (state != null ? !state.equals(key.state) : key.state != null) return false;
            if (zip != null ? !zip.equals(key.zip) : key.zip != null) return false;
            if (country != null ? !country.equals(key.country) : key.country != null)
                return false;
            if (locale != null ? !locale.equals(key.locale) : key.locale != null) return false;
            // List equality is element by element, so the same countries in a different order make
            // a different key.
            return countriesFromKnowledge != null ? countriesFromKnowledge.equals(key.countriesFromKnowledge) : key.countriesFromKnowledge == null;
        }

        @Override
        public int hashCode() {
            int result;
            long temp;
            result = street != null ? street.hashCode() : 0;
            result = 31 * result + (city != null ? city.hashCode() : 0);
            result = 31 * result + (locality != null ? locality.hashCode() : 0);
            result = 31 * result + (county != null ? county.hashCode() : 0);
            result = 31 * result + (state != null ? state.hashCode() : 0);
            result = 31 * result + (zip != null ? zip.hashCode() : 0);
            result = 31 * result + (country != null ? country.hashCode() : 0);
            result = 31 * result + (locale != null ? locale.hashCode() : 0);
            result = 31 * result + (countriesFromKnowledge != null ? countriesFromKnowledge.hashCode() : 0);
            temp = Double.doubleToLongBits(lat);
            result = 31 * result + (int) (temp ^ (temp >>> 32));
            temp = Double.doubleToLongBits(lon);
            result = 31 * result + (int) (temp ^ (temp >>> 32));
            return result;
        }
    }

    /**
     * Adds -0.1 per FULL_NAME, +0.1 per STREET_BODY_DIFF_TYPE and +3 per UNKNOWN, e.g. [FULL_NAME,
     * UNKNOWN] gives 2.9; other types add nothing, and a null list or element throws.
     */
    public double calculateExtraBonusAccordDetect(List<GeoCodingDetectType> matchList){
        double sum = 0;
        for (GeoCodingDetectType type:matchList){
            switch (type) {
                case FULL_NAME:
                    sum += -0.1;
                    break;
                case STREET_BODY_DIFF_TYPE:
                    sum += 0.1;
                    break;
                case UNKNOWN:
                    sum += 3;
                    break;
                default:
                    break;
            }
        }

        return sum;
    }

    /**
     * Returns the service's first match type as given, without the ranking used by matchStreet; a
     * missing response or an empty list gives UNKNOWN.
     */
    public GeoCodingDetectType findStreet(ParserRequest parserRequest, ParsedPath parsedPath, String addressName){
        GeoCodingDetectType geoCodingDetectType = GeoCodingDetectType.UNKNOWN;
        ResponseWrapper<GeoCodingDetectResponse> geoCodingResponse = verify(addressName, parsedPath, parserRequest);
        if(null != geoCodingResponse && null != geoCodingResponse.getResponse() && null != geoCodingResponse.getResponse().getMatchTypeList()
                && geoCodingResponse.getResponse().getMatchTypeList().size() > 0){
            geoCodingDetectType = geoCodingResponse.getResponse().getMatchTypeList().get(0);
        }
        return geoCodingDetectType;
    }
}
