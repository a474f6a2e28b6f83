/*
 * Builds the standardization cache for Italy from the Italy country value and the first language
 * in its list.
 */
package com.fenvovel.address.common.standardization.IT;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.standardization.RegionStdCache;

public class ITStdCache extends RegionStdCache {

  public ITStdCache(){
    super(ACCountry.ITALY,ACCountry.ITALY.getLanguages().get(0));
  }
}
