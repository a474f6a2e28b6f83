package com.fenvovel.address.common.standardization.CO;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.standardization.RegionStdCache;

public class COStdCache extends RegionStdCache
{
   public COStdCache()
   {
      // Uses the country's first listed language; an empty language list would throw here.
      super(ACCountry.COLOMBIA,
         ACCountry.COLOMBIA.getLanguages().get(0));
   }
}
