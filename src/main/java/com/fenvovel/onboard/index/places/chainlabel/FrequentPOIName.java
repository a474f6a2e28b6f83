/*
 * A plain mutable value holder: each getter returns whatever its setter last stored, with no
 * checks, copies or derived values.
 */
package com.fenvovel.onboard.index.places.chainlabel;

import java.util.HashMap;
import java.util.Map;

/**
 * A POI name that occurs often in a country: its label, language, total count and its count per
 * geohash cell.
 */
public class FrequentPOIName {

    private String country;

    private String language;

    private String label;

    private int count;

    /**
     * Starts as an empty map, so the getter never returns null unless null is set; the getter
     * hands out this live map, so changes callers make to it alter this object.
     */
    private Map<String, Integer> geoHashFreqMap = new HashMap<>();

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public Map<String, Integer> getGeoHashFreqMap() {
        return geoHashFreqMap;
    }

    /**
     * Keeps the passed reference itself in place of the default map.
     */
    public void setGeoHashFreqMap(Map<String, Integer> geoHashFreqMap) {
        this.geoHashFreqMap = geoHashFreqMap;
    }
}
