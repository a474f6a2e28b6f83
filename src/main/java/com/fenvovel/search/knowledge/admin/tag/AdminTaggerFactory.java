package com.fenvovel.search.knowledge.admin.tag;

import com.fenvovel.search.knowledge.admin.tag.country.CANAdminTagger;
import com.fenvovel.search.knowledge.admin.tag.country.CommonAdminTagger;
import com.fenvovel.search.knowledge.admin.tag.country.CommonCountyTagger;
import com.fenvovel.search.knowledge.admin.tag.country.MEXAdminTagger;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Factory for getting admin tagger.
 *
 */
public class AdminTaggerFactory
{
   /**
    * One map caches both admin and county taggers. County entries get the "county" prefix on their
    * key so they stay apart from the admin tagger of the same country and region.
    */
   private static Map<String, AdminTagger> countryTaggerMap = Collections.synchronizedMap(new HashMap<String, AdminTagger>());
   
   private final static String LABEL_STRING_COUNTY = "county";
   private final static String LABEL_STRING_LOCALITY = "locality";
   
   /**
    * @param country
    * @return custom AdminTagger corresponding to the specified country
    *         return common admin tagger if there's no dedicated admin tagger customized for that country.
    * @throws IllegalArgumentException
    */
   public static AdminTagger getAdminTagger(String country, String region)
      throws IllegalArgumentException
   {
      return getAdminTaggerInternal(country, region);
   }
   
   /**
    * @param country
    * @return custom AdminTagger corresponding to the specified country
    *         return common admin tagger if there's no dedicated admin tagger customized for that country.
    * @throws IllegalArgumentException
    */
   public static AdminTagger getAdminTagger(String country)
      throws IllegalArgumentException
   {
      return getAdminTaggerInternal(country, null);
   }
   
   private static AdminTagger getAdminTaggerInternal(String country, String region)
      throws IllegalArgumentException
   {
      // The key is the country alone, or "country_region" when a region is given. For example,
      // "MEX" with region "JAL" gives "MEX_JAL". A null region and a named region are cached as
      // separate taggers.
      String key = country;
      if(region != null)
      {
         key = country + "_" + region;
      }
 
      // On a miss, a tagger is built under the map lock and stored, so later calls with the same
      // key reuse that instance.
      synchronized (countryTaggerMap) {
         AdminTagger tagger = countryTaggerMap.get(key);
         if (tagger == null) {
            // Only "CAN" and "MEX" have dedicated taggers. Every other code, null included, gets
            // CommonAdminTagger.
            if ("CAN".equals(country))
               tagger = new CANAdminTagger(country, region);
            else if ("MEX".equals(country))
            {
               tagger = new MEXAdminTagger(country, region);
            }
            else
               tagger = new CommonAdminTagger(country, region);
            countryTaggerMap.put(key, tagger);
         }
         return tagger;
      }
   }
   

   /**
    * @param country
    * @return county tagger corresponding to the specified country
    *          
    * @throws IllegalArgumentException
    */
   public static AdminTagger getCountyTagger(String country)
      throws IllegalArgumentException
   {
      return getCountyTaggerInternal(country, null);
   }
   
   public static AdminTagger getCountyTagger(String country, String region)
      throws IllegalArgumentException
   {
      return getCountyTaggerInternal(country, region);
   }
   
   private static AdminTagger getCountyTaggerInternal(String country, String region)
      throws IllegalArgumentException
   {
      String key = country;
      if(region != null)
      {
         key = country + "_" + region;
      }
      
      // Same key as the admin lookup with the county prefix, e.g. "countyCAN_ON".
      synchronized (countryTaggerMap) {
         AdminTagger tagger = countryTaggerMap.get(LABEL_STRING_COUNTY+key);
         if (tagger == null) {
            // Every country shares the same county tagger class.
            tagger = new CommonCountyTagger(country, region);
            countryTaggerMap.put(LABEL_STRING_COUNTY+key, tagger);
         }
         return tagger;
      }
   }
}
