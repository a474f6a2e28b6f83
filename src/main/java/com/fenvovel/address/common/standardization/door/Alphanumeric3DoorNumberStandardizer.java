/*
 * Reads door numbers of two or three letters followed by up to four digits, ignoring case: "AB123"
 * gives prefix "AB" and body "123", other parts empty.
 */
package com.fenvovel.address.common.standardization.door;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Alphanumeric3DoorNumberStandardizer extends PatternBasedDoorNumberStandardizer {

	@Override
	protected void initalizePatter() {
		pattern = Pattern.compile("^([A-Z]{2,3})([0-9]{1,4})", Pattern.CASE_INSENSITIVE);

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
        // Only the letters are kept: "AB123" with "45" gives "AB45"; a value with more than four
        // digits fails the full match and becomes the new body.
        Matcher matcher = pattern.matcher(value);
        if(matcher.matches()) {
            return matcher.replaceFirst("$1" + newBody);
        } else {
            return newBody;
        }
	}

}
