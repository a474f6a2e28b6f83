/*
 * Reuses the parent's group mapping for an S form: "5S123" yields sub "5", conjunction "S" and
 * body "123".
 */
package com.fenvovel.address.common.standardization.door;

import java.util.regex.Pattern;

public class AlphanumericSDoorNumberStandardizer extends AlphanumericNDoorNumberStandardizer {

	@Override
	protected void initalizePatter() {
		pattern = Pattern.compile("^([0-9]{0,2})(S)([0-9]{3})", Pattern.CASE_INSENSITIVE);
	}

}
