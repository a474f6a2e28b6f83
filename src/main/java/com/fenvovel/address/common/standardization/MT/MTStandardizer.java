/*
 * Sets up address standardization for ACCountry.MALTA. It uses the US state, admin, street and
 * unit name standardizers, the three-letter postal code standardizer from this package, and
 * KnowledgeBasedDoorNumberStandardizer. Country text always maps to Malta's ISO3 name.
 */
package com.fenvovel.address.common.standardization.MT;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.NormalizeName;
import com.fenvovel.address.common.standardization.RegionStandardizer;
import com.fenvovel.address.common.standardization.US.USAdminStandardizer;
import com.fenvovel.address.common.standardization.US.USStateStandardizer;
import com.fenvovel.address.common.standardization.US.USStreetStandardizer;
import com.fenvovel.address.common.standardization.US.USUnitNameStandardizer;
import com.fenvovel.address.common.standardization.door.KnowledgeBasedDoorNumberStandardizer;

public class MTStandardizer extends RegionStandardizer{

	public MTStandardizer(){
		super();
		stateStandardizer = new USStateStandardizer();
		adminStandardizer = new USAdminStandardizer();
		streetStandardizer = new USStreetStandardizer();
		unitNameStandardizer = new USUnitNameStandardizer();
		// This is the only component here that differs from the US set; its pattern stays null
		// until its own initialize runs.
		postalStandardizer = new MTPostalCodeStandandizer();
		doorStandardizer = new KnowledgeBasedDoorNumberStandardizer();
		
	}
	
	@Override
	public NormalizeName standardizeCountry(String country){
		
		return new NormalizeName(country, ACCountry.MALTA.getIso3Name());	
	}
    
    /**
     * Returns the query unchanged, null included.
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
