/*
 * When OneboxConfig allows skipping low-confidence tags, decides whether a street-only current tag
 * is too short to be worth searching once the context records a good POI.
 */
package com.fenvovel.onboard.search.onebox.command.strategy.condition;

import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.search.onebox.OneboxRequest;
import com.fenvovel.onboard.search.onebox.TagCandidate;
import com.fenvovel.onboard.search.onebox.command.strategy.ExactPreferredUtils;
import com.fenvovel.onboard.search.onebox.command.strategy.Result;
import com.fenvovel.onboard.search.onebox.config.OneboxConfig;

import java.util.List;

/**
 * Skips a low confidence short street-only tag once a good POI was found.
 */
public class HasGoodPoiAndCurrentIsShortStreet<E extends TagCandidate>
			implements Condition<E> {
	
	@Override
	public boolean isSatisfied(ConditionContext context,
							   RequestWrapper<OneboxRequest> requestWrapper, List<E> t,
							   List<Result> results, int index) {
		if (OneboxConfig.skipLowConfidenceTag()
				&& context.isHasGoodPoi()
				&& ExactPreferredUtils.isStreetOnly(t.get(index))
				&& isShortStreetPath(t.get(index))) {
			return true;
		} else {
			return false;
		}
	}
	private boolean isShortStreetPath(TagCandidate t) {
		// Four characters or fewer counts as short: a street of "Main" (4) qualifies, while "Main
		// St" (7) does not and is still searched.
		return t.getStreet(" ").length() <= 4;
	}
}
