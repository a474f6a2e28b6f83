/*
 * Finds a district by full name, using the first two characters as the key into DistrictTree's
 * two-character index and then comparing full names within that set.
 */
package com.fenvovel.onboard.commons.utils.chinalib.helper;

import com.fenvovel.onboard.commons.utils.chinalib.district.District;
import com.fenvovel.onboard.commons.utils.chinalib.district.DistrictTree;

import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;

public class ChinaDistrictHelper {

    public static District getByFullName(String fullName) {
        // Names shorter than two characters cannot form the key, and a null name throws here.
        if(fullName.length() < 2) {
            return null;
        }

        String twoCharacters = fullName.substring(0, 2);
        Set<District> districts = DistrictTree.getTwoCharMap().get(twoCharacters);
        if(CollectionUtils.isEmpty(districts)) {
            return null;
        }

        for(District district : districts) {
            if(district.fullNameEquals(fullName)) {
                return district;
            }
        }

        return null;
    }
}
