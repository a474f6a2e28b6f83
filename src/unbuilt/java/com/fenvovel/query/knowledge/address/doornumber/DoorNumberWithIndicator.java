package com.fenvovel.query.knowledge.address.doornumber;

import com.fenvovel.address.common.datatype.ACCountry;

import java.util.regex.Pattern;

/**
 * Patterns for door number/house number preceded by an indicator such as "no" or "num".
 *
 */
public class DoorNumberWithIndicator {

	/**
	 * Case-sensitive. The indicator must start the string or follow a space or punctuation, so
	 * "piano 5" does not match. "no:" is listed before "no" so the colon is captured. E.g. "main
	 * st no. 12a" gives group 2 "no." and group 4 "12".
	 */
	private static Pattern DOORNUMBER_WITH_INDICATOR = Pattern.compile("^(.*[\\p{Space}\\p{P}])?(no:|no\\.|no|num\\.|num)(\\s*)(\\d+)(.*)"); 
	//Romania includes "nr" indicator
	private static Pattern DOORNUMBER_WITH_INDICATOR_ROU = Pattern.compile("^(.*[\\p{Space}\\p{P}])?(no:|no\\.|no|num\\.|num|nr)(\\s*)(\\d+)(.*)");    

	/**
	 * Must match group positions in both patterns.
	 */
	public final static int GROUP_INDICATOR = 2;
	public final static int GROUP_DOOR = 4;
	
	/**
	 * Get doornumber Pattern by no/num indicator (and "nr" for Romania). 
	 * @param country
	 * @param query Input query, currently not used
	 * @return doornumber pattern to be applied.
	 */
	public static java.util.regex.Pattern getDoorNumberWithIndicatorPattern(ACCountry country, String query) {
		//Special handling for Romania    
    	if (country == ACCountry.ROMANIA)
    		return DOORNUMBER_WITH_INDICATOR_ROU;
    	else {
        	// The query argument is ignored; only the country selects the pattern.
        	return DOORNUMBER_WITH_INDICATOR;
    	}
	}
    
}
