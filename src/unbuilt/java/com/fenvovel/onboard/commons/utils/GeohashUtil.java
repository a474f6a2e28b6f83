/*
 * Holds the geohash lengths used for POI indexing, four to seven for CN and TW and four to six
 * elsewhere or with no region, and derives from them the index name to query, the name per length,
 * the maximum length and a length fitted to a rectangle's width. The length list is fixed when the
 * class loads, and GeohashHelper's range table reads its maximum.
 */
package com.fenvovel.onboard.commons.utils;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.datatypes.GeoRectangle;

import java.util.HashMap;
import java.util.Map;

public class GeohashUtil {
    public static final int[] POI_GEOHASH_LEN_LIST = getGeohashLengthByRegion(Region.getCurrentRegion());
    public static final String POI_GEOHASH_NAME_PREFIX = "GEOHASH_";
    public static final double[] GEOHASH_LON_LENGTH = new double[] { 180.0, 45.0, 11.25, 1.40625, 0.35156, 0.04394, 0.01098,
            0.00137 };

    private static int[] getGeohashLengthByRegion(Region region) {
        if (region == null) {
            return new int[] { 4, 5, 6 };
        }

        switch (region) {
        case CN:
        case TW:
            return new int[] { 4, 5, 6, 7 };
        default:
            return new int[] { 4, 5, 6 };
        }
    }

    // extract its index name during adadpting POI geohash indexing
    public static String getQueryPoiGeohashName(int geohashLen) {
        // Picks the largest listed length not above geohashLen, falling back to the first. With
        // {4, 5, 6}: 3 gives GEOHASH_4, 5 gives GEOHASH_5 and 9 gives GEOHASH_6.
        int queryGeohashLen = POI_GEOHASH_LEN_LIST[0];
        for (int i = 0; i < POI_GEOHASH_LEN_LIST.length; ++i) {
            if (geohashLen < POI_GEOHASH_LEN_LIST[i]) {
                break;
            } else {
                queryGeohashLen = POI_GEOHASH_LEN_LIST[i];
            }
        }
        return POI_GEOHASH_NAME_PREFIX + queryGeohashLen;
    }

    public static Map<Integer, String> getPoiGeohashNameMap() {
        Map<Integer, String> geohashNameMap = new HashMap<>();
        for (int geohashLen : POI_GEOHASH_LEN_LIST) {
            geohashNameMap.put(geohashLen, POI_GEOHASH_NAME_PREFIX + geohashLen);
        }
        return geohashNameMap;
    }

    public static int getPoiGeohashMaxLevel() {
        return POI_GEOHASH_LEN_LIST[POI_GEOHASH_LEN_LIST.length - 1];
    }

    // calculate the needed geohash level according the the geo-rectangle
    public static int calcPoiGeohashLevel(GeoRectangle geoRectangle) {
        // Walks the lengths upward and stops at the first whose table width, times 0.9, is no more
        // than the rectangle's longitude span; the previous length wins, or the first one. With
        // {4, 5, 6} and a span of 0.5: length 4 gives 1.2656, which is over 0.5, then length 5
        // gives 0.3164, which stops the walk, so the result is 4.
        double lonLength = geoRectangle.getRightUpperPoint().getLon() - geoRectangle.getLeftLowerPoint().getLon();
        int geohashLevel = POI_GEOHASH_LEN_LIST[0];
        for (int geohashLen : POI_GEOHASH_LEN_LIST) {
            int geohashLenIndex = geohashLen - 1;
            double minLonLength = GEOHASH_LON_LENGTH[geohashLenIndex] * 0.9;
            if (minLonLength <= lonLength) {
                break;
            } else {
                geohashLevel = geohashLen;
            }
        }
        return geohashLevel;
    }
}
