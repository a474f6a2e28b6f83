/*
 * Builds the standardization cache for Ireland by giving RegionStdCache the Ireland country value
 * and the first language it lists.
 */
package com.fenvovel.address.common.standardization.IE;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.standardization.RegionStdCache;

public class IEStdCache extends RegionStdCache {

  public IEStdCache(){
    super(ACCountry.IRELAND,ACCountry.IRELAND.getLanguages().get(0));
  }
}
