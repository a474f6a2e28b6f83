/*
 * Sets up address standardization for ACCountry.BAHRAIN by filling the component standardizer
 * fields inherited from RegionStandardizer. The state, admin, street, unit-name and postal-code
 * slots get the US implementations, and the door slot gets the knowledge-based door-number
 * standardizer. The country always normalizes to the BAHRAIN ISO3 name, and queries pass through
 * with no region code removed.
 */
package com.fenvovel.address.common.standardization.BH;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.NormalizeName;
import com.fenvovel.address.common.standardization.RegionStandardizer;
import com.fenvovel.address.common.standardization.US.USAdminStandardizer;
import com.fenvovel.address.common.standardization.US.USPostalCodeStandandizer;
import com.fenvovel.address.common.standardization.US.USStateStandardizer;
import com.fenvovel.address.common.standardization.US.USStreetStandardizer;
import com.fenvovel.address.common.standardization.US.USUnitNameStandardizer;
import com.fenvovel.address.common.standardization.door.KnowledgeBasedDoorNumberStandardizer;

public class BHStandardizer extends RegionStandardizer {
    public BHStandardizer()
    {
        this.stateStandardizer = new USStateStandardizer();
        this.adminStandardizer = new USAdminStandardizer();
        this.streetStandardizer = new USStreetStandardizer();
        this.unitNameStandardizer = new USUnitNameStandardizer();
        this.postalStandardizer = new USPostalCodeStandandizer();
        this.doorStandardizer = new KnowledgeBasedDoorNumberStandardizer();
    }
    @Override
    public NormalizeName standardizeCountry(String origCountry) {
        // origCountry is kept only as the original text; the normalized value never depends on it.
        return new NormalizeName(origCountry, ACCountry.BAHRAIN.getIso3Name());
    }
    @Override
    public String removeRegionCodeFromQuery(String origQuery) {
        // Nothing is stripped, so the query comes back exactly as given, null included.
        return origQuery;
    }
    public int getMaxWordCount() {
        // Fixed cap of 10 words.
        return 10;
    }
}
