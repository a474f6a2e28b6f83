/*
 * Sets up address standardization for Latvia. US standardizers handle state, admin, street and
 * unit names, a Latvian standardizer handles postal codes, and a knowledge-based one handles door
 * numbers.
 */
package com.fenvovel.address.common.standardization.LV;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.NormalizeName;
import com.fenvovel.address.common.standardization.RegionStandardizer;
import com.fenvovel.address.common.standardization.US.USAdminStandardizer;
import com.fenvovel.address.common.standardization.US.USStateStandardizer;
import com.fenvovel.address.common.standardization.US.USStreetStandardizer;
import com.fenvovel.address.common.standardization.US.USUnitNameStandardizer;
import com.fenvovel.address.common.standardization.door.KnowledgeBasedDoorNumberStandardizer;

public class LVStandardizer extends RegionStandardizer {

    public LVStandardizer() {
        super();
        this.stateStandardizer = new USStateStandardizer();
        this.adminStandardizer = new USAdminStandardizer();
        this.streetStandardizer = new USStreetStandardizer();
        this.unitNameStandardizer = new USUnitNameStandardizer();
        // Postal codes go through the Latvian pattern, which accepts an optional LV prefix,
        // instead of the US postal-code standardizer.
        this.postalStandardizer = new LVPostalCodeStandandizer();
        this.doorStandardizer = new KnowledgeBasedDoorNumberStandardizer();
    }

    @Override
    public NormalizeName standardizeCountry(String original) {
        // Any input, including null, maps to Latvia's ISO3 name, and the original text is kept.
        return new NormalizeName(original, ACCountry.LATVIA.getIso3Name());
    }

    @Override
    public String removeRegionCodeFromQuery(String str) {
        // Queries are returned unchanged, because no region code is removed for this country.
        return str;
    }

    @Override
    public int getMaxWordCount() {
        return 10;
    }

}
