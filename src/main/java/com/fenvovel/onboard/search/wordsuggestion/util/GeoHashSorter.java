/*
 * Reorders geohash strings by their distance from a fixed anchor point given at construction.
 */
package com.fenvovel.onboard.search.wordsuggestion.util;

import com.fenvovel.onboard.commons.datatypes.GeoPoint;
import com.fenvovel.onboard.commons.utils.GeohashHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GeoHashSorter {
    private GeoPoint anchorPoint;

    public GeoHashSorter(GeoPoint anchorPoint) {
        this.anchorPoint = anchorPoint;
    }

    /**
     * Pairs each geohash with its GeohashHelper distance to the anchor, sorts the pairs by
     * GeoHash4Sort's natural order, and returns a new list, leaving the input as it is.
     * Collections.sort is stable, so equal keys keep their input order.
     */
    public List<String> sort(List<String> geoHashList) {
        List<String> sortedGeoHashList = new ArrayList<>();
        List<GeoHash4Sort> list4Sort = new ArrayList<>();
        for (String geoHash : geoHashList) {
            double distance = GeohashHelper.calculateDistance(geoHash, anchorPoint);
            list4Sort.add(new GeoHash4Sort(geoHash, distance));
        }
        Collections.sort(list4Sort);
        for (GeoHash4Sort sortedItem : list4Sort) {
            sortedGeoHashList.add(sortedItem.getGeoHash());
        }

        return sortedGeoHashList;
    }



}
