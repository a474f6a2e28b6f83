/*
 * Builds Lucene queries that match places by geohash tokens around one or more points. Most
 * methods turn a radius in km into covering geohash cells through getGeohashList. That method
 * converts km to degrees, asks GeohashHelper for the circle's cells and, when more than 30 come
 * back, passes them through simplifyGeohash to merge long runs of sibling cells into their parent.
 * getSmartGeoHashQuery ORs the nearest-cell query with one query per radius level. The admin query
 * instead uses the admin geohash field at precision 4.
 */
package com.fenvovel.onboard.search.places.commands.utils;

import com.spatial4j.core.distance.DistanceUtils;
import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.commons.utils.GeohashHelper;
import com.fenvovel.onboard.commons.utils.GeohashUtil;
import com.fenvovel.onboard.commons.utils.LuceneQueryHelper;
import com.fenvovel.search.commons.geohash.CommonGeoHashUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.spatial.prefix.tree.Cell;

public class PlaceGeoQueryHelper {

    /**
     * ORs the point's own cell with its adjacent cells at the maximum POI precision, so a place
     * just across a cell edge from the point still matches.
     */
    public static Query getNearestGeohashQuery(double currentLat, double currentLon) {
        BooleanQuery geohashQuery = new BooleanQuery();
        String currentGh = CommonGeoHashUtils.getGeoHash(currentLat, currentLon, GeohashUtil.getPoiGeohashMaxLevel());
        Query currentGhQuery = LuceneQueryHelper.createPoiGeohashQuery(Arrays.asList(currentGh));
        geohashQuery.add(currentGhQuery, BooleanClause.Occur.SHOULD);
        Query adjacentGhQuery = LuceneQueryHelper.createPoiGeohashQuery(CommonGeoHashUtils.getAdjacentGeoHashInclusive(currentLat, currentLon, GeohashUtil.getPoiGeohashMaxLevel()));
        geohashQuery.add(adjacentGhQuery, BooleanClause.Occur.SHOULD);
        return geohashQuery;

    }

    /**
     * Treats the last entry of levels as the largest, so levels must hold at least one value.
     * Example: levels {1, 5, 10}, fromRadius 2, toRadius 7: 1 is skipped, 5 adds the 5 km cells,
     * and 10 is capped to 7 km, adds those cells and ends the loop.
     */
    public static Query getSmartGeoHashQuery(double currentLat, double currentLon, double fromRadius, double toRadius, double[] levels){
        BooleanQuery ret = new BooleanQuery();
        Query nearestGhQuery = getNearestGeohashQuery(currentLat, currentLon);
        ret.add(nearestGhQuery, BooleanClause.Occur.SHOULD);
        // When toRadius lies past the last level, it is appended to a copy, so the caller's array
        // is untouched and the outer ring still gets a query.
        if(levels[levels.length - 1] < toRadius){
            double[] newLevels = new double[levels.length + 1];
            System.arraycopy(levels, 0, newLevels, 0, levels.length);
            newLevels[levels.length] = toRadius;
            levels = newLevels;
        }

        for(int i = 0; i < levels.length; i++){
            double curRadius = levels[i];
            if(curRadius < fromRadius){
                continue;
            }
            // Caps each ring at toRadius so no query reaches past it.
            double endRadius = (toRadius > curRadius) ? curRadius : toRadius;
            List<String> ghs = getGeohashList(endRadius, currentLat, currentLon);
            Query ghQuery =
                    LuceneQueryHelper.createPoiGeohashQuery(ghs);
            ret.add(ghQuery, BooleanClause.Occur.SHOULD);
            if(toRadius <= curRadius){
                break;
            }
        }

        return ret;

    }

    public static Query getAdminGeoBoostQuery(GeoCode geoCode) {
        // Precision 4 on the admin field gives a coarse boost over the area around the geocode
        // rather than a match on POI cells.
        List<String> geohashList = CommonGeoHashUtils.getAdjacentGeoHashInclusive(geoCode.getLatitude(), geoCode.getLongitude(), 4);
        BooleanQuery geoboosQuery = new BooleanQuery();
        for(String geohashStr : geohashList){
            TermQuery termQuery = new TermQuery(new Term(AddressSchema.STR_INDEXED_ADMIN_GEOHASH.getField(), geohashStr));
            geoboosQuery.add(termQuery, BooleanClause.Occur.SHOULD);
        }
        return geoboosQuery;
    }

    public static Query getGeoHashQuery(List<GeoCode> geoCodeList, double thresholdKM) {
        // Returns null, not an empty query, for a null or empty list, so callers must check the
        // result.
        if (CollectionUtils.isEmpty(geoCodeList)) {
            return null;
        }
        // A set, so cells shared by the circles of nearby points appear only once in the query.
        Set<String> geoHashSet = new HashSet<>();
        for (GeoCode geoCode : geoCodeList) {
            geoHashSet.addAll(getGeohashList(thresholdKM, geoCode.getLatitude(), geoCode.getLongitude()));
        }

        return LuceneQueryHelper.createPoiGeohashQuery(geoHashSet);
    }

    public static Query getGeoHashQuery(double latitude, double longitude, double thresholdKM){
        List<String> lst1 = getGeohashList(thresholdKM, latitude, longitude);
        Query geoHashQuery = LuceneQueryHelper.createPoiGeohashQuery(lst1);
        return geoHashQuery;
    }


    /**
     * Geohashes covering the circle around the given point.
     * @param thresholdKM (km).
     * @return a list of geohash.
     */
    public static List<String> getGeohashList(double thresholdKM, double latitude, double longitude) {
        // convert threshold distance from km to degree
        double distanceInDegree = DistanceUtils.dist2Degrees(thresholdKM, DistanceUtils.EARTH_MEAN_RADIUS_KM);

        List<Cell>  cellList = GeohashHelper.getPOICircleGeohashCells(latitude, longitude, distanceInDegree, distanceInDegree / 20, true);

        // covert to String
        List<String> geoHashList = new ArrayList<>();
        for (Cell cell : cellList) {
            geoHashList.add(cell.getTokenString());
        }


        // Only lists of more than 30 cells are simplified, so small areas keep full precision.
        if(geoHashList.size() > 30){
            geoHashList = simplifyGeohash(geoHashList);
        }
        return geoHashList;
    }

    /**
     * Replaces long runs of sibling geohashes by their parent geohash.
     * Returns the input list unchanged if simplification fails.
     */
    private static List<String> simplifyGeohash(List<String> geohashList) {
        try {
            int startIndex = -1;
            int endIndex = 0;

            List<String> result = new ArrayList<String>();
            // Stops at the last-but-one item because each step compares item i with item i+1; the
            // last item is handled after the loop. A run continues while the next hash has the
            // same length and the same prefix minus its last character.
            for (int i = 0; i < geohashList.size() - 1; i++) {
                // Four-character hashes are copied as they are and never merged.
                if (geohashList.get(i).length() == 4) {
                    result.add(geohashList.get(i));
                } else {
                    if (geohashList.get(i+1).length() ==  geohashList.get(i).length()
                            && geohashList.get(i+1).startsWith(geohashList.get(i).substring(0, geohashList.get(i).length() - 1))) {
                        if (startIndex == -1) {
                            startIndex = i;
                        }
                        endIndex = i+1;
                    } else {
                        // Example: 28 six-character hashes sharing prefix abcde open a run at 0
                        // and reach endIndex 27. At i = 27 the next hash differs, 27 - 0 = 27 is
                        // at least 25, and the run becomes abcde, which covers all of that
                        // parent's cells, including any the circle did not need.
                        if (((endIndex - startIndex) >= 25)) {
                            result.add(geohashList.get(i).substring(0, geohashList.get(i).length() - 1));
                        } else if (startIndex != -1) {
                            for (int j = startIndex; j <= i; j++) {
                                result.add(geohashList.get(j));
                            }
                        } else {
                            result.add(geohashList.get(i));
                        }
                        startIndex = -1;
                        endIndex = -1;
                    }
                }
            }

            // A run still open at the end is copied unmerged, however long it is; otherwise only
            // the last item remains to add.
            if (startIndex != -1) {
                for (int i = startIndex; i < geohashList.size(); i++) {
                    result.add(geohashList.get(i));
                }
            } else {
                result.add(geohashList.get(geohashList.size() - 1));
            }

            return result;
        } catch (Exception e) {
            return geohashList;
        }
    }

}
