/*
 * Builds the Luxembourg standardization cache from the country and the first entry of its language
 * list.
 */
package com.fenvovel.address.common.standardization.LU;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.standardization.RegionStdCache;

public class LUStdCache extends RegionStdCache {

	public LUStdCache() {
		super(ACCountry.LUXEMBOURG, ACCountry.LUXEMBOURG.getLanguages().get(0));
	}
}
