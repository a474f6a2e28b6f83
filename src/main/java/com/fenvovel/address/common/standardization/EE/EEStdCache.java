/*
 * Builds Estonia's region cache with the first language ACCountry.ESTONIA lists, so that list must
 * not be empty.
 */
package com.fenvovel.address.common.standardization.EE;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.standardization.RegionStdCache;

public class EEStdCache extends RegionStdCache {

	public EEStdCache() {
		super(ACCountry.ESTONIA, ACCountry.ESTONIA.getLanguages().get(0));
	}

}
