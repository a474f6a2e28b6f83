package com.fenvovel.address.common.standardization.BA;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.standardization.RegionStdCache;

public class BAStdCache extends RegionStdCache {
	public BAStdCache() {
		// Uses only the first of this country's languages.
		super(ACCountry.BOSNIA_HERZEGOVINA, ACCountry.BOSNIA_HERZEGOVINA.getLanguages().get(0));
	}
}
