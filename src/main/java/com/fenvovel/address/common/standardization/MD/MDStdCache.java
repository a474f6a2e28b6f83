/*
 * Builds the Moldova standardization cache from the country and the first entry of its language
 * list.
 */
package com.fenvovel.address.common.standardization.MD;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.standardization.RegionStdCache;

public class MDStdCache extends RegionStdCache {

	public MDStdCache() {
		super(ACCountry.MOLDOVA, ACCountry.MOLDOVA.getLanguages().get(0));
	}
}
