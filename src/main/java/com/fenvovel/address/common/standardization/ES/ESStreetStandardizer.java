/*
 * Standardizes Spanish street names by rewriting apostrophe forms and then handing all pattern
 * work to a private USStreetStandardizer. Pattern generation and initialization are forwarded to
 * that instance. The returned street keeps the caller's raw name as its original name, while its
 * other parts come from the cleaned text.
 */
package com.fenvovel.address.common.standardization.ES;

import com.fenvovel.address.common.datatype.address.Street;
import com.fenvovel.address.common.standardization.ComponentStreetStandardizer;
import com.fenvovel.address.common.standardization.US.USStreetStandardizer;
import com.fenvovel.search.knowledge.KnowledgeRepository;

import org.apache.commons.lang.StringUtils;

public class ESStreetStandardizer extends ComponentStreetStandardizer {

	/**
	 * Owned by this object alone; all three public methods forward to it.
	 */
	private USStreetStandardizer usStandardizer = new USStreetStandardizer();

	@Override
	public void generateStreetPatterns(String streetNamesFolder) {
		usStandardizer.generateStreetPatterns(streetNamesFolder);
	}// end method

	@Override
	public synchronized boolean initialize(KnowledgeRepository knowledgeRepository, String streetNamesFolder) {
		// Synchronized together with the init flag, so concurrent callers run the US
		// initialization once; if it fails, init stays false and a later call tries again.
		if(init) {
			return true;
		}
		System.out.println("[ESStreetStandardizer] Start initialize");
		long start = System.currentTimeMillis();
		if(!usStandardizer.initialize(knowledgeRepository, streetNamesFolder)) {
			return false;
		}
		System.out.println("[ESStreetStandardizer] End initialize: " + (System.currentTimeMillis() - start));
		init = true;

		return true;
	}

	@Override
	public Street standardize(String name, boolean alwaysReturnName) {
		String streetName = name;
		// Null or empty names skip the cleanup and reach the US standardizer unchanged.
		if (StringUtils.isNotEmpty(name)) {
			streetName = cleanupESSpeicalChar(streetName);
		}
		Street street = usStandardizer.standardize(streetName, alwaysReturnName);
		if(street == null) {
			return null;
		}
		// Sets the raw input, not the cleaned text, so callers see what they supplied.
		street.setOriginalName(name);
		if(street.isRouteNumber() || street.getBody().indexOf(" ")<0) {
			return street;
		}
		
		return street;
	}// end method



	// Expands a word-initial "d'" to "de " and drops a trailing apostrophe.
	private String cleanupESSpeicalChar(String streetName) {
		char[] oldChars = streetName.toCharArray();
		StringBuffer nnewName = new StringBuffer();
		// The loop stops one short of the end so oldChars[i+1] stays in range. Trace for "d'Or":
		// at i=0 'd' is followed by an apostrophe, so "de " is appended and i skips the
		// apostrophe; 'O' is copied, and the last char 'r' is added after the loop, giving "de
		// Or".
		for(int i=0; i< oldChars.length-1; i++) {
			if(i==0) {
				if('d'==oldChars[i] && '\''== oldChars[i+1]) {
					nnewName.append("de ");
					i++;
				} else {
					nnewName.append(oldChars[i]);
				}
			} else if( (i>0) && (' ' == oldChars[i-1])) {
				if('d'==oldChars[i] && '\''== oldChars[i+1]) {
					nnewName.append("de ");
					i++;
				} else {
					nnewName.append(oldChars[i]);
				}
			} else {
				nnewName.append(oldChars[i]);
			}
		}
		// The length check keeps the index in range for an empty string; a final apostrophe, as in
		// "Sant'", is dropped, giving "Sant".
		if(oldChars.length>0 && oldChars[oldChars.length-1] != '\'') {
			nnewName.append(oldChars[oldChars.length-1]);
		}
		return nnewName.toString();
	}
}
