package com.fenvovel.address.common.standardization.BE;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.standardization.RegionStdCache;

public class BEStdCache extends RegionStdCache {
	public BEStdCache() {
		// Uses only the first of Belgium's languages.
		super(ACCountry.BELGIUM, ACCountry.BELGIUM.getLanguages().get(0));
	}
}
