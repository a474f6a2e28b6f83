/*
 * Reuses the parent's mapping for N then E forms: "N12E3405" yields prefix "N", sub "12",
 * conjunction "E", body "3405".
 */
package com.fenvovel.address.common.standardization.door;

import java.util.regex.Pattern;

public class AlphanumericNEDoorNumberStandardizer extends AlphanumericNWDoorNumberStandardizer {

	@Override
	protected void initalizePatter() {
		pattern = Pattern.compile("^(N)([0-9]{1,3})(E)([0-9]{1,3})([0-9]{2})", Pattern.CASE_INSENSITIVE);
	}

}
