package com.fenvovel.onboard.search.places.queryunderstanding;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.query.knowledge.queryidentifier.QueryIdentifierHelper;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class PlaceQueryHelper {
	private static List<String> DENALI_PROMINENT_CAT_LIST = Arrays.asList("584");

	/**
	 * Returns the extra category list only when isDenali is true and the region is not CN.
	 * Otherwise returns an empty list. Both results are fixed-size, so callers cannot add to them.
	 */
	public static List<String> getExtraProminentCategoryList() {
		if (QueryIdentifierHelper.isDenali() && !Region.is(Region.CN)) {
			return DENALI_PROMINENT_CAT_LIST;
		}
		return Collections.emptyList();
	}

	/**
	 * Require single token datanode in recall filter position for query such as "Auto restaurant in London"
	 */

	public static boolean hasSingleTokenRecallPosConstrain() {
		// True only in the EU region.
		return Region.is(Region.EU);
	}
}
