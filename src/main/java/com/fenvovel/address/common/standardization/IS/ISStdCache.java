/*
 * Builds the standardization cache for Iceland by passing RegionStdCache the Iceland country value
 * and its first listed language.
 */
package com.fenvovel.address.common.standardization.IS;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.standardization.RegionStdCache;

public class ISStdCache extends RegionStdCache {

  public ISStdCache() {
    super(ACCountry.ICELAND,ACCountry.ICELAND.getLanguages().get(0));
  }
}
