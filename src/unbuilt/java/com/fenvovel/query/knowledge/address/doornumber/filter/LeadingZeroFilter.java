/*
 * Flags door numbers that begin with the character "0"; a null input is not flagged.
 */
package com.fenvovel.query.knowledge.address.doornumber.filter;

import org.apache.commons.lang.StringUtils;

public class LeadingZeroFilter implements IFilter {

    @Override
    public boolean hit(String doorNumber) {
        return StringUtils.startsWith(doorNumber, "0");
    }
}
