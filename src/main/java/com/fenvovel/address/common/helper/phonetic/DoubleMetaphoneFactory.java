/*
 * Picks the phonetic key encoder by country: Germany gets the German variant, any other country
 * the US one, each limited to sixteen characters.
 */
package com.fenvovel.address.common.helper.phonetic;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.helper.phonetic.de.DeDoubleMetaphone;
import com.fenvovel.address.common.helper.phonetic.us.UsDoubleMetaphone;

public class DoubleMetaphoneFactory {

	private static final int MAX_PHONETC_LENGTH = 16;

	public static IDoubleMetaphone doubleMetaphone(ACCountry country) {
		// Calling equals on the constant lets a null country fall through to the US default.
		if (ACCountry.GERMANY.equals(country)) {
			return new DeDoubleMetaphone(MAX_PHONETC_LENGTH);
		}

		return new UsDoubleMetaphone(MAX_PHONETC_LENGTH);
	}
}
