/*
 * Configures Swiss address standardization from the US state, admin, street, unit name and postal
 * code standardizers plus a knowledge-based door number standardizer. The country and region-code
 * steps do no parsing of their own.
 */
package com.fenvovel.address.common.standardization.CH;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.NormalizeName;
import com.fenvovel.address.common.standardization.RegionStandardizer;
import com.fenvovel.address.common.standardization.US.USAdminStandardizer;
import com.fenvovel.address.common.standardization.US.USPostalCodeStandandizer;
import com.fenvovel.address.common.standardization.US.USStateStandardizer;
import com.fenvovel.address.common.standardization.US.USStreetStandardizer;
import com.fenvovel.address.common.standardization.US.USUnitNameStandardizer;
import com.fenvovel.address.common.standardization.door.KnowledgeBasedDoorNumberStandardizer;

public class CHStandardizer extends RegionStandardizer {
    
    public CHStandardizer() {
        stateStandardizer = new USStateStandardizer();
        adminStandardizer = new USAdminStandardizer();
        streetStandardizer = new USStreetStandardizer();
        unitNameStandardizer = new USUnitNameStandardizer();
        postalStandardizer = new USPostalCodeStandandizer();
        doorStandardizer = new KnowledgeBasedDoorNumberStandardizer();
    }
    
    @Override
    public NormalizeName standardizeCountry(String queryString) {
        // The query's content is ignored: any input is paired with Switzerland's ISO3 name.
        return new NormalizeName(queryString, ACCountry.SWITZERLAND.getIso3Name());
    }
    
    @Override
    public String removeRegionCodeFromQuery(String queryString) {
        // No region code is stripped, so the query comes back unchanged.
        return queryString;
    }

    @Override
	public int getMaxWordCount() {
		// Fixed word limit of 10, the same value the Chilean and Chinese standardizers return.
		return 10;
	}
}
