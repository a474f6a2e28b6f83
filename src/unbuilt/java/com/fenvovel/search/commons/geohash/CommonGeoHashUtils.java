/*
 * Wraps the GeoHash class of the geo library to encode a latitude and longitude into a hash of
 * characterNum characters and to list the cells adjacent to a hash.
 */
package com.fenvovel.search.commons.geohash;

import com.github.davidmoten.geo.GeoHash;

import java.util.ArrayList;
import java.util.List;

public class CommonGeoHashUtils {
    public static String getGeoHash(double latitude, double longitude, int characterNum) {
        return GeoHash.encodeHash(latitude, longitude, characterNum);
    }

    public static List<String> getAdjacentGeoHash(String hash) {
        return GeoHash.neighbours(hash);
    }

    public static List<String> getAdjacentGeoHash(double latitude, double longitude, int characterNum) {
        return GeoHash.neighbours(getGeoHash(latitude, longitude, characterNum));
    }

    /**
     * The inclusive variants put the centre cell first, followed by its neighbours, so a lookup
     * covers the point's own cell and the ring around it.
     */
    public static List<String> getAdjacentGeoHashInclusive(double latitude, double longitude, int characterNum) {
        List<String> list = new ArrayList<String>();
        list.add(getGeoHash(latitude, longitude, characterNum));
        list.addAll(GeoHash.neighbours(getGeoHash(latitude, longitude, characterNum)));
        return list;
    }

    public static List<String> getAdjacentGeoHashInclusive(String hash) {
        List<String> list = new ArrayList<String>();
        list.add(hash);
        list.addAll(GeoHash.neighbours(hash));
        return list;
    }
}
