/*
 * Configures Chinese address standardization with Chinese admin, street and postal code
 * standardizers, the US state and unit name standardizers, and a knowledge-based door number
 * standardizer.
 */
package com.fenvovel.address.common.standardization.CN;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.NormalizeName;
import com.fenvovel.address.common.standardization.RegionStandardizer;
import com.fenvovel.address.common.standardization.US.USStateStandardizer;
import com.fenvovel.address.common.standardization.US.USUnitNameStandardizer;
import com.fenvovel.address.common.standardization.door.KnowledgeBasedDoorNumberStandardizer;

public class CNStandardizer extends RegionStandardizer {
    
    public CNStandardizer() {
        stateStandardizer = new USStateStandardizer();
        adminStandardizer = new CNAdminStandardizer();
        streetStandardizer = new CNStreetStandardizer();
        unitNameStandardizer = new USUnitNameStandardizer();
        postalStandardizer = new CNPostalCodeStandandizer();
        doorStandardizer = new KnowledgeBasedDoorNumberStandardizer();
    }
    
    @Override
    public NormalizeName standardizeCountry(String queryString) {
        // The input is not parsed: any query is paired with China's ISO3 name.
        return new NormalizeName(queryString, ACCountry.CHINA.getIso3Name());
    }
    
    @Override
    public String removeRegionCodeFromQuery(String queryString) {
        // No region code is stripped, so the query comes back unchanged.
        return queryString;
    }

    @Override
	public int getMaxWordCount() {
		// Fixed word limit of 10, the same as for the Swiss and Chilean standardizers.
		return 10;
	}
}
