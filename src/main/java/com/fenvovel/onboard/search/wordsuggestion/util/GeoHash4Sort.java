package com.fenvovel.onboard.search.wordsuggestion.util;

/**
 * A geohash with its distance from the anchor point; nearer geohashes sort first.
 */
public class GeoHash4Sort implements Comparable<GeoHash4Sort> {

    private final String geoHash;

    private final double distance;

    public GeoHash4Sort(String geoHash, double distance) {
        this.geoHash = geoHash;
        this.distance = distance;
    }

    public String getGeoHash() {
        return geoHash;
    }

    public double getDistance() {
        return distance;
    }

    @Override
    public int compareTo(GeoHash4Sort other) {
        return Double.compare(this.distance, other.distance);
    }
}
