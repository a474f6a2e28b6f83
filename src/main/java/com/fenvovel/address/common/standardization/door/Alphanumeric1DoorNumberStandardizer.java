/*
 * Reads door numbers made of digits, one to three letters, then digits, ignoring case: "12A3"
 * gives sub "12", conjunction "A" and body "3"; prefix and suffix stay empty.
 */
package com.fenvovel.address.common.standardization.door;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Alphanumeric1DoorNumberStandardizer extends PatternBasedDoorNumberStandardizer {

	@Override
	protected void initalizePatter() {
		pattern = Pattern.compile("^([0-9]{1,3})([A-Z]{1,3})([0-9]{1,3})", Pattern.CASE_INSENSITIVE);
	}

	@Override
	protected String getSufix(Matcher matcher) {
		return "";
	}

	@Override
	protected String getConjunction(Matcher matcher) {
		return matcher.group(2);
	}

	@Override
	protected String getPrefix(Matcher matcher) {
		return "";
	}

	@Override
	protected String getBody(Matcher matcher) {
		return matcher.group(3);
	}

	@Override
	protected String getSub(Matcher matcher) {
		return matcher.group(1);
	}

	@Override
	public String replaceBody(String value, String newBody) {
        // Rebuilds from the leading digits and letters plus the new body: "12A3" with "7" gives
        // "12A7"; values that do not fully match return only the new body.
        Matcher matcher = pattern.matcher(value);
        if(matcher.matches()) {
            return matcher.replaceFirst("$1$2" + newBody);
        } else {
            return newBody;
        }
	}

}
