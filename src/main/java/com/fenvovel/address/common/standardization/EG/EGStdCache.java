/*
 * Builds Egypt's region cache with the first language ACCountry.EGYPT lists, so that list must not
 * be empty.
 */
package com.fenvovel.address.common.standardization.EG;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.standardization.RegionStdCache;

public class EGStdCache extends RegionStdCache {

	public EGStdCache() {
		super(ACCountry.EGYPT, ACCountry.EGYPT.getLanguages().get(0));
	}

}
