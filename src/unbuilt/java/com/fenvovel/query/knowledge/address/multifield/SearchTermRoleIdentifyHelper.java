/*
 * Gives the largest gram count that SearchTermRoleIdentifier will try for state, county and
 * general admin lookups in each country. A country listed in one of the maps gets its value plus
 * BUFFER. A null or unlisted country gets the plain default with no buffer added, so a listed
 * country can end up with a higher limit than the default.
 */
package com.fenvovel.query.knowledge.address.multifield;

import com.fenvovel.address.common.datatype.ACCountry;

import java.util.HashMap;
import java.util.Map;

public class SearchTermRoleIdentifyHelper
{
   /**
    * The maps are public and mutable and are filled by the static blocks below when the class
    * loads.
    */
   public static Map<ACCountry, Integer> GRAM_STATE_MAX_CNT_MAPPER = new HashMap<>();
   public static Map<ACCountry, Integer> GRAM_COUNTY_MAX_CNT_MAPPER = new HashMap<>();
   public static Map<ACCountry, Integer> GRAM_TOKEN_MAX_CNT_MAPPER = new HashMap<>();

   // Added to the per-country max gram
   public static final int BUFFER = 2;

   public static final int DEFAUL_TOKEN_MAX_GRAM = 8;
   public static final int DEFAUL_STATE_MAX_GRAM = 6;
   public static final int DEFAUL_COUNTY_MAX_GRAM = 5;

   //State
   static
   {
      GRAM_STATE_MAX_CNT_MAPPER.put(ACCountry.CHINA, 8);
      GRAM_STATE_MAX_CNT_MAPPER.put(ACCountry.CHILE, 7);
      GRAM_STATE_MAX_CNT_MAPPER.put(ACCountry.MEXICO, 5);
      GRAM_STATE_MAX_CNT_MAPPER.put(ACCountry.ARGENTINA, 5);
   }

   //County
   static
   {
      GRAM_COUNTY_MAX_CNT_MAPPER.put(ACCountry.PORTUGAL, 4);
      GRAM_COUNTY_MAX_CNT_MAPPER.put(ACCountry.NETHERLANDS, 5);

   }
   //Admin
   static
   {
      GRAM_TOKEN_MAX_CNT_MAPPER.put(ACCountry.CANADA, 7);
      GRAM_TOKEN_MAX_CNT_MAPPER.put(ACCountry.MEXICO, 9);
      GRAM_TOKEN_MAX_CNT_MAPPER.put(ACCountry.PUERTORICO, 7);
      GRAM_TOKEN_MAX_CNT_MAPPER.put(ACCountry.CZECH_REPUBLIC, 7);
      GRAM_TOKEN_MAX_CNT_MAPPER.put(ACCountry.SPAIN, 7);
      GRAM_TOKEN_MAX_CNT_MAPPER.put(ACCountry.ITALY, 7);
      GRAM_TOKEN_MAX_CNT_MAPPER.put(ACCountry.FRANCE, 7);
      GRAM_TOKEN_MAX_CNT_MAPPER.put(ACCountry.PORTUGAL, 7);
      GRAM_TOKEN_MAX_CNT_MAPPER.put(ACCountry.RUSSIA, 8);
      GRAM_TOKEN_MAX_CNT_MAPPER.put(ACCountry.SLOVENIA, 7);

      GRAM_TOKEN_MAX_CNT_MAPPER.put(ACCountry.CHINA, 8);
      GRAM_TOKEN_MAX_CNT_MAPPER.put(ACCountry.ARGENTINA, 7);
      GRAM_TOKEN_MAX_CNT_MAPPER.put(ACCountry.BRAZIL, 7);

      GRAM_TOKEN_MAX_CNT_MAPPER.put(ACCountry.EGYPT, 8);
      GRAM_TOKEN_MAX_CNT_MAPPER.put(ACCountry.ISRAEL, 7);
      GRAM_TOKEN_MAX_CNT_MAPPER.put(ACCountry.JORDAN, 7);
      GRAM_TOKEN_MAX_CNT_MAPPER.put(ACCountry.KUWAIT, 7);
      GRAM_TOKEN_MAX_CNT_MAPPER.put(ACCountry.LEBANON, 7);
      GRAM_TOKEN_MAX_CNT_MAPPER.put(ACCountry.SAUDI_ARABIA, 7);
   }

   /**
    * For example, CHINA gives 8+2=10 and MEXICO 5+2=7, while an unlisted country gives 6.
    */
   public static int getStateMaxGramCount(ACCountry country)
   {
      if (country != null && GRAM_STATE_MAX_CNT_MAPPER.containsKey(country))
      {
         return GRAM_STATE_MAX_CNT_MAPPER.get(country) + BUFFER;
      }
      return DEFAUL_STATE_MAX_GRAM;
   }

   /**
    * PORTUGAL gives 4+2=6 and NETHERLANDS 5+2=7, while others get 5.
    */
   public static int getCountyMaxGramCount(ACCountry country)
   {
      if (country != null && GRAM_COUNTY_MAX_CNT_MAPPER.containsKey(country))
      {
         return GRAM_COUNTY_MAX_CNT_MAPPER.get(country) + BUFFER;
      }
      return DEFAUL_COUNTY_MAX_GRAM;
   }

   /**
    * MEXICO gives 9+2=11 and CANADA 7+2=9, while others get 8, so every listed country ends up
    * above the default.
    */
   public static int getAdminMaxGramCount(ACCountry country)
   {
      if (country != null && GRAM_TOKEN_MAX_CNT_MAPPER.containsKey(country))
      {
         return GRAM_TOKEN_MAX_CNT_MAPPER.get(country) + BUFFER;
      }
      return DEFAUL_TOKEN_MAX_GRAM;
   }
}
