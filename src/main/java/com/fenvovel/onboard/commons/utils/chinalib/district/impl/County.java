/*
 * Models a county-level district with a parent, passing only its name and full name up to District
 * at the county level.
 */
package com.fenvovel.onboard.commons.utils.chinalib.district.impl;

import com.fenvovel.onboard.commons.utils.chinalib.district.District;
import com.fenvovel.onboard.commons.utils.chinalib.district.DistrictLevel;

public class County extends District {

    public County(String code, String name, String fullName, String shortName, District parent) {
        super(name, fullName, null, null, DistrictLevel.CountyLevel, parent);
    }
}
