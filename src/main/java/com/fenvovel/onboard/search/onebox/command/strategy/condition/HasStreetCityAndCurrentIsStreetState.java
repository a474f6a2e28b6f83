/*
 * Outside TW, decides whether the current street + state tag can be skipped because an earlier
 * street + city tag already gave a result of MediumExact precision or better.
 */
package com.fenvovel.onboard.search.onebox.command.strategy.condition;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.search.onebox.OneboxRequest;
import com.fenvovel.onboard.search.onebox.TagCandidate;
import com.fenvovel.onboard.search.onebox.aggregation.Precision;
import com.fenvovel.onboard.search.onebox.command.strategy.Result;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Outside TW: satisfied when an earlier street + city tag gave a good result
 * and the current tag is street + state.
 */
public class HasStreetCityAndCurrentIsStreetState<E extends TagCandidate>
		implements Condition<E> {

	@Override
	public boolean isSatisfied(ConditionContext context, RequestWrapper<OneboxRequest> requestWrapper,
			List<E> t,
			List<Result> results, int index) {

		// Null tags or no results mean there is nothing earlier to compare against.
		if (Region.is(Region.TW) || t == null || CollectionUtils.isEmpty(results)) {
			return false;
		}

		boolean foundStreetCity = false;
		// Results are matched to tags by position, and only positions before index that also exist
		// in results are checked. With index 3 and two results, only positions 0 and 1 are
		// examined.
		for (int i = 0; i < index && results.size() > i; i++) {
			if (hasStreetCity(t.get(i))
					&& results.get(i).getPrecision() != null
					&& results.get(i).getPrecision()
							.betterOrEquals(Precision.MediumExact)) {
				foundStreetCity = true;
				break;
			}
		}

		boolean currentIsStreetState = hasStreetState(t.get(index));
		return foundStreetCity && currentIsStreetState;
	}

	private boolean hasStreetState(TagCandidate t) {
		// Street + state means a street and a state with no city; hasStreetCity is the mirror
		// case, a street and a city with no state.
		return !t.isStreetEmpty() && t.isCityEmpty() && !t.isStateEmpty();
	}

	private boolean hasStreetCity(TagCandidate t) {
		return !t.isStreetEmpty() && !t.isCityEmpty() && t.isStateEmpty();
	}

}
