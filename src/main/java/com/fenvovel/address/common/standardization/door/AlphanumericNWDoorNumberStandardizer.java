/*
 * Reads door numbers shaped letter, digits, letter, digits, such as "N12W3405", ignoring case:
 * prefix "N", sub "12", conjunction "W" and body "3405". The last two digits are captured
 * separately but rejoined, so the body needs at least three digits.
 */
package com.fenvovel.address.common.standardization.door;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AlphanumericNWDoorNumberStandardizer extends PatternBasedDoorNumberStandardizer {

	@Override
	protected void initalizePatter() {
		pattern = Pattern.compile("^(N)([0-9]{1,3})(W)([0-9]{1,3})([0-9]{2})", Pattern.CASE_INSENSITIVE);
	}

	@Override
	protected String getSufix(Matcher matcher) {
		return "";
	}

	@Override
	protected String getConjunction(Matcher matcher) {
		return matcher.group(3);
	}

	@Override
	protected String getPrefix(Matcher matcher) {
		return matcher.group(1);
	}

	@Override
	protected String getBody(Matcher matcher) {
		return matcher.group(4) + matcher.group(5);
	}

	@Override
	protected String getSub(Matcher matcher) {
		return matcher.group(2);
	}

	@Override
	public String replaceBody(String value, String newBody) {
        // Keeps everything through the second letter: "N12W3405" with "99" gives "N12W99"; an
        // unmatched value yields the new body alone.
        Matcher matcher = pattern.matcher(value);
        if(matcher.matches()) {
            return matcher.replaceFirst("$1$2$3" + newBody);
        } else {
            return newBody;
        }
	}

}
