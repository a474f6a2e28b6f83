/*
 * When uncertain-admin handling is enabled, decides whether the current tag can be skipped. That
 * happens when the tag is a weak category admin for the request locale and some earlier result
 * already reached MediumExact precision close to the user.
 */
package com.fenvovel.onboard.search.onebox.command.strategy.condition;

import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.search.address.datatype.GeoCodingResponse;
import com.fenvovel.onboard.search.onebox.OneboxRequest;
import com.fenvovel.onboard.search.onebox.TagCandidate;
import com.fenvovel.onboard.search.onebox.aggregation.Distance;
import com.fenvovel.onboard.search.onebox.aggregation.Precision;
import com.fenvovel.onboard.search.onebox.command.strategy.ExactPreferredUtils;
import com.fenvovel.onboard.search.onebox.command.strategy.ResponseHelper;
import com.fenvovel.onboard.search.onebox.command.strategy.Result;
import com.fenvovel.onboard.search.onebox.config.OneboxConfig;

import java.util.List;

/**
 * Good nearby result found, and current tag is a weak category admin.
 */
public class HasGoodNearbyPOIAndCurrentIsWeakCategoryAdmin<E extends TagCandidate>
	implements Condition<E>{
	
	@Override
	public boolean isSatisfied(ConditionContext context,
			RequestWrapper<OneboxRequest> requestWrapper, List<E> t,
			List<Result> results, int index) {
		if (OneboxConfig.needUncertainAdminHandling() 
				&& hasGoodNearbyPOI(results) 
				&& ExactPreferredUtils.isWeakCategoryAdmin(t.get(index), requestWrapper.getRequest().getLocale())) {
			return true;
		} else {
			return false;
		}
	}
	
	private boolean hasGoodNearbyPOI(List<Result> results) {
		// Null or empty results mean there is no earlier proof, so the condition fails.
		if (results == null) return false;
		if (results.isEmpty()) return false;
		
		for (Result result : results) {
			if (result.getPrecision() == null) continue;
			// Any result type qualifies here. It is close enough when its own distance is Nearby
			// or better, or, failing that, when its geocoder response's address distance is.
			if (result.getPrecision().betterOrEquals(Precision.MediumExact)
					&& (result.getDistance().betterOrEquals(Distance.Nearby) || nearbyAddress(result.getGeocoderResponseWrapper()))) {
				return true;
			}
		}
		return false;
	}
	
	private boolean nearbyAddress(ResponseWrapper<GeoCodingResponse> geoResponseWrapper) {
		// A missing geocoder wrapper, or an address distance that cannot be derived, counts as not
		// nearby rather than as an error.
		if (geoResponseWrapper == null) return false;
		
		Distance distance = ResponseHelper.getAddressDistance(geoResponseWrapper.getResponse());
		if (distance == null) return false;

		return distance.betterOrEquals(Distance.Nearby);
	}
	
}
