/*
 * Decides whether a term is a door range: two door values joined by a hyphen or a tilde, checked
 * with one anchored regex per country. Every country other than Brazil and Chile uses the default
 * pattern.
 */
package com.fenvovel.query.knowledge.address.doornumber;

import com.fenvovel.address.common.datatype.ACCountry;

import java.util.regex.Pattern;

public class DoorRangeIdentifier {
	private static Pattern USA_DOOR_RANGE_PATTAIN = Pattern.compile("^([1-9]{1}[0-9]{0,5})(-|~)([1-9]{1}[0-9]{0,5})$");
	private static Pattern BRA_DOOR_RANGE_PATTAIN = Pattern.compile("^(([1-9]{1}[0-9]{0,5})|([0-9]{1,3}-[0-9]{1,4})|([0-9]{1,4}[A-Z]{1,4}))(-|~)(([1-9]{1}[0-9]{0,5})|([0-9]{1,3}-[0-9]{1,4})|([0-9]{1,4}[A-Z]{1,4}))$");
	/**
	 * The default rejects "012-40" because each side must start with 1-9. This pattern also
	 * accepts a zero followed by one to five digits on either side, so "05~12" matches.
	 */
	private static Pattern CHL_DOOR_RANGE_PATTAIN = Pattern.compile("^(([1-9]{1}[0-9]{0,5})|(0{1}[0-9]{1,5}))(-|~)(([1-9]{1}[0-9]{0,5})|(0{1}[0-9]{1,5}))$");

	public static boolean isDoorRange(String term, ACCountry country) {
		if (country == ACCountry.BRAZIL) {
			return BRA_DOOR_RANGE_PATTAIN.matcher(term).matches();
		} else if (country == ACCountry.CHILE) {
			return CHL_DOOR_RANGE_PATTAIN.matcher(term).matches();
		} else {
			return USA_DOOR_RANGE_PATTAIN.matcher(term).matches();
		}
	}
}
