/*
 * Builds the Vatican standardization cache from the country and the first language in its list.
 */
package com.fenvovel.address.common.standardization.VA;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.standardization.RegionStdCache;

 public class VAStdCache extends RegionStdCache {
	  public VAStdCache() {
	    super(ACCountry.VATICAN, ACCountry.VATICAN.getLanguages().get(0));
	  }

}
