package com.fenvovel.address.common.standardization.AU;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.standardization.RegionStdCache;

public class AUStdCache extends RegionStdCache {
	public AUStdCache() {
		// Uses only the first of Australia's languages.
		super(ACCountry.AUSTRALIA, ACCountry.AUSTRALIA.getLanguages().get(0));
	}
}
