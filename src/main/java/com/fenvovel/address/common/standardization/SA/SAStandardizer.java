/*
 * Sets up Saudi Arabia address standardization. It fills the parent's component slots with US
 * standardizers for state, admin area, street, unit name and postal code, plus a knowledge-based
 * door number standardizer. It also fixes how the country is named, how queries are handled and
 * the word limit.
 */
package com.fenvovel.address.common.standardization.SA;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.NormalizeName;
import com.fenvovel.address.common.standardization.RegionStandardizer;
import com.fenvovel.address.common.standardization.US.USAdminStandardizer;
import com.fenvovel.address.common.standardization.US.USPostalCodeStandandizer;
import com.fenvovel.address.common.standardization.US.USStateStandardizer;
import com.fenvovel.address.common.standardization.US.USStreetStandardizer;
import com.fenvovel.address.common.standardization.US.USUnitNameStandardizer;
import com.fenvovel.address.common.standardization.door.KnowledgeBasedDoorNumberStandardizer;

public class SAStandardizer extends RegionStandardizer {
    /**
     * All six assigned fields are inherited from the parent, and each is set after super()
     * returns.
     */
    public SAStandardizer(){
        super();
        stateStandardizer = new USStateStandardizer();
        adminStandardizer = new USAdminStandardizer();
        streetStandardizer = new USStreetStandardizer();
        unitNameStandardizer = new USUnitNameStandardizer();
        postalStandardizer = new USPostalCodeStandandizer();
        doorStandardizer = new KnowledgeBasedDoorNumberStandardizer();
    }
    @Override
    public NormalizeName standardizeCountry(String countryName){
        return new NormalizeName(countryName,
                ACCountry.SAUDI_ARABIA.getIso3Name());
    }
    @Override
    public String removeRegionCodeFromQuery(String query) {
        return query;
    }

    @Override
    public int getMaxWordCount() {
        return 10;
    }
}
