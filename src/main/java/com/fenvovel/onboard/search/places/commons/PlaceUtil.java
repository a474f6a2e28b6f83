/*
 * Checks a POI's category ids against the city-centre category: isCityCenter needs one positive
 * matching id anywhere, while isOnlyCityCenter needs a non-null array holding exactly that single
 * id.
 */
package com.fenvovel.onboard.search.places.commons;

import com.fenvovel.onboard.commons.datatypes.POI;
import com.fenvovel.onboard.commons.knowledge.InsensitiveCategoryHelper;

public class PlaceUtil {

    public static boolean isCityCenter(POI poi)
    {
        for (int catId : poi.getCategoryIds()) {
            if (catId > 0 && catId == InsensitiveCategoryHelper.CITY_CENTER_CATEGORY)
                return true;
        }

        return false;
    }

    public static boolean isOnlyCityCenter(POI poi) {
        int[] categoids = poi.getCategoryIds();
        if (categoids != null && categoids.length == 1 && categoids[0] == InsensitiveCategoryHelper.CITY_CENTER_CATEGORY)
            return true;
        return false;
    }
}
