package com.fenvovel.onboard.commons.utils;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.SearchRuntime;
import com.fenvovel.onboard.commons.config.SearchConfig;
import com.fenvovel.search.commons.types.Program;

/**
 * <p>Class Name: FeatureManager.java</p>
 * <p>Description: region and configuration dependent feature switches</p>
 */
public class FeatureManager
{
   /**
    * This covers the same regions as isStrictLanguage, but the two switches are kept apart so
    * either can change alone.
    */
   public static boolean isStrictAdmin()
   {
      //CN, TW and KR
      return Region.is(Region.CN) || Region.is(Region.TW) || Region.is(Region.KR);
   }
    
   public static boolean isStrictLanguage()
   {
      //CN, TW and KR
      return Region.is(Region.CN) || Region.is(Region.TW) || Region.is(Region.KR);
   }
   public static boolean needLandmarkRedundancy()
   {
      return SearchConfig.getConf().getBoolean("landmark.redundancy");
   }
   
   public static boolean needOTA()
   {
      // This is true only when both the CN region and the FORD program are in effect.
      return Region.is(Region.CN) && (SearchRuntime.getProgram() == Program.FORD);
   }
   
}
