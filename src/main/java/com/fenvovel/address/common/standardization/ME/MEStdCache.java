/*
 * Builds the Montenegro standardization cache from the country and the first entry of its language
 * list.
 */
package com.fenvovel.address.common.standardization.ME;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.standardization.RegionStdCache;

public class MEStdCache extends RegionStdCache {

	public MEStdCache() {
		super(ACCountry.MONTENEGRO, ACCountry.MONTENEGRO.getLanguages().get(0));
	}
}
