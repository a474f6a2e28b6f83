package com.fenvovel.address.common.standardization.AT;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.standardization.RegionStdCache;

public class ATStdCache extends RegionStdCache {
	public ATStdCache() {
		// Uses only the first of Austria's languages.
		super(ACCountry.AUSTRIA, ACCountry.AUSTRIA.getLanguages().get(0));
	}
}
