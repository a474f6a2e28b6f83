package com.fenvovel.address.common.standardization.CZ;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.standardization.RegionStdCache;

public class CZStdCache extends RegionStdCache
{
   public CZStdCache()
   {
      // Uses the country's first listed language; an empty language list would throw here.
      super(ACCountry.CZECH_REPUBLIC,
         ACCountry.CZECH_REPUBLIC.getLanguages().get(0));
   }
}
