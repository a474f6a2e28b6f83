/*
 * Configures Turkish address standardization by filling the inherited component slots. The state,
 * admin, street, unit-name and postal-code slots get the US standardizers, and the door-number
 * slot gets the knowledge-based one. Country text always maps to Turkey's ISO3 name, queries pass
 * through unchanged, and the word limit is fixed at 10.
 */
package com.fenvovel.address.common.standardization.TR;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.NormalizeName;
import com.fenvovel.address.common.standardization.RegionStandardizer;
import com.fenvovel.address.common.standardization.US.USAdminStandardizer;
import com.fenvovel.address.common.standardization.US.USPostalCodeStandandizer;
import com.fenvovel.address.common.standardization.US.USStateStandardizer;
import com.fenvovel.address.common.standardization.US.USStreetStandardizer;
import com.fenvovel.address.common.standardization.US.USUnitNameStandardizer;
import com.fenvovel.address.common.standardization.door.KnowledgeBasedDoorNumberStandardizer;

/**
 * Turkey standardizer, built from the US component standardizers.
 */
public class TRStandardizer extends RegionStandardizer {
    /**
     * All six inherited component fields are assigned only here, so none of them is left unset
     * once the object is built.
     */
    public TRStandardizer() {
        stateStandardizer = new USStateStandardizer();
        adminStandardizer = new USAdminStandardizer();
        streetStandardizer = new USStreetStandardizer();
        unitNameStandardizer = new USUnitNameStandardizer();
        postalStandardizer = new USPostalCodeStandandizer();
        doorStandardizer = new KnowledgeBasedDoorNumberStandardizer();
    }

    @Override
    public int getMaxWordCount() {
        return 10;
    }

    @Override
    public NormalizeName standardizeCountry(String country) {
        // Whatever the input says, the result carries Turkey's ISO3 code, with the raw text kept
        // as the first argument.
        return new NormalizeName(country, ACCountry.TURKEY.getIso3Name());
    }

    @Override
    public String removeRegionCodeFromQuery(String query) {
        // Identity: no region code is stripped.
        return query;
    }
}
