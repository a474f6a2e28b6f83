/*
 * Builds the standardization cache for the Isle of Man from that country value and the first
 * language listed for it.
 */
package com.fenvovel.address.common.standardization.IM;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.standardization.RegionStdCache;

public class IMStdCache extends RegionStdCache {

  public IMStdCache() {
    super(ACCountry.ISLE_OF_MAN, ACCountry.ISLE_OF_MAN.getLanguages().get(0));
  }

}
