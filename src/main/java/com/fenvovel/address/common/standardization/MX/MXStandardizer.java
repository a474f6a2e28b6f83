/*
 * Sets up address standardization for ACCountry.MEXICO using only the US component standardizers
 * plus KnowledgeBasedDoorNumberStandardizer, and pins country text to Mexico's ISO3 name.
 */
package com.fenvovel.address.common.standardization.MX;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.NormalizeName;
import com.fenvovel.address.common.standardization.RegionStandardizer;
import com.fenvovel.address.common.standardization.US.USAdminStandardizer;
import com.fenvovel.address.common.standardization.US.USPostalCodeStandandizer;
import com.fenvovel.address.common.standardization.US.USStateStandardizer;
import com.fenvovel.address.common.standardization.US.USStreetStandardizer;
import com.fenvovel.address.common.standardization.US.USUnitNameStandardizer;
import com.fenvovel.address.common.standardization.door.KnowledgeBasedDoorNumberStandardizer;

import java.util.regex.Pattern;

public class MXStandardizer extends RegionStandardizer{
	
	/**
	 * Matches text that ends in a whitespace or punctuation character followed by mx, mex, mexico
	 * or the accented spelling, and captures the two or more preceding characters as group 1.
	 * Matching is case-sensitive, so "Puebla, Mexico" fails while "Puebla, mexico" captures
	 * "Puebla,".
	 */
	private static final Pattern COUNTRY_PATTERN = Pattern.compile("(.{2,})[\\s\\p{Punct}](mx|mex|mexico|m\u00e9xico)$");
	
	public MXStandardizer()
	{
	    super();
	    stateStandardizer = new USStateStandardizer();
	    adminStandardizer = new USAdminStandardizer();
	    streetStandardizer = new USStreetStandardizer();
	    unitNameStandardizer = new USUnitNameStandardizer();
	    postalStandardizer = new USPostalCodeStandandizer();
	    doorStandardizer = new KnowledgeBasedDoorNumberStandardizer();
	
	}
	
	@Override
	public NormalizeName standardizeCountry(String country){
		
		return new NormalizeName(country, ACCountry.MEXICO.getIso3Name());	
	}
	
	 public String removeRegionCodeFromQuery(String query){
	        return query;
	    }
	 
	@Override
	    public int getMaxWordCount()
	    {
	        // Fixed at 10 here, the same value every standardizer in these files returns.
	        return 10;
	    }
}
