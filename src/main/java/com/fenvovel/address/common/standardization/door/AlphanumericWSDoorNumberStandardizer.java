/*
 * Reuses the parent's mapping for W then S forms: "W12S3405" yields prefix "W", sub "12",
 * conjunction "S", body "3405".
 */
package com.fenvovel.address.common.standardization.door;

import java.util.regex.Pattern;

public class AlphanumericWSDoorNumberStandardizer extends AlphanumericNWDoorNumberStandardizer {

	@Override
	protected void initalizePatter() {
		pattern = Pattern.compile("^(W)([0-9]{1,3})(S)([0-9]{1,3})([0-9]{2})", Pattern.CASE_INSENSITIVE);
	}

}
