/*
 * Reads door numbers of one to three letters, optional digits, a slash and digits, ignoring case:
 * "AB12/34" gives prefix "AB", sub "12" and body "34"; in "A/5" the sub is empty.
 */
package com.fenvovel.address.common.standardization.door;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AlphanumericSlashDoorNumberStandardizer extends PatternBasedDoorNumberStandardizer {

	@Override
	protected void initalizePatter() {
		pattern = Pattern.compile("^([A-Z]{1,3})([0-9]{0,3})(/)([0-9]{1,3})", Pattern.CASE_INSENSITIVE);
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
		return matcher.group(4);
	}

	@Override
	protected String getSub(Matcher matcher) {
		return matcher.group(2);
	}

	@Override
	public String replaceBody(String value, String newBody) {
        // Keeps the part through the slash: "AB12/34" with "56" gives "AB12/56"; values that do
        // not fully match return only the new body.
        Matcher matcher = pattern.matcher(value);
        if(matcher.matches()) {
            return matcher.replaceFirst("$1$2$3" + newBody);
        } else {
            return newBody;
        }
	}

}
