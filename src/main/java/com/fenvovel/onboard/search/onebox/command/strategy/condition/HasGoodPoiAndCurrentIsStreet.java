/*
 * Decides whether the current tag can be skipped because the context already records a good POI
 * and the tag is a brand + street path that ExactPreferredUtils also rates as a bad street path.
 */
package com.fenvovel.onboard.search.onebox.command.strategy.condition;

import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.search.onebox.OneboxRequest;
import com.fenvovel.onboard.search.onebox.TagCandidate;
import com.fenvovel.onboard.search.onebox.command.strategy.ExactPreferredUtils;
import com.fenvovel.onboard.search.onebox.command.strategy.Result;

import java.util.List;

/**
 * Satisfied when a good POI was found and the current tag is a bad
 * brand + street path.
 */
public class HasGoodPoiAndCurrentIsStreet<E extends TagCandidate>
		implements Condition<E> {
	
	@Override
	public boolean isSatisfied(ConditionContext context,
            			RequestWrapper<OneboxRequest> requestWrapper, List<E> t,
            			List<Result> results, int index) {
		// All three checks must pass, so a brand + street path that is not rated bad is still
		// searched.
		if (context.isHasGoodPoi()
				&& ExactPreferredUtils.isBrandStreetPath(t.get(index))
				&& ExactPreferredUtils.isBadStreetPath(t.get(index))) {
			return true;
		} else {
			return false;
		}
	}
}
