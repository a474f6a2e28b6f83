package com.fenvovel.address.common.standardization.CU;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.standardization.RegionStdCache;

public class CUStdCache extends RegionStdCache
{
   public CUStdCache()
   {
      // Uses the first listed language of ACCountry.CUN; an empty list would throw here.
      super(ACCountry.CUN,
         ACCountry.CUN.getLanguages().get(0));
   }
}
