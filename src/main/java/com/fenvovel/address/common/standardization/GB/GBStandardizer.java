/*
 * Builds the Great Britain region standardizer from US state, admin, street and unit name
 * components, the British postal code component and a knowledge-based door number component.
 * Country text always maps to Great Britain's ISO3 name, queries pass through unchanged, and the
 * word cap is ten.
 */
package com.fenvovel.address.common.standardization.GB;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.NormalizeName;
import com.fenvovel.address.common.standardization.RegionStandardizer;
import com.fenvovel.address.common.standardization.US.USAdminStandardizer;
import com.fenvovel.address.common.standardization.US.USStateStandardizer;
import com.fenvovel.address.common.standardization.US.USStreetStandardizer;
import com.fenvovel.address.common.standardization.US.USUnitNameStandardizer;
import com.fenvovel.address.common.standardization.door.KnowledgeBasedDoorNumberStandardizer;

public class GBStandardizer extends RegionStandardizer {
    
    public GBStandardizer() {
        super();
        stateStandardizer = new USStateStandardizer();
        adminStandardizer = new USAdminStandardizer();
        streetStandardizer = new USStreetStandardizer();
        unitNameStandardizer = new USUnitNameStandardizer();
        postalStandardizer = new GBPostalCodeStandandizer();
        doorStandardizer = new KnowledgeBasedDoorNumberStandardizer();
    }
    
    @Override
    public NormalizeName standardizeCountry(String country) {
        // The input is kept as the original, and the normalized value is always Great Britain's
        // ISO3 name.
        return new NormalizeName(country, ACCountry.GB.getIso3Name());
    }

    @Override
    public String removeRegionCodeFromQuery(String query) {
        // No region code is removed; the query is returned as given.
        return query;
    }

    @Override
    public int getMaxWordCount() {
        return 10;
    }
}
