/*
 * Reuses the parent's group mapping for an E form: "5E123" yields sub "5", conjunction "E" and
 * body "123".
 */
package com.fenvovel.address.common.standardization.door;

import java.util.regex.Pattern;

public class AlphanumericEDoorNumberStandardizer extends AlphanumericNDoorNumberStandardizer {

	@Override
	protected void initalizePatter() {
		pattern = Pattern.compile("^([0-9]{0,2})(E)([0-9]{3})", Pattern.CASE_INSENSITIVE);
	}

}
