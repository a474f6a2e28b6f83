package com.fenvovel.onboard.search.wordsuggestion.util;

import com.fenvovel.onboard.commons.datatypes.GeoPoint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This class is used to sort geoHash by the distance between anchorPoint and geoHash's center.
 *
 */
public class GeoHashSorter {

    /**
     * the anchor point
     */
    private GeoPoint anchorPoint;

    /**
     * Constructor
     *
     * @param anchorPoint anchor point
     */
    public GeoHashSorter(GeoPoint anchorPoint) {
        this.anchorPoint = anchorPoint;
    }

    /**
     * Sort the geoHashes by the distance between anchor point and geoHash's center.
     *
     * @param geoHashList geoHashes which wait for sort
     * @return sorted geoHashes
     */
    public List<String> sort(List<String> geoHashList) {
        List<String> result = new ArrayList<String>();
        // Each geohash's distance to the anchor is computed once and stored beside it, so the sort
        // compares stored values rather than recomputing cell centers.
        List<GeoHash4Sort> sortList = new ArrayList<GeoHash4Sort>();

        for (String geoHash : geoHashList) {
            double distance = WSUtil.getDistance(geoHash, anchorPoint);
            GeoHash4Sort geoHash4Sort = new GeoHash4Sort(geoHash, distance);
            sortList.add(geoHash4Sort);
        }

        // Collections.sort is stable, so entries that compare equal keep their input order.
        Collections.sort(sortList);

        for (GeoHash4Sort geoHash4Sort : sortList) {
            result.add(geoHash4Sort.getGeoHash());
        }

        // A new list is returned and the input list is left unchanged.
        return result;
    }
}
