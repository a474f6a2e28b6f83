/*
 * Builds the France region standardizer from a French street component, the French postal code
 * component, a knowledge-based door number component and US state, admin and unit name components.
 * It stores them in the fields inherited from RegionStandardizer. Country text always maps to
 * France, queries pass through untouched, and the word cap is ten.
 */
package com.fenvovel.address.common.standardization.FR;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.NormalizeName;
import com.fenvovel.address.common.standardization.RegionStandardizer;
import com.fenvovel.address.common.standardization.US.USAdminStandardizer;
import com.fenvovel.address.common.standardization.US.USStateStandardizer;
import com.fenvovel.address.common.standardization.US.USUnitNameStandardizer;
import com.fenvovel.address.common.standardization.door.KnowledgeBasedDoorNumberStandardizer;

public class FRStandardizer extends RegionStandardizer {
    
    public FRStandardizer() {
        super();
        stateStandardizer = new USStateStandardizer();
        adminStandardizer = new USAdminStandardizer();
        streetStandardizer = new FRStreetStandardizer();
        unitNameStandardizer = new USUnitNameStandardizer();
        postalStandardizer = new FRPostalCodeStandandizer();
        doorStandardizer = new KnowledgeBasedDoorNumberStandardizer();
    }
    
    @Override
    public NormalizeName standardizeCountry(String country) {
        // The caller's text is kept as the original, and the normalized value is France's ISO3
        // name whatever was passed.
        return new NormalizeName(country, ACCountry.FRANCE.getIso3Name());
    }

    @Override
    public String removeRegionCodeFromQuery(String query) {
        // No region code is stripped; the query comes back unchanged.
        return query;
    }

    @Override
    public int getMaxWordCount() {
        return 10;
    }
}
