/*
 * Builds Denmark's region cache with the first language ACCountry.DENMARK lists, so that list must
 * not be empty.
 */
package com.fenvovel.address.common.standardization.DK;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.standardization.RegionStdCache;

public class DKStdCache extends RegionStdCache {

	public DKStdCache() {
		super(ACCountry.DENMARK, ACCountry.DENMARK.getLanguages().get(0));
	}

}
