/*
 * Finds a District whose full name matches the given string, using the DistrictTree index keyed by
 * each name's first two characters to narrow the search before comparing full names. It returns
 * null when the China city tree is disabled in PlaceConfig, when the name is shorter than two
 * characters, when no district shares its first two characters, or when none of those matches.
 */
package com.fenvovel.onboard.commons.utils.chinalib.helper;

import com.fenvovel.onboard.commons.utils.chinalib.district.District;
import com.fenvovel.onboard.commons.utils.chinalib.district.DistrictTree;
import com.fenvovel.onboard.search.places.config.PlaceConfig;

import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;

public class ChinaDistrictHelper
{
    public static District getByFullName (String fullName)
    {
        if (!PlaceConfig.isEngineDependOnChinaCityTree())
        {
            return null;
        }
        if (fullName.length() < 2)
        {
            return null;
        }
        String twoCharKey = fullName.substring(0, 2);
        Set<District> districtSet = DistrictTree.getTwoCharMap().get(twoCharKey);
        if (CollectionUtils.isEmpty(districtSet))
        {
            return null;
        }
        // Only the districts sharing the first two characters are scanned, and the first match
        // wins.
        for (District district : districtSet)
        {
            if (district.fullNameEquals(fullName))
            {
                return district;
            }
        }

        return null;
    }
}
