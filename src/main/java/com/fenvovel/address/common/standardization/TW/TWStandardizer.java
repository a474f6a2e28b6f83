/*
 * Configures Taiwan address standardization. Admin and street use the Taiwan-specific components,
 * postal codes use the CN standardizer, and state and unit names reuse the US components beside
 * the knowledge-based door-number standardizer. Country text always maps to Taiwan's ISO3 name and
 * queries pass through unchanged.
 */
package com.fenvovel.address.common.standardization.TW;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.NormalizeName;
import com.fenvovel.address.common.standardization.CN.CNPostalCodeStandandizer;
import com.fenvovel.address.common.standardization.RegionStandardizer;
import com.fenvovel.address.common.standardization.US.USStateStandardizer;
import com.fenvovel.address.common.standardization.US.USUnitNameStandardizer;
import com.fenvovel.address.common.standardization.door.KnowledgeBasedDoorNumberStandardizer;

/**
 * more information to see CNStandardizer.
 */
public class TWStandardizer extends RegionStandardizer {
    public TWStandardizer() {
        stateStandardizer = new USStateStandardizer();
        adminStandardizer = new TWAdminStandardizer();
        streetStandardizer = new TWStreetStandardizer();
        unitNameStandardizer = new USUnitNameStandardizer();
        postalStandardizer = new CNPostalCodeStandandizer();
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
