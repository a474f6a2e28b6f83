/*
 * Decides whether the current tag can be skipped because it is a POI_ADMIN tag and an earlier
 * POI_ADMIN result already reached MediumExact precision within Nearby distance.
 */
package com.fenvovel.onboard.search.onebox.command.strategy.condition;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.search.onebox.OneboxRequest;
import com.fenvovel.onboard.search.onebox.TagCandidate;
import com.fenvovel.onboard.search.onebox.aggregation.Distance;
import com.fenvovel.onboard.search.onebox.aggregation.Precision;
import com.fenvovel.onboard.search.onebox.command.strategy.ExactPreferredUtils;
import com.fenvovel.onboard.search.onebox.command.strategy.ResponseHelper;
import com.fenvovel.onboard.search.onebox.command.strategy.Result;

import java.util.List;

/**
 * Satisfied when a good nearby POI_ADMIN result was already found and the
 * current tag is a POI_ADMIN too, so it need not be searched again.
 */
public class HasGoodNearbyPOIAdminAndCurrentIsPoiAdmin<E extends TagCandidate> 
	implements Condition<E> {
	
	@Override
	public boolean isSatisfied(ConditionContext context,
			RequestWrapper<OneboxRequest> requestWrapper, List<E> t,
			List<Result> results, int index) {
		if (hasGoodNearbyPOIAdmin(results)
				&& ExactPreferredUtils.isPOIAdmin(t.get(index))) {
			return true;
		} else {
			return false;
		}
	}
	
	private boolean hasGoodNearbyPOIAdmin(List<Result> results) {
		if (results == null) return false;
		if (results.isEmpty()) return false;
		
		for (Result result : results) {
			if (ExactPreferredUtils.isPOIAdmin(result.getTagCandidate())) {
				// Results without a precision cannot be ranked, so they are passed over rather
				// than ending the scan.
				if (result.getPrecision() == null) continue;
				if (result.getPrecision().betterOrEquals(Precision.MediumExact)
						&& nearbyAddress(result)) {
					return true;
				}
			}
		}
		return false;
	}
	
	private boolean nearbyAddress(Result result) {
		// Farthest is the fallback distance, used when there is no geocoder response and the
		// region is neither CN nor TW.
		Distance distance = Distance.Farthest;
		if (result.getGeocoderResponseWrapper() != null) {
			// The geocoder's address distance takes priority over the result's own distance; if it
			// cannot be derived, the result does not count as nearby.
			distance = ResponseHelper.getAddressDistance(result.getGeocoderResponseWrapper().getResponse());
			if (distance == null) return false;			
		} else if (Region.is(Region.CN) || Region.is(Region.TW)) {
			distance = result.getDistance();
		}
		return distance.betterOrEquals(Distance.Nearby);
	}

}
