/*
 * Configures address standardization for Albania. Every component, postal codes included, uses the
 * US standardizers, and door numbers use the knowledge-based standardizer. This class only fixes
 * the country name, the word limit and query handling.
 */
package com.fenvovel.address.common.standardization.AL;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.NormalizeName;
import com.fenvovel.address.common.standardization.RegionStandardizer;
import com.fenvovel.address.common.standardization.US.USAdminStandardizer;
import com.fenvovel.address.common.standardization.US.USPostalCodeStandandizer;
import com.fenvovel.address.common.standardization.US.USStateStandardizer;
import com.fenvovel.address.common.standardization.US.USStreetStandardizer;
import com.fenvovel.address.common.standardization.US.USUnitNameStandardizer;
import com.fenvovel.address.common.standardization.door.KnowledgeBasedDoorNumberStandardizer;

public class ALStandardizer extends RegionStandardizer {

    public ALStandardizer(){
        this.stateStandardizer = new USStateStandardizer();
        this.adminStandardizer = new USAdminStandardizer();
        this.streetStandardizer = new USStreetStandardizer();
        this.unitNameStandardizer = new USUnitNameStandardizer();
        // Postal codes follow the US rules, because no Albania-specific postal standardizer is
        // plugged in.
        this.postalStandardizer = new USPostalCodeStandandizer();
        doorStandardizer = new KnowledgeBasedDoorNumberStandardizer();
    }

    @Override
    public NormalizeName standardizeCountry(String str) {
        // Keeps the input text as given and pairs it with Albania's ISO3 name whatever the input
        // is.
        return new NormalizeName(str, ACCountry.ALBANIA.getIso3Name());
    }

    @Override
    public int getMaxWordCount() {
        // Caps queries at ten words for this region.
        return 10;
    }

    @Override
    public String removeRegionCodeFromQuery(String query) {
        // Returns the query unchanged, so no region code is stripped.
        return query;
    }
}
