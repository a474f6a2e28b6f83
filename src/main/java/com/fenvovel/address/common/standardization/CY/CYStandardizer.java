/*
 * Sets up address standardization for Cyprus. The constructor puts the US standardizers for state,
 * admin, street, unit name and postal code into the inherited fields, plus a knowledge-based door
 * number standardizer. Country standardization always gives Cyprus's ISO3 name, queries pass
 * through unchanged, and the word limit is 10.
 */
package com.fenvovel.address.common.standardization.CY;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.NormalizeName;
import com.fenvovel.address.common.standardization.RegionStandardizer;
import com.fenvovel.address.common.standardization.US.USAdminStandardizer;
import com.fenvovel.address.common.standardization.US.USPostalCodeStandandizer;
import com.fenvovel.address.common.standardization.US.USStateStandardizer;
import com.fenvovel.address.common.standardization.US.USStreetStandardizer;
import com.fenvovel.address.common.standardization.US.USUnitNameStandardizer;
import com.fenvovel.address.common.standardization.door.KnowledgeBasedDoorNumberStandardizer;

public class CYStandardizer extends RegionStandardizer
{
   public CYStandardizer()
   {
      super();
      // Assigned after super(), so these instances are what the inherited fields hold when
      // construction finishes.
      stateStandardizer = new USStateStandardizer();
      adminStandardizer = new USAdminStandardizer();
      streetStandardizer = new USStreetStandardizer();
      unitNameStandardizer = new USUnitNameStandardizer();
      postalStandardizer = new USPostalCodeStandandizer();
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
      // Whatever country text arrives, e.g. "Kibris", it is returned alongside Cyprus's ISO3 name.
      return new NormalizeName(country, ACCountry.CYPRUS.getIso3Name());
   }

   /*
    * (non-Javadoc)
    * 
    * @see com.fenvovel.address.common.standardization.RegionStandardizer#removeRegionCodeFromQuery(java.lang.String)
    */
   @Override
   public String removeRegionCodeFromQuery(String query)
   {
      // The query is handed back unchanged; nothing is stripped from it.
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
