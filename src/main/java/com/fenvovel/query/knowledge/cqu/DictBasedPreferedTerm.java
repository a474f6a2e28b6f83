/*
 * Returns a one-element list holding "chemin" for every term, country and location; main prints
 * the result for three sample inputs.
 */
package com.fenvovel.query.knowledge.cqu;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.GeoCode;

import java.util.Arrays;
import java.util.List;

public class DictBasedPreferedTerm
{
    /**
     * Term length bound read by getPreferredStreetTerm; package-visible and not final.
     */
    static int LENGTH = 5;

    public static List<String> getPreferredStreetTerm(String term, ACCountry ctry, GeoCode geo)
    {
	if (term.length() <= LENGTH){
	    
	}
	return Arrays.asList("chemin");
    }
    
    public static void main(String[] args)
    {
	System.out.println(getPreferredStreetTerm("chem", ACCountry.FRANCE, new GeoCode(52,-2)));
	System.out.println(getPreferredStreetTerm("ru", ACCountry.FRANCE, new GeoCode(52,-2)));
	System.out.println(getPreferredStreetTerm("vi", ACCountry.ITALY, new GeoCode(52,-2)));
    }
}
