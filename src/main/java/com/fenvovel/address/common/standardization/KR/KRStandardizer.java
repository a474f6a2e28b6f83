/*
 * Sets up South Korea address standardization: the constructor fills the component standardizer
 * fields inherited from RegionStandardizer, and the overrides fix the country name, pass queries
 * through and set a word limit.
 */
package com.fenvovel.address.common.standardization.KR;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.NormalizeName;
import com.fenvovel.address.common.standardization.CN.CNAdminStandardizer;
import com.fenvovel.address.common.standardization.CN.CNPostalCodeStandandizer;
import com.fenvovel.address.common.standardization.CN.CNStreetStandardizer;
import com.fenvovel.address.common.standardization.RegionStandardizer;
import com.fenvovel.address.common.standardization.US.USStateStandardizer;
import com.fenvovel.address.common.standardization.US.USUnitNameStandardizer;
import com.fenvovel.address.common.standardization.door.KnowledgeBasedDoorNumberStandardizer;

public class KRStandardizer extends RegionStandardizer {
    /**
     * Mixes the US state and unit-name standardizers with the CN admin, street and postal-code
     * ones, plus the knowledge-based door-number standardizer.
     */
    public KRStandardizer() {
        stateStandardizer = new USStateStandardizer();
        adminStandardizer = new CNAdminStandardizer();
        streetStandardizer = new CNStreetStandardizer();
        unitNameStandardizer = new USUnitNameStandardizer();
        postalStandardizer = new CNPostalCodeStandandizer();
        doorStandardizer = new KnowledgeBasedDoorNumberStandardizer();
    }

    @Override
    public NormalizeName standardizeCountry(String country) {
        // The input is not examined: any text is paired with South Korea's ISO3 name from
        // ACCountry.
        return new NormalizeName(country, ACCountry.SOUTH_KOREA.getIso3Name());
    }

    @Override
    public String removeRegionCodeFromQuery(String q) {
        // No region code is stripped; the query, null included, is returned as given.
        return q;
    }

    @Override
    public int getMaxWordCount() {
        // Fixed limit of 10, reported through the RegionStandardizer override.
        return 10;
    }
}
