/*
 * Hits door numbers starting with "0"; StringUtils.startsWith returns false for null.
 */
package com.fenvovel.query.knowledge.address.doornumber.filter;

import org.apache.commons.lang.StringUtils;

public class LeadingZeroFilter implements IFilter {
	@Override
	public boolean hit(String doorNumber) {
		return StringUtils.startsWith(doorNumber, "0");
	}
}
