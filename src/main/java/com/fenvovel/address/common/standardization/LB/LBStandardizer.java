/*
 * Sets up Lebanon address standardization on RegionStandardizer: the constructor fills the
 * inherited component standardizer fields, and the overrides fix the country name, leave queries
 * unchanged and set a word limit.
 */
package com.fenvovel.address.common.standardization.LB;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.NormalizeName;
import com.fenvovel.address.common.standardization.RegionStandardizer;
import com.fenvovel.address.common.standardization.US.USAdminStandardizer;
import com.fenvovel.address.common.standardization.US.USPostalCodeStandandizer;
import com.fenvovel.address.common.standardization.US.USStateStandardizer;
import com.fenvovel.address.common.standardization.US.USStreetStandardizer;
import com.fenvovel.address.common.standardization.US.USUnitNameStandardizer;
import com.fenvovel.address.common.standardization.door.KnowledgeBasedDoorNumberStandardizer;

public class LBStandardizer extends RegionStandardizer {
    /**
     * All components except door numbers come from the US implementations; door numbers use the
     * knowledge-based standardizer.
     */
    public LBStandardizer() {
        stateStandardizer = new USStateStandardizer();
        adminStandardizer = new USAdminStandardizer();
        streetStandardizer = new USStreetStandardizer();
        unitNameStandardizer = new USUnitNameStandardizer();
        postalStandardizer = new USPostalCodeStandandizer();
        doorStandardizer = new KnowledgeBasedDoorNumberStandardizer();
    }

    @Override
    public NormalizeName standardizeCountry(String country) {
        // The given text is kept as is and paired with Lebanon's ISO3 name, whatever it says.
        return new NormalizeName(country, ACCountry.LEBANON.getIso3Name());
    }

    @Override
    public String removeRegionCodeFromQuery(String q) {
        // No region code is removed; q is returned unchanged, null included.
        return q;
    }

    @Override
    public int getMaxWordCount() {
        // Constant limit of 10 words.
        return 10;
    }
}
