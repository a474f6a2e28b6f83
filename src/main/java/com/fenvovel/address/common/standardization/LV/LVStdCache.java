/*
 * Builds the Latvia standardization cache from the country and the first entry of its language
 * list.
 */
package com.fenvovel.address.common.standardization.LV;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.standardization.RegionStdCache;

public class LVStdCache extends RegionStdCache {

	public LVStdCache() {
		super(ACCountry.LATVIA, ACCountry.LATVIA.getLanguages().get(0));
	}
}
