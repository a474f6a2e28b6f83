/*
 * Decides whether the current tag can be skipped because an earlier result came from a city +
 * street tag, has an exact city match and reaches Exact address precision. The current tag
 * qualifies when it is street-only, or when it is a street + door tag whose door number fails
 * DoorVerifier for the countries found for it. Those countries come from the tag's own country
 * text, then from its knowledge countries, then from the admin searcher's countries near the
 * request coordinates. When no country is found, the door is not treated as low confidence.
 */
package com.fenvovel.onboard.search.onebox.command.strategy.condition;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.AddressAttribute;
import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.search.onebox.OneboxRequest;
import com.fenvovel.onboard.search.onebox.TagCandidate;
import com.fenvovel.onboard.search.onebox.aggregation.Precision;
import com.fenvovel.onboard.search.onebox.command.strategy.ExactPreferredUtils;
import com.fenvovel.onboard.search.onebox.command.strategy.Result;
import com.fenvovel.onboard.search.searchers.SearcherFactory;
import com.fenvovel.onebox.parser.utils.DoorVerifier;
import com.fenvovel.search.knowledge.util.KnowledgeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Satisfied when a good exact city + street result was already found and the
 * current tag is a street only, or a street with a door number that does not
 * look valid for the relevant countries.
 */
public class HasGoodFromCityStreetAndCurrentIsStreetOrStreetDoor<E extends TagCandidate>
				implements Condition<E> {

	@Override
	public boolean isSatisfied(ConditionContext context, RequestWrapper<OneboxRequest> requestWrapper,
			List<E> t, List<Result> results, int index) {
		// Both halves must hold, and the scan of earlier results runs first, so the current tag is
		// only inspected once a good city + street result exists.
		if (hasGoodResultFromCityStreetPattern(results)
				&& (ExactPreferredUtils.isStreetOnly(t.get(index)) || lowConfidenceDoorStreet(t.get(index), requestWrapper.getRequest()))) {
			return true;
		} else {
			return false;
		}
	}
	
	private boolean lowConfidenceDoorStreet(TagCandidate tag, OneboxRequest request) {
		// Only street + door tags are judged here; street-only tags are already covered by the
		// isStreetOnly check in isSatisfied.
		if (!ExactPreferredUtils.isStreetDoorPattern(tag)) return false;
		String streetNum = tag.getDoor(" ");
		List<ACCountry> countries = getCountries(tag, request.getLat(), request.getLon());
		// With no country to check against, the door gets the benefit of the doubt and the tag is
		// not skipped.
		if (CollectionUtils.isEmpty(countries)) return false;
		return !DoorVerifier.match(countries, streetNum);
	}
	
	// country from the tag first, then from knowledge, then countries near the request location
	private List<ACCountry> getCountries(TagCandidate tag, double lat, double lon) {
		String contryTmp = tag.getCountry();
		List<ACCountry> acCountries = new ArrayList<ACCountry>();
		// A country string that parseACCountry cannot resolve falls through to the knowledge
		// countries instead of ending the lookup.
		if (contryTmp != null) {
			ACCountry country = KnowledgeUtil.getInstance().parseACCountry(contryTmp);
			if (country != null) {
				acCountries = Arrays.asList(country);
				return acCountries;
			}
		}
		if (CollectionUtils.isNotEmpty(tag.getCountriesFromKnowledge())) {
			acCountries = tag.getCountriesFromKnowledge();
			return acCountries;
		}
		GeoCode geoCode = createGeocode(lat, lon);
		Collection<ACCountry> countries = SearcherFactory.getAdminSearcher().getNearByCountries(geoCode);
		// A null from the nearby-country lookup yields the empty list, which
		// lowConfidenceDoorStreet reads as no verdict.
		if (countries == null) return acCountries;

		return new ArrayList<ACCountry>(countries);
	}
	
	private GeoCode createGeocode(double latitude, double longitude){
		GeoCode geocode = new GeoCode();
        geocode.setLatitude(latitude);
        geocode.setLongitude(longitude);
        return geocode;
	}
	
	private boolean hasGoodResultFromCityStreetPattern(List<Result> results) {
		for (Result result : results) {
			TagCandidate resultTagWrapper = result.getTagCandidate();
			// Street-only and street + door results are ignored, so only results whose tag carries
			// a city can make the condition true.
			if (ExactPreferredUtils.isStreetOnly(resultTagWrapper) || ExactPreferredUtils.isStreetDoorPattern(resultTagWrapper)) {
				continue;
			}
			boolean cityStreetPattern = ExactPreferredUtils.isCityStreetPattern(resultTagWrapper);
			boolean betterAddressResult = ExactPreferredUtils.isBetterAddressResult(result, Precision.Exact);
			boolean exactCity = ExactPreferredUtils.containsExactAdminAttribute(result, AddressAttribute.CITY);
			if (cityStreetPattern && betterAddressResult && exactCity) {
				return true;
			}
		}
		return false;
	}
}
