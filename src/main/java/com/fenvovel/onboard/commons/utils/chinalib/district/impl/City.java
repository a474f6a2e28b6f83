/*
 * Models a city-level district with a parent, passing only its name and full name up to District
 * at the city level.
 */
package com.fenvovel.onboard.commons.utils.chinalib.district.impl;

import com.fenvovel.onboard.commons.utils.chinalib.district.District;
import com.fenvovel.onboard.commons.utils.chinalib.district.DistrictLevel;

public class City extends District {

    public City(String code, String name, String fullName, String shortName, District parent) {
        super(name, fullName, null, null, DistrictLevel.CityLevel, parent);
    }
}
