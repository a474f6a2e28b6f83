/*
 * Checks whether a street string is a real street, first by the German dash rule and otherwise
 * through a geocoding detection service. verify builds an address from the tagged tokens of the
 * parsed path and queries the service once per candidate country through a small shared cache. It
 * returns the response that getScore rates highest. Because one shared instance holds the cache,
 * repeated checks of the same address, locale and anchor point reuse the earlier service answer.
 */
package com.fenvovel.onebox.parser.commands.contextual.taggers;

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
import com.fenvovel.onebox.parser.ParserRequest;
import com.fenvovel.onebox.parser.datatypes.ParsedPath;
import com.fenvovel.onebox.parser.datatypes.ParsedToken;
import com.googlecode.concurrentlinkedhashmap.ConcurrentLinkedHashMap;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class StreetVerifier {
	/**
	 * Bounded to 10 entries; the least recently used one is evicted first. Keys cover the whole
	 * address plus locale and anchor coordinates, so any change in these is a cache miss.
	 */
	private Map<Key, ResponseWrapper<GeoCodingDetectResponse>> cache = new ConcurrentLinkedHashMap.Builder<Key, ResponseWrapper<GeoCodingDetectResponse>>().maximumWeightedCapacity(10).build();
	
	private static StreetVerifier instance = new StreetVerifier();
	
	/**
	 * Shared rule-based verifier; when it matches, the service is not called at all.
	 */
	private RuleBasedStreetVerifier ruleBased = RuleBasedStreetVerifier.getInstance();
	
	public static StreetVerifier getInstance() {
		return instance;
	}
	
	/**
	 * Sends the address to the detection service, with the request's latitude and longitude as the
	 * anchor point and the request's locale. A SearchFlowException is printed and turned into a
	 * null result instead of being thrown.
	 */
	private ResponseWrapper<GeoCodingDetectResponse> verifyInternal(Address address, ParserRequest request) {
		RequestWrapper<GeoCodingDetectRequest> requestWrapper = new RequestWrapper<GeoCodingDetectRequest>();
		GeoCodingDetectRequest searchRequest = new GeoCodingDetectRequest(address);
		requestWrapper.setRequest(searchRequest);
		
		searchRequest.setAnchorpoint(new GeoCode(request.getLat(), request.getLon()));
		searchRequest.setLocale(request.getLocale());
		try {
			return GeoCodingDetectService.doSearch(requestWrapper);
		} catch (SearchFlowException e) {
			e.printStackTrace();
			System.out.println(address.getStreet() +"@"+ request.getLat() +","+ request.getLon() + "@" + request.getQuery());
		}
		
		return null;
	}
	
	/**
	 * Builds the address for one country and looks it up by a Key made from that address plus the
	 * request's locale and coordinates; the service is called only on a cache miss.
	 */
	private ResponseWrapper<GeoCodingDetectResponse> verifyWithCache(String street, ParsedPath path, String country, ParserRequest request) {
		if (StringUtils.equalsIgnoreCase(street, "Wittland")) {
			System.out.println("found");
		}
		
		Address address = createAddress(street, path, country);
		Key key = getKey(address, request);
		ResponseWrapper<GeoCodingDetectResponse> response = cache.get(key);
		if (response != null) {
			return response;
		}
		
		response = verifyInternal(address, request);
		// Only non-null responses are cached; the map rejects null values, and failed
		// lookups are retried on the next call.
		if (response != null) {
			cache.put(key, response);
		}
		return response;
	}
	
	/**
	 * Returns the best-scoring service response across the path's knowledge countries, or a
	 * synthetic response when the rule-based check matches. Scores are compared strictly, so on a
	 * tie the earlier country wins, and if every country scores 0 the result is null.
	 */
	public ResponseWrapper<GeoCodingDetectResponse> verify(String street, ParsedPath path, ParserRequest request) {
		List<ACCountry> countries = path.getCountryFromKnowledge();
		if (this.ruleBased.isValidStreet(street, path, request)) {
			// The synthetic response reports 100 results, which getScore maps to the 0.95 cap.
			return createRuleBasedResponse();
		}
		
		// With no known country only one lookup is made, and the address country then comes only
		// from a COUNTRY token, if the path has one.
		if (CollectionUtils.isEmpty(countries)) {
			return verifyWithCache(street, path, null, request);
		}

		ResponseWrapper<GeoCodingDetectResponse> validateResponse = null;
		for (ACCountry country : countries) {
			ResponseWrapper<GeoCodingDetectResponse> validateResponse2 = verifyWithCache(street, path, country.getIso3Name(), request);

			// validateResponse starts as null, which scores 0, so a country's response replaces it
			// only when that response scores above 0.
			double score = getScore(validateResponse);
			double score2 = getScore(validateResponse2);
			if (score2 > score) {
				validateResponse = validateResponse2;
			}
		}
		return validateResponse;
	}
	
	private static ResponseWrapper<GeoCodingDetectResponse> createRuleBasedResponse() {
		ResponseWrapper<GeoCodingDetectResponse> response = new ResponseWrapper<GeoCodingDetectResponse>();
		GeoCodingDetectResponse geocodingResponse = new GeoCodingDetectResponse();
		geocodingResponse.setTotalNumber(100);
		response.setResponse(geocodingResponse);
		return response;
	}

	private Key getKey(Address address, ParserRequest request) {
		return new Key(address.getStreet(),
				address.getCity(), address.getLocality(), address.getCounty(),
				address.getState(), address.getPostalcode(),
				address.getCountry(), request.getLocale(), request.getLat(),
				request.getLon());
	}

	/**
	 * Fills the address fields from the path's tagged tokens; when a tag occurs more than once,
	 * the last token wins. The street is trimmed and one trailing comma is removed, so "Main St,"
	 * and "Main St" share a cache key.
	 */
	private Address createAddress(String street, ParsedPath path, String country) {
		Address address = new Address();
		address.setStreet(StringUtils.removeEnd(StringUtils.trim(street), ","));
		for (ParsedToken token : path.getParsedTokenList()) {
			if (token.getTag() == Tag.CITY) {
				address.setCity(token.getToken());
			} else if (token.getTag() == Tag.LOCALITY) {
				address.setLocality(token.getToken());
			} else if (token.getTag() == Tag.COUNTY) {
				address.setCounty(token.getToken());
			} else if (token.getTag() == Tag.STATE) {
				address.setState(token.getToken());
			} else if (token.getTag() == Tag.ZIP) {
				address.setPostalcode(token.getToken());
			} else if (token.getTag() == Tag.COUNTRY) {
				// Prefers the raw token text and falls back to the normalized form when the text
				// is empty.
				address.setCountry(StringUtils.isEmpty(token.getToken()) ? token.getNormalizedToken() : token.getToken());
			}
		}
		
		// The country argument is only a fallback: a COUNTRY token in the path overrides it, so
		// different country arguments can produce the same Key.
		if (address.getCountry() == null) {
			address.setCountry(country);
		}
		return address;
	}
	
	/**
	 * Maps the result count to a confidence of 0.3 plus 0.01 per result, capped at 0.95: 20
	 * results give 0.5, and 65 or more give 0.95. A null wrapper, a missing response body or zero
	 * results give 0.
	 */
	public double getScore(ResponseWrapper<GeoCodingDetectResponse> response) {
		if (response == null) {
			return 0.0D;
		}
		if (response.getResponse() != null && response.getResponse().getTotalNumber() > 0) {
			return Math.min(0.95D, 0.3D + 0.01D * response.getResponse().getTotalNumber());
		}
		return 0.0D;
	}
	
	/**
	 * Value key for the cache; hashCode and equals both cover all ten fields.
	 */
	static class Key {
		String street, city, locality, county, state, zip, country;
		
		Locale locale;
		double lat, lon;
		
		public Key(String street, String city, String locality, String county, String state, String zip, String country, Locale locale, double lat, double lon) {
			super();
			this.street = street;
			this.city = city;
			this.locality = locality;
			this.county= county;
			this.state = state;
			this.zip = zip;
			this.country = country;
			
			this.locale = locale;
			this.lat = lat;
			this.lon = lon;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((city == null) ? 0 : city.hashCode());
			result = prime * result + ((country == null) ? 0 : country.hashCode());
			result = prime * result + ((county == null) ? 0 : county.hashCode());
			long temp;
			// Doubles are compared by bit pattern, as in equals, so 0.0 and -0.0 make different
			// keys while NaN matches NaN.
			temp = Double.doubleToLongBits(lat);
			result = prime * result + (int) (temp ^ (temp >>> 32));
			result = prime * result + ((locale == null) ? 0 : locale.hashCode());
			result = prime * result
					+ ((locality == null) ? 0 : locality.hashCode());
			temp = Double.doubleToLongBits(lon);
			result = prime * result + (int) (temp ^ (temp >>> 32));
			result = prime * result + ((state == null) ? 0 : state.hashCode());
			result = prime * result + ((street == null) ? 0 : street.hashCode());
			result = prime * result + ((zip == null) ? 0 : zip.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			Key other = (Key) obj;
			if (city == null) {
				if (other.city != null)
					return false;
			} else if (!city.equals(other.city))
				return false;
			if (country == null) {
				if (other.country != null)
					return false;
			} else if (!country.equals(other.country))
				return false;
			if (county == null) {
				if (other.county != null)
					return false;
			} else if (!county.equals(other.county))
				return false;
			if (Double.doubleToLongBits(lat) != Double
					.doubleToLongBits(other.lat))
				return false;
			if (locale == null) {
				if (other.locale != null)
					return false;
			} else if (!locale.equals(other.locale))
				return false;
			if (locality == null) {
				if (other.locality != null)
					return false;
			} else if (!locality.equals(other.locality))
				return false;
			if (Double.doubleToLongBits(lon) != Double
					.doubleToLongBits(other.lon))
				return false;
			if (state == null) {
				if (other.state != null)
					return false;
			} else if (!state.equals(other.state))
				return false;
			if (street == null) {
				if (other.street != null)
					return false;
			} else if (!street.equals(other.street))
				return false;
			if (zip == null) {
				if (other.zip != null)
					return false;
			} else if (!zip.equals(other.zip))
				return false;
			return true;
		}
		
	}
}
