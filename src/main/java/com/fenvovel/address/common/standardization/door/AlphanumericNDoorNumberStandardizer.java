/*
 * Reads door numbers of up to two digits, the letter N and exactly three digits, ignoring case:
 * "12N345" gives sub "12", conjunction "N" and body "345"; the leading digits may be absent, as in
 * "N345".
 */
package com.fenvovel.address.common.standardization.door;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AlphanumericNDoorNumberStandardizer extends PatternBasedDoorNumberStandardizer {

	@Override
	protected void initalizePatter() {
		pattern = Pattern.compile("^([0-9]{0,2})(N)([0-9]{3})", Pattern.CASE_INSENSITIVE);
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
        // Keeps the digits and letter before the body: "12N345" with "678" gives "12N678"; an
        // unmatched value returns only the new body.
        Matcher matcher = pattern.matcher(value);
        if(matcher.matches()) {
            return matcher.replaceFirst("$1$2" + newBody);
        } else {
            return newBody;
        }
	}

}
