/*
 * Reads door numbers shaped digits/letters/digits, each number starting with 1 to 9 and at most
 * five digits long: "12/B/345" gives sub "12", conjunction "B" and body "345".
 */
package com.fenvovel.address.common.standardization.door;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AlphanumericDoubleSlashDoorNumberStandardizer extends PatternBasedDoorNumberStandardizer {

	@Override
	protected void initalizePatter() {
		pattern = Pattern.compile("^([1-9]{1}[0-9]{0,4})(/)([a-zA-Z]{1,3})(/)([1-9]{1}[0-9]{0,4})", Pattern.CASE_INSENSITIVE);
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
		return "";
	}

	@Override
	protected String getBody(Matcher matcher) {
		return matcher.group(5);
	}

	@Override
	protected String getSub(Matcher matcher) {
		return matcher.group(1);
	}

	@Override
	public String replaceBody(String value, String newBody) {
        // Everything up to the second slash is kept: "12/B/345" with "6" gives "12/B/6"; otherwise
        // the new body is returned alone.
        Matcher matcher = pattern.matcher(value);
        if(matcher.matches()) {
            return matcher.replaceFirst("$1$2$3$4" + newBody);
        } else {
            return newBody;
        }
	}

}
