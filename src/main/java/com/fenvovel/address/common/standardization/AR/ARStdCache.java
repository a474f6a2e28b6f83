package com.fenvovel.address.common.standardization.AR;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.standardization.RegionStdCache;

public class ARStdCache extends RegionStdCache {
	public ARStdCache() {
		// Uses only the first of Argentina's languages.
		super(ACCountry.ARGENTINA, ACCountry.ARGENTINA.getLanguages().get(0));
	}
}
