/*
 * Sets up address standardization for the Czech Republic. The constructor fills the inherited
 * fields with the US standardizers for state, admin, street and unit names, the Czech postal code
 * standardizer, and a knowledge-based door number standardizer. The overrides return the Czech
 * ISO3 name, pass queries through unchanged and give a word limit of 10.
 */
package com.fenvovel.address.common.standardization.CZ;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.NormalizeName;
import com.fenvovel.address.common.standardization.RegionStandardizer;
import com.fenvovel.address.common.standardization.US.USAdminStandardizer;
import com.fenvovel.address.common.standardization.US.USStateStandardizer;
import com.fenvovel.address.common.standardization.US.USStreetStandardizer;
import com.fenvovel.address.common.standardization.US.USUnitNameStandardizer;
import com.fenvovel.address.common.standardization.door.KnowledgeBasedDoorNumberStandardizer;

public class CZStandardizer extends RegionStandardizer
{
   public CZStandardizer()
   {
      super();
      // These assignments follow super(), so they are the final contents of the inherited fields.
      stateStandardizer = new USStateStandardizer();
      adminStandardizer = new USAdminStandardizer();
      streetStandardizer = new USStreetStandardizer();
      unitNameStandardizer = new USUnitNameStandardizer();
      // CZPostalCodeStandandizer compiles its pattern only inside initialize, so it must be
      // initialized before its standardize is called.
      postalStandardizer = new CZPostalCodeStandandizer();
      doorStandardizer = new KnowledgeBasedDoorNumberStandardizer();
   }

   /*
    * (non-Javadoc)
    * 
    * @see com.fenvovel.address.common.standardization.RegionStandardizer#standardizeCountry(java.lang.String)
    */
   @Override
   public NormalizeName standardizeCountry(String country)
   {
      // The input is not examined; every call returns the same ISO3 name alongside the given text.
      return new NormalizeName(country, ACCountry.CZECH_REPUBLIC.getIso3Name());
   }

   /*
    * (non-Javadoc)
    * 
    * @see com.fenvovel.address.common.standardization.RegionStandardizer#removeRegionCodeFromQuery(java.lang.String)
    */
   @Override
   public String removeRegionCodeFromQuery(String query)
   {
      // The query is returned as given.
      return query;
   }

   /*
    * (non-Javadoc)
    * 
    * @see com.fenvovel.address.common.standardization.RegionStandardizer#getMaxWordCount()
    */
   @Override
   public int getMaxWordCount()
   {
      return 10;
   }
}
