/*
 * Only when the current region is CN and the context already records a good POI, decides whether
 * the current tag can be skipped. That happens when the tag pairs a city or a state with a brand
 * ending in the CATEGORY_UNIVERSITY suffix.
 */
package com.fenvovel.onboard.search.onebox.command.strategy.condition;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.search.onebox.OneboxRequest;
import com.fenvovel.onboard.search.onebox.TagCandidate;
import com.fenvovel.onboard.search.onebox.command.strategy.Result;

import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Good POI found in CN, and current tag is a state/city + university brand.
 */
public class HasGoodUniversityAndCurrentIsAdminUniversity<E extends TagCandidate> 
	implements Condition<E> {
	private static final String CATEGORY_UNIVERSITY = "大学";
		
	@Override
	public boolean isSatisfied(ConditionContext context,
			RequestWrapper<OneboxRequest> requestWrapper, List<E> t,
			List<Result> results, int index) {
		// The brand is checked for emptiness before endsWith, so a tag with a city or state but no
		// brand is never skipped here.
		if (Region.getCurrentRegion() == Region.CN && context.isHasGoodPoi()
				&& (StringUtils.isNotEmpty(t.get(index).getCity(null)) || StringUtils.isNotEmpty(t.get(index).getState(null)))
				&& StringUtils.isNotEmpty(t.get(index).getBrand(null))
				&& t.get(index).getBrand(null).endsWith(CATEGORY_UNIVERSITY)) {
			return true;
		} else {
			return false;
		}
	}
}
