/*
 * Builds city documents exactly as CityDocCreator does, but tags them with type "salvage_city".
 */
package com.fenvovel.onboard.index.address.db.admin;

import com.fenvovel.address.common.datatype.ACCountry;

import java.io.File;

public class SalvageCityDocCreator extends CityDocCreator {

    public SalvageCityDocCreator(ACCountry country, File stateFile) {
        super(country, stateFile);
        this.type = "salvage_city";
    }
}
