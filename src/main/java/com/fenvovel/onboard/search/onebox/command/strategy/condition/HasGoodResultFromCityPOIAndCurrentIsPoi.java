/*
 * Decides whether the current POI tag can be skipped because an earlier POI result, produced by a
 * city + POI tag, has already proved good. A result is good when its place response holds POIs and
 * it is not unimportant on two counts at once: low importance of its own, and a first geocoded
 * address that is both unimportant and far away. Its precision must also reach MediumExact in CN,
 * or Medium elsewhere.
 */
package com.fenvovel.onboard.search.onebox.command.strategy.condition;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.onebox.OneboxRequest;
import com.fenvovel.onboard.search.onebox.TagCandidate;
import com.fenvovel.onboard.search.onebox.aggregation.Importance;
import com.fenvovel.onboard.search.onebox.aggregation.Precision;
import com.fenvovel.onboard.search.onebox.command.strategy.ExactPreferredUtils;
import com.fenvovel.onboard.search.onebox.command.strategy.Result;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Satisfied when a good city + POI result was already found and the current
 * tag is a POI.
 */
public class HasGoodResultFromCityPOIAndCurrentIsPoi<E extends TagCandidate>
		implements Condition<E> {

	@Override
	public boolean isSatisfied(ConditionContext context, RequestWrapper<OneboxRequest> requestWrapper,
			List<E> t, List<Result> results, int index) {
		// The scan of earlier results runs first; the current tag is only checked with isPOI once
		// a good city + POI result exists.
		if (hasGoodResultFromCityPOIPattern(results)) {
			if (ExactPreferredUtils.isPOI(t.get(index))) return true;
		}
		return false;
	}
	
	private boolean hasGoodResultFromCityPOIPattern(List<Result> results) {
		for (Result result : results) {			
			if (!ExactPreferredUtils.isPOI(result)) continue;
			boolean flagPattern = ExactPreferredUtils.isCityPOIPattern(result.getTagCandidate());
			boolean flagResult = isGoodPOIResult(result);
			if (flagPattern && flagResult) {
				return true;
			}
		}
		return false;
	}
	
	private boolean isGoodPOIResult(Result result) {
		if (result.getPlaceResponseWrapper() == null 
				|| result.getPlaceResponseWrapper().getResponse() == null) {
			return false;
		}
		PlaceSearchResponse placeResponse = result.getPlaceResponseWrapper().getResponse();
		if (CollectionUtils.isEmpty(placeResponse.getPois())) {
			return false;
		}
		// Rejection needs both signals. An unimportant result with no geocoder data, or with a
		// near or important first address, still goes on to the precision test.
		if (isNotImportant(result) && geoIsNotImportant(result)) {
			return false;
		}
		return result.getPrecision().betterOrEquals(Region.is(Region.CN) ? Precision.MediumExact : Precision.Medium);
	}
	
	private boolean isNotImportant(Result result) {
		Importance importance = result.getImportance();
		// A null importance is not treated as unimportant; MediumImportant.better(importance)
		// holds when the result ranks below MediumImportant.
		if (importance != null && Importance.MediumImportant.better(importance)) {
			return true;
		}
		return false;
	}
	
	private boolean geoIsNotImportant(Result result) {
		if (result.getGeocoderResponseWrapper() == null) return false;
		if (result.getGeocoderResponseWrapper().getResponse() == null) return false;
		if (result.getGeocoderResponseWrapper().getResponse().getAddresses() == null
				|| result.getGeocoderResponseWrapper().getResponse().getAddresses().size() <= 0) {
			return false;
		}
		// Only the first geocoded address is inspected.
		GeoCodedAddress address = result.getGeocoderResponseWrapper().getResponse().getAddresses().get(0);
		Importance importance = address.getImportance();
		if (Importance.MediumImportant.better(importance) && isTooFarAway(address)) {
			return true;
		}
		return false;
	}
	
	private boolean isTooFarAway (GeoCodedAddress address) {	
		// Too far means an address distance above 800.0 * 1000 = 800000; exactly 800000 is not too
		// far.
		return address.getDistance() > 800.0*1000;
	}
}
