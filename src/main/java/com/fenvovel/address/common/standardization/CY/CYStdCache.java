package com.fenvovel.address.common.standardization.CY;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.standardization.RegionStdCache;

public class CYStdCache extends RegionStdCache
{
   public CYStdCache()
   {
      // Uses the country's first listed language; an empty language list would throw here.
      super(ACCountry.CYPRUS,
         ACCountry.CYPRUS.getLanguages().get(0));
   }
}
