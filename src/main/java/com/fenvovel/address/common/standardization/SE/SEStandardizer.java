/*
 * Configures Sweden address standardization. It uses US standardizers for state, admin area,
 * street and unit name, the Swedish postal code standardizer and a knowledge-based door number
 * standardizer. Country naming, query handling and the word limit are fixed.
 */
package com.fenvovel.address.common.standardization.SE;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.NormalizeName;
import com.fenvovel.address.common.standardization.RegionStandardizer;
import com.fenvovel.address.common.standardization.US.USAdminStandardizer;
import com.fenvovel.address.common.standardization.US.USStateStandardizer;
import com.fenvovel.address.common.standardization.US.USStreetStandardizer;
import com.fenvovel.address.common.standardization.US.USUnitNameStandardizer;
import com.fenvovel.address.common.standardization.door.KnowledgeBasedDoorNumberStandardizer;

public class SEStandardizer extends RegionStandardizer {
    /**
     * The inherited component fields are assigned after super() returns. Only the postal slot uses
     * a country-specific class.
     */
    public SEStandardizer(){
        super();
        stateStandardizer = new USStateStandardizer();
        adminStandardizer = new USAdminStandardizer();
        streetStandardizer = new USStreetStandardizer();
        unitNameStandardizer = new USUnitNameStandardizer();
        postalStandardizer = new SEPostalCodeStandandizer();
        doorStandardizer = new KnowledgeBasedDoorNumberStandardizer();
    }
    @Override
    public NormalizeName standardizeCountry(String countryName){
        return new NormalizeName(countryName,
                                 ACCountry.SWEDEN.getIso3Name());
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
