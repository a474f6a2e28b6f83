/*
 * Builds the standardization cache for Israel from the Israel country value and the first entry of
 * its language list.
 */
package com.fenvovel.address.common.standardization.IL;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.standardization.RegionStdCache;

public class ILStdCache extends RegionStdCache {

  public ILStdCache() {
    super(ACCountry.ISRAEL, ACCountry.ISRAEL.getLanguages().get(0));
  }
}
