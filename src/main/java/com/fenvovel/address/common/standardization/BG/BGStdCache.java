package com.fenvovel.address.common.standardization.BG;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.standardization.RegionStdCache;

public class BGStdCache extends RegionStdCache {
	public BGStdCache() {
		// Uses only the first of Bulgaria's languages.
		super(ACCountry.BULGARIA, ACCountry.BULGARIA.getLanguages().get(0));
	}
}
