package com.fenvovel.onboard.search.onebox.command.strategy.condition;

import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.search.onebox.OneboxRequest;
import com.fenvovel.onboard.search.onebox.TagCandidate;
import com.fenvovel.onboard.search.onebox.command.strategy.Result;

import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Satisfied when a good address and a door/street were already found and the
 * current tag is not a brand-only (POI only) path.
 */
public class HasGoodAddrAndCurrentIsPoiOnly<E extends TagCandidate> implements
		Condition<E> {

	@Override
	public boolean isSatisfied(ConditionContext context,
			RequestWrapper<OneboxRequest> requestWrapper, List<E> tagList,
			List<Result> results, int index) {

		// Both flags come from earlier tags held in the context; only the current tag at index is
		// inspected.
		if (context.isHasGoodAddress() 
				&& context.isHasDoorStreet() 
				&& !isPOIOnlyPath(tagList.get(index))) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * POI only means a brand with no door and no street. A brand with a street, or no brand at
	 * all, is not POI only.
	 */
	private boolean isPOIOnlyPath(TagCandidate t) {
		String brand = t.getBrand(" ");
		String door = t.getDoor(" ");
		String street =  t.getStreet(" ");		
		return !StringUtils.isEmpty(brand) && StringUtils.isEmpty(door)
				&& StringUtils.isEmpty(street);
	}
}
