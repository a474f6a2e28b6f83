/*
 * Reuses the parent's mapping for S then E forms: "S12E3405" yields prefix "S", sub "12",
 * conjunction "E", body "3405".
 */
package com.fenvovel.address.common.standardization.door;

import java.util.regex.Pattern;

public class AlphanumericSEDoorNumberStandardizer extends AlphanumericNWDoorNumberStandardizer {

	@Override
	protected void initalizePatter() {
		pattern = Pattern.compile("^(S)([0-9]{1,3})(E)([0-9]{1,3})([0-9]{2})", Pattern.CASE_INSENSITIVE);
	}

}
