/*
 * Configures address standardization for Andorra. It reuses the US state, admin, street and
 * unit-name standardizers together with the knowledge-based door number standardizer. Only postal
 * codes get the Andorra-specific standardizer, which accepts the AD-plus-three-digits form.
 */
package com.fenvovel.address.common.standardization.AD;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.NormalizeName;
import com.fenvovel.address.common.standardization.RegionStandardizer;
import com.fenvovel.address.common.standardization.US.USAdminStandardizer;
import com.fenvovel.address.common.standardization.US.USStateStandardizer;
import com.fenvovel.address.common.standardization.US.USStreetStandardizer;
import com.fenvovel.address.common.standardization.US.USUnitNameStandardizer;
import com.fenvovel.address.common.standardization.door.KnowledgeBasedDoorNumberStandardizer;

public class ADStandardizer extends RegionStandardizer {

    public ADStandardizer(){
        this.stateStandardizer = new USStateStandardizer();
        this.adminStandardizer = new USAdminStandardizer();
        this.streetStandardizer = new USStreetStandardizer();
        this.unitNameStandardizer = new USUnitNameStandardizer();
        this.postalStandardizer = new ADPostalCodeStandandizer();
        doorStandardizer = new KnowledgeBasedDoorNumberStandardizer();
    }

    /**
     * Keeps the input text as given and pairs it with Andorra's ISO3 name whatever the input says.
     */
    @Override
    public NormalizeName standardizeCountry(String str) {
        return new NormalizeName(str, ACCountry.ANDORRA.getIso3Name());
    }

    /**
     * Caps queries at ten words for this region.
     */
    @Override
    public int getMaxWordCount() {
        return 10;
    }

    /**
     * Leaves the query unchanged, so no region code is stripped for Andorra.
     */
    @Override
    public String removeRegionCodeFromQuery(String query) {
        return query;
    }
}
