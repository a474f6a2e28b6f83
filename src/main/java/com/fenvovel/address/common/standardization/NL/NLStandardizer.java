/*
 * Sets up address standardization for ACCountry.NETHERLANDS. It uses the US state, admin, street
 * and unit name standardizers, the digits-plus-letters postal standardizer from this package and
 * KnowledgeBasedDoorNumberStandardizer. Country text maps to the Netherlands ISO3 name.
 */
package com.fenvovel.address.common.standardization.NL;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.NormalizeName;
import com.fenvovel.address.common.standardization.RegionStandardizer;
import com.fenvovel.address.common.standardization.US.USAdminStandardizer;
import com.fenvovel.address.common.standardization.US.USStateStandardizer;
import com.fenvovel.address.common.standardization.US.USStreetStandardizer;
import com.fenvovel.address.common.standardization.US.USUnitNameStandardizer;
import com.fenvovel.address.common.standardization.door.KnowledgeBasedDoorNumberStandardizer;

public class NLStandardizer extends RegionStandardizer{
	
	public NLStandardizer(){
		super();
		stateStandardizer = new USStateStandardizer();
		adminStandardizer = new USAdminStandardizer();
		streetStandardizer = new USStreetStandardizer();
		unitNameStandardizer = new USUnitNameStandardizer();
		// This replaces the US postal standardizer; its patterns remain null until its own
		// initialize runs.
		postalStandardizer = new NLPostalCodeStandandizer();
		doorStandardizer = new KnowledgeBasedDoorNumberStandardizer();
	}
	
	@Override
	public NormalizeName standardizeCountry(String country){
		
		return new NormalizeName(country, ACCountry.NETHERLANDS.getIso3Name());	
	}
    
    
    /**
     * Passes the query back untouched, so no region code is stripped.
     */
    public String removeRegionCodeFromQuery(String query){
        return query;
    }
	
	@Override
    public int getMaxWordCount()
    {
        return 10;
    }
}
