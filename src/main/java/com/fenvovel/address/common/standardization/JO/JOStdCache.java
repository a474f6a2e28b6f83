/*
 * Builds the standardization cache for Jordan by handing RegionStdCache the Jordan country value
 * and its first listed language.
 */
package com.fenvovel.address.common.standardization.JO;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.standardization.RegionStdCache;

public class JOStdCache extends RegionStdCache {

  public JOStdCache() {
    super(ACCountry.JORDAN, ACCountry.JORDAN.getLanguages().get(0));
  }
}
