/*
 * Sets up address standardization for China. The constructor installs one component standardizer
 * per address part: the US ones for state, admin, street and unit names, a China postal code
 * standardizer, and a knowledge-based door number standardizer. The overrides fix the country
 * result, leave queries unchanged and report a word limit of 10.
 */
package com.fenvovel.address.common.standardization.CN.ENG;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.NormalizeName;
import com.fenvovel.address.common.standardization.CN.CNPostalCodeStandandizer;
import com.fenvovel.address.common.standardization.RegionStandardizer;
import com.fenvovel.address.common.standardization.US.USAdminStandardizer;
import com.fenvovel.address.common.standardization.US.USStateStandardizer;
import com.fenvovel.address.common.standardization.US.USStreetStandardizer;
import com.fenvovel.address.common.standardization.US.USUnitNameStandardizer;
import com.fenvovel.address.common.standardization.door.KnowledgeBasedDoorNumberStandardizer;

public class CNStandardizer extends RegionStandardizer
{
   public CNStandardizer()
   {
      super();
      // These assignments run after super(), so they are what the inherited fields hold once
      // construction ends.
      stateStandardizer = new USStateStandardizer();
      adminStandardizer = new USAdminStandardizer();
      streetStandardizer = new USStreetStandardizer();
      unitNameStandardizer = new USUnitNameStandardizer();
      postalStandardizer = new CNPostalCodeStandandizer();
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
      // The argument is never inspected, so any spelling, e.g. "PRC" or "China", is passed along
      // with China's ISO3 name.
      return new NormalizeName(country, ACCountry.CHINA.getIso3Name());
   }

   /*
    * (non-Javadoc)
    * 
    * @see
    * com.fenvovel.address.common.standardization.RegionStandardizer#removeRegionCodeFromQuery(java.lang.String)
    */
   @Override
   public String removeRegionCodeFromQuery(String query)
   {
      // No region code is stripped, and the query comes back exactly as given.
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
