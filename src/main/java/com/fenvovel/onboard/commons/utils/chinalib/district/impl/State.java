/*
 * Models a top-level district with no parent, passing only its name and full name up to District
 * at the state level.
 */
package com.fenvovel.onboard.commons.utils.chinalib.district.impl;

import com.fenvovel.onboard.commons.utils.chinalib.district.District;
import com.fenvovel.onboard.commons.utils.chinalib.district.DistrictLevel;

public class State extends District {

    public State(String code, String name, String fullName, String shortName) {
        super(name, fullName, null, null, DistrictLevel.StateLevel, null);
    }
}
