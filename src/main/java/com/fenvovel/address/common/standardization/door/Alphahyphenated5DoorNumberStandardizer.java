/*
 * Reads door numbers of two or three letters, a hyphen and up to three digits, ignoring case:
 * "AB-12" gives prefix "AB" and body "12", with the other parts empty.
 */
package com.fenvovel.address.common.standardization.door;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Alphahyphenated5DoorNumberStandardizer extends PatternBasedDoorNumberStandardizer {

	@Override
	protected void initalizePatter() {
		pattern = Pattern.compile("^([A-Z]{2,3})(-)([0-9]{1,3})", Pattern.CASE_INSENSITIVE);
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
		return matcher.group(3);
	}

	@Override
	protected String getSub(Matcher matcher) {
		return "";
	}

	@Override
	public String replaceBody(String value, String newBody) {
        // Keeps letters and hyphen and appends the new body, so "AB-12" with "34" gives "AB-34"; a
        // value that does not fully match becomes just the new body.
        Matcher matcher = pattern.matcher(value);
        if(matcher.matches()) {
            return matcher.replaceFirst("$1$2" + newBody);
        } else {
            return newBody;
        }
	}

}
