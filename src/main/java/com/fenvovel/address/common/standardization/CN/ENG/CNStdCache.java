/*
 * Binds the shared region cache to China and English through the base constructor, and adds
 * nothing else.
 */
package com.fenvovel.address.common.standardization.CN.ENG;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.standardization.RegionStdCache;

public class CNStdCache extends RegionStdCache
{
   public CNStdCache()
   {
      super(ACCountry.CHINA, ACLanguage.ENGLISH);
   }
}
