/*
 * Builds Finland's region cache with the first language ACCountry.FINLAND lists, so that list must
 * not be empty.
 */
package com.fenvovel.address.common.standardization.FI;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.standardization.RegionStdCache;

public class FIStdCache extends RegionStdCache {

	public FIStdCache() {
		super(ACCountry.FINLAND, ACCountry.FINLAND.getLanguages().get(0));
	}

}
