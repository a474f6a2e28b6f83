/*
 * Reads door numbers of one letter followed by one to five digits, ignoring case: "B1234" gives
 * prefix "B" and body "1234", and the other parts are empty.
 */
package com.fenvovel.address.common.standardization.door;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BlockDoorNumberStandardizer extends PatternBasedDoorNumberStandardizer {

	@Override
	protected void initalizePatter() {
		pattern = Pattern.compile("^([A-Z]{1})([0-9]{1,5})", Pattern.CASE_INSENSITIVE);
	}

	@Override
	protected String getSufix(Matcher matcher) {
		return "";
	}

	@Override
	protected String getConjunction(Matcher matcher) {
		return "";
	}

	@Override
	protected String getPrefix(Matcher matcher) {
		return matcher.group(1);
	}

	@Override
	protected String getBody(Matcher matcher) {
		return matcher.group(2);
	}

	@Override
	protected String getSub(Matcher matcher) {
		return "";
	}

	@Override
	public String replaceBody(String value, String newBody) {
        // Keeps the letter: "B1234" with "56" gives "B56"; anything else, such as two leading
        // letters, becomes just the new body.
        Matcher matcher = pattern.matcher(value);
        if(matcher.matches()) {
            return matcher.replaceFirst("$1" + newBody);
        } else {
            return newBody;
        }
	}

}
