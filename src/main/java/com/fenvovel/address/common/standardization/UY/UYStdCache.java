/*
 * Builds the Uruguay standardization cache from the country and the first language in its list.
 */
package com.fenvovel.address.common.standardization.UY;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.standardization.RegionStdCache;

 public class UYStdCache extends RegionStdCache {
	  public UYStdCache() {
	    super(ACCountry.URUGUAY, ACCountry.URUGUAY.getLanguages().get(0));
	  }

}
