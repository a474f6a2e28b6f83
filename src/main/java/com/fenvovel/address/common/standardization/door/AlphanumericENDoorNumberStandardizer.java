/*
 * Reuses the parent's mapping for E then N forms: "E12N3405" yields prefix "E", sub "12",
 * conjunction "N", body "3405".
 */
package com.fenvovel.address.common.standardization.door;

import java.util.regex.Pattern;

public class AlphanumericENDoorNumberStandardizer extends AlphanumericNWDoorNumberStandardizer {

	@Override
	protected void initalizePatter() {
		pattern = Pattern.compile("^(E)([0-9]{1,3})(N)([0-9]{1,3})([0-9]{2})", Pattern.CASE_INSENSITIVE);
	}

}
