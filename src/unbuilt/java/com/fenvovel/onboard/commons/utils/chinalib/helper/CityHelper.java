/*
 * Maps a full district name to that district's name, returning the input unchanged when no
 * district matches.
 */
package com.fenvovel.onboard.commons.utils.chinalib.helper;

import com.fenvovel.onboard.commons.utils.chinalib.district.District;

public class CityHelper {

    public static String getBodyFromCity(String cityFullName) {
        District district = ChinaDistrictHelper.getByFullName(cityFullName);
        if(district == null) {
            return cityFullName;
        }
        return district.getName();
    }
}
