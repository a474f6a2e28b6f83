package com.fenvovel.onboard.commons.utils;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.datatypes.GeoRectangle;

import java.util.HashMap;
import java.util.Map;

/**
 * Class Name: GeohashUtil
 */
public class GeohashUtil
{
    /**
     * The region is read once at class load. CN and TW get an extra length 7. The lists must
     * ascend, since the max level is taken from the last entry.
     */
    public static final int[] POI_GEOHASH_LEN_LIST = getGeohashLengthByRegion(Region.getCurrentRegion()); 
    public static final int[] GEOCODER_GEOHASH_LEN_LIST = new int[]{4,5};
    public static final String POI_GEOHASH_NAME_PREFIX = "GEOHASH_";

    // longitude span in degrees of a geohash cell, indexed by geohash length
    public static final double[] GEOHASH_LON_LENGTH = new double[] {180, 45, 11.25, 1.40625, 0.35156, 0.04394, 0.01098, 0.00137};
    
    /**
     * add here if need
     * @param currentRegion
     * @return
     */
    private static int[] getGeohashLengthByRegion(Region currentRegion)
    {
      if(null == currentRegion)
      {
         return new int[]{4, 5, 6};
      }
      
      switch (currentRegion)
      {
         case CN:
         case TW:
         {
            return new int[]{4, 5, 6, 7};
         }
         default:
            return new int[]{4, 5, 6};
      }
    }
   
    /**
     * calculate level field name to query for geohash query 
     * @param level, current MultiGeoPointQueryBuilder level
     * @return geohash field name for the level
     */
    public static String getQueryPoiGeohashName(int level)
    {
         // This picks the largest indexed length not above the level, floored at the smallest.
         // With {4,5,6}, level 3 gives GEOHASH_4, 5 gives GEOHASH_5 and 9 gives GEOHASH_6.
         int nLevel = POI_GEOHASH_LEN_LIST[0];
         for(int l : POI_GEOHASH_LEN_LIST){
            if(level < l){
               break;
            }
            nLevel = l;
         }
         return POI_GEOHASH_NAME_PREFIX + nLevel;        
    }
    
    public static Map<Integer, String> getPoiGeohashNameMap()
    {
      Map<Integer, String> geohashNameMap = new HashMap<Integer, String>();
      
      for(int l : POI_GEOHASH_LEN_LIST){
         geohashNameMap.put(l, POI_GEOHASH_NAME_PREFIX + l);
      }
      return geohashNameMap;
    }
    
    public static int getPoiGeohashMaxLevel()
    {
       return POI_GEOHASH_LEN_LIST[POI_GEOHASH_LEN_LIST.length - 1];
    }
    
    public static int getGeocoderGeohashMaxLevel() {
        return GEOCODER_GEOHASH_LEN_LIST[GEOCODER_GEOHASH_LEN_LIST.length - 1];
    }
    
    public static int calcPoiGeohashLevel(GeoRectangle bound)
    {
       // This is the longest length whose parent cell (one length shorter), at 90% of its width, is
       // still wider than the box, so cells of that length can lie wholly inside the box. With
       // {4,5,6}, a box 0.3 degrees wide gives 5, since 0.3164 > 0.3 and 0.0395 < 0.3.
       int level = POI_GEOHASH_LEN_LIST[0];
       double uprightLon = bound.getRightUpperPoint().getLon() - bound.getLeftLowerPoint().getLon();
       for(int l : POI_GEOHASH_LEN_LIST){
          // [l - 1] is the parent cell's width, so the table covers lengths 1 to 8 only.
          if(GEOHASH_LON_LENGTH[l - 1] * 0.9 <= uprightLon)
          {
             break;
          }else{
             level = l;
          }
       }
       return level;
    }
}
