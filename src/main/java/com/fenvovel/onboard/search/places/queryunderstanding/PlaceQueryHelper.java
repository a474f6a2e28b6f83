/*
 * Static access to place query settings: the prominent category list from the repository's
 * singleton, and a single-token recall position constraint that holds only in the EU region.
 */
package com.fenvovel.onboard.search.places.queryunderstanding;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.search.places.config.QueryTimeProminentCategoryRepository;

import java.util.List;

public class PlaceQueryHelper {

    public static List<String> getExtraProminentCategoryList() {
        return QueryTimeProminentCategoryRepository.getInstance().getProminentCategoryList();
    }

    public static boolean hasSingleTokenRecallPosConstrain() {
        return Region.is(Region.EU);
    }
}
