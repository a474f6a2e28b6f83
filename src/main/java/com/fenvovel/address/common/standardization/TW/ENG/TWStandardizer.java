/*
 * Configures English-language Taiwan standardization. The state, admin, street and unit-name slots
 * reuse the US components, while the postal slot uses the CN postal-code standardizer and the door
 * slot the knowledge-based one. Country text always maps to Taiwan's ISO3 name and queries pass
 * through unchanged.
 */
package com.fenvovel.address.common.standardization.TW.ENG;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.NormalizeName;
import com.fenvovel.address.common.standardization.CN.CNPostalCodeStandandizer;
import com.fenvovel.address.common.standardization.RegionStandardizer;
import com.fenvovel.address.common.standardization.US.USAdminStandardizer;
import com.fenvovel.address.common.standardization.US.USStateStandardizer;
import com.fenvovel.address.common.standardization.US.USStreetStandardizer;
import com.fenvovel.address.common.standardization.US.USUnitNameStandardizer;
import com.fenvovel.address.common.standardization.door.KnowledgeBasedDoorNumberStandardizer;

/**
 * ENGLISH standardizer for Taiwan. the difference between US standardizer and Taiwan standardizer is
 * CNPostalStandardizer.
 */
public class TWStandardizer extends RegionStandardizer {
    /**
     * Unlike the Taiwan standardizer in the TW package, admin and street here are the US
     * components, not the Taiwan-specific ones.
     */
    public TWStandardizer() {
        stateStandardizer = new USStateStandardizer();
        adminStandardizer = new USAdminStandardizer();
        streetStandardizer = new USStreetStandardizer();
        unitNameStandardizer = new USUnitNameStandardizer();
        postalStandardizer = new CNPostalCodeStandandizer();// use CN standardizer
        doorStandardizer = new KnowledgeBasedDoorNumberStandardizer();

    }

    @Override
    public int getMaxWordCount() {
        return 10;
    }

    @Override
    public NormalizeName standardizeCountry(String country) {
        // Any input is paired with Taiwan's ISO3 code, with the raw text kept as the first
        // argument.
        return new NormalizeName(country, ACCountry.TAIWAN.getIso3Name());
    }

    @Override
    public String removeRegionCodeFromQuery(String query) {
        return query;
    }
}
