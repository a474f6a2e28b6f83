/*
 * Builds Spain's region cache with the first language ACCountry.SPAIN lists, so that list must not
 * be empty.
 */
package com.fenvovel.address.common.standardization.ES;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.standardization.RegionStdCache;

public class ESStdCache extends RegionStdCache {

	public ESStdCache() {
		super(ACCountry.SPAIN, ACCountry.SPAIN.getLanguages().get(0));
	}

}
