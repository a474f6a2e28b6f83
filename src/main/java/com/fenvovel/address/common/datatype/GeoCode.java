/*
 * Holds a point as decimal-degree latitude and longitude, built from decimal text, from integers
 * scaled by TEN_E5 (given directly, through LatLon or in text), or from plain doubles. A point
 * whose absolute coordinates sum below ZERO_LIMIT counts as invalid, so the no-argument
 * constructor and invalidPoint both start invalid. Equality compares both doubles exactly, and
 * toString prints them back as comma-separated text.
 */
package com.fenvovel.address.common.datatype;

import com.fenvovel.address.common.helper.GisHelper;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * @desc: Used for GeoCode index and GeoCode Box type. GeoCode box type means the query from client
 *        contains a position which need to be matched near by.
 */
public final class GeoCode {
    
    public static GeoCode invalidPoint = new GeoCode(0, 0);
    public static GeoCode FENVOVEL_HEAD_QUARTER = new GeoCode(37.38604, -122.00526);
    public final static double ZERO_LIMIT = 1e-4;
    public final static int TEN_E5 = 100000;
    protected double latitude = 0.0;
    protected double longitude = 0.0;
    public static final Pattern LAT_LON_PATTERN;
    
    public GeoCode() {
    }
    
    public GeoCode(LatLon pos) {
        this.latitude = pos.getLat() / (double)TEN_E5;
        this.longitude = pos.getLon() / (double)TEN_E5;
    }
    
    /**
     * Decimal text such as "37.5, -122.1" matches LAT_LON_PATTERN and is read as degrees; anything
     * else is tried as two integers scaled by TEN_E5. Input that fits neither form leaves the
     * point at 0,0, which isInvalid reports.
     */
    public GeoCode(String pos) {
        Matcher matcher = LAT_LON_PATTERN.matcher(pos);
        if (matcher.matches()) {
            this.latitude = Double.parseDouble(matcher.group(1));
            this.longitude = Double.parseDouble(matcher.group(5));
        } else {
            String[] temp = StringUtils.split(pos, ",");
            if (temp.length != 2) return;
            
            try {
                int lat = Integer.parseInt(temp[0].trim());
                int lon = Integer.parseInt(temp[1].trim());
                // An integer past the degree range is taken as having one extra digit and is
                // divided once, e.g. "37123456,-122000000" gives 3712345 and -12200000, then
                // 37.12345 and -122.0.
                if (Math.abs(lat) > 90 * TEN_E5) {
                    lat /= 10;
                }
                if (Math.abs(lon) > 180 * TEN_E5) {
                    lon /= 10;
                }
                this.latitude = lat / (double)TEN_E5;
                this.longitude = lon / (double)TEN_E5;
                
            } catch (NumberFormatException nfe) {
                // not an integer pair; keep the default position
            }
        }
    }
    
    public GeoCode(double lat, double lon) {
        this.latitude = lat;
        this.longitude = lon;
    }
    
    public GeoCode(String[] array) {
        this.latitude = Double.valueOf(array[0]);
        this.longitude = Double.valueOf(array[1]);
    }
    
    /**
     * Both values go through latLonDelarge1E6, so they are divided by TEN_E5, and a zero argument
     * gives exactly 0.
     */
    public GeoCode(int lat, int lon) {
        this.latitude = lat != 0 ? latLonDelarge1E6(lat) : 0;
        this.longitude = lon != 0 ? latLonDelarge1E6(lon) : 0;
    }
    
    public GeoCode(GeoCode org) {
        this.latitude = org.getLatitude();
        this.longitude = org.getLongitude();
    }
    
    public double getLatitude() {
        return this.latitude;
    }
    
    public double getLongitude() {
        return this.longitude;
    }
    
    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }
    
    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }
    
    public boolean isInvalid() {
        if (Math.abs(latitude) + Math.abs(longitude) < ZERO_LIMIT) return true;
        return false;
    }
    
    public boolean isValid() {
        return !isInvalid();
    }
    
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        
        GeoCode geoCode = (GeoCode)o;
        if (Double.compare(geoCode.latitude, latitude) != 0) return false;
        if (Double.compare(geoCode.longitude, longitude) != 0) return false;
        
        return true;
    }
    
    public int hashCode() {
        int result;
        long temp;
        // Zeros of either sign hash to 0, while equals uses Double.compare and so keeps -0.0 and
        // 0.0 apart; points that are equal still share a hash.
        temp = latitude != +0.0d ? Double.doubleToLongBits(latitude) : 0L;
        result = (int)(temp ^ (temp >>> 32));
        temp = longitude != +0.0d ? Double.doubleToLongBits(longitude) : 0L;
        result = 31 * result + (int)(temp ^ (temp >>> 32));
        return result;
    }
    
    public String toString() {
        // Locale.ROOT keeps the decimal separator a dot under any default locale, and the pattern
        // prints at most six decimals with no trailing zeros, so 37.5 prints as "37.5".
        DecimalFormat df = new DecimalFormat("###.######", DecimalFormatSymbols.getInstance(Locale.ROOT));
        return df.format(latitude) + "," + df.format(longitude);
    }
    
    public static double latLonDelarge1E6(int input) {
        return input / (double)TEN_E5;
    }
    
    public double distanceTo(GeoCode other) {
        return GisHelper.distance(latitude, longitude, other.latitude, other.longitude);
    }
    
    static {
        // Static initialisers run in source order, so the pattern is still null while the static
        // points above are built; they use the double constructor, whereas one built from text
        // would fail. Group 1 captures a latitude up to ±90 and group 5 a longitude up to ±180,
        // each with an optional sign and fraction.
        LAT_LON_PATTERN = Pattern
                .compile("^([-+]?([1-8]?\\d(\\.\\d+)?|90(\\.0+)?))\\s*,\\s*([-+]?(180(\\.0+)?|((1[0-7]\\d)|([1-9]?\\d))(\\.\\d+)?))$");
    }
}
