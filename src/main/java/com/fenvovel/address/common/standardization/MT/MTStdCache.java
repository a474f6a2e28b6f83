/*
 * Creates the Malta region cache with the first language listed for ACCountry.MALTA; an empty list
 * would make get(0) throw.
 */
package com.fenvovel.address.common.standardization.MT;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.standardization.RegionStdCache;

public class MTStdCache extends RegionStdCache{
	
	public MTStdCache()
	{
		super(ACCountry.MALTA,ACCountry.MALTA.getLanguages().get(0));
	}
}
