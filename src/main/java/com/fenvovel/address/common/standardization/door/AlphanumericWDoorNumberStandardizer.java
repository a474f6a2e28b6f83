/*
 * Reuses the parent's group mapping for a W form: "5W123" yields sub "5", conjunction "W" and body
 * "123".
 */
package com.fenvovel.address.common.standardization.door;

import java.util.regex.Pattern;

public class AlphanumericWDoorNumberStandardizer extends AlphanumericNDoorNumberStandardizer {

	@Override
	protected void initalizePatter() {
		pattern = Pattern.compile("^([0-9]{0,2})(W)([0-9]{3})", Pattern.CASE_INSENSITIVE);
	}

}
