/*
 * Builds the Monaco standardization cache from the country and the first entry of its language
 * list.
 */
package com.fenvovel.address.common.standardization.MC;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.standardization.RegionStdCache;

public class MCStdCache extends RegionStdCache {

	public MCStdCache() {
		super(ACCountry.MONACO, ACCountry.MONACO.getLanguages().get(0));
	}

}
