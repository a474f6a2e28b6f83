/*
 * Binds the region cache to Germany and German, and overrides the lookup of a street's real body.
 */
package com.fenvovel.address.common.standardization.DE;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.address.Street;
import com.fenvovel.address.common.standardization.RegionStdCache;

public class DEStdCache extends RegionStdCache
{
   public DEStdCache()
   {
      super(ACCountry.GERMANY, ACLanguage.GERMAN);
   }

   /**
    * A null street gives null; otherwise the street's own body is returned as is.
    */
   @Override
   public String getRealStreetBody(Street street)
   {
      if (street == null)
      {
         return null;
      }
      else
      {
         return street.getBody();
      }
   }
}
