/*
 * Stores a point as two integers in units of 1/TENE5 degree, with Integer.MIN_VALUE marking an
 * unset coordinate, so the no-argument constructor and reset give an invalid point. Constructors
 * take the integers directly, scale doubles, or go through parse, which reads comma-separated
 * integer text. isValid gates the vector helpers dotMetrix and magnitude, which return 0 when an
 * operand is invalid.
 */
package com.fenvovel.address.common.datatype;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.CompareToBuilder;

/**
 * @desc: the point model
 */
public class LatLon implements Comparable, Cloneable {
    
    public static final int TENE5 = 100000;
    private int lat = Integer.MIN_VALUE;
    private int lon = Integer.MIN_VALUE;
    public static LatLon EMPTY = new LatLon(0, 0);
    // is crossroad point
    private boolean isXPoint = false;
    
    public LatLon() {
    }
    
    public LatLon(String latLon) {
        this.parse(latLon);
    }
    
    public LatLon(int lat, int lon) {
        this.lat = lat;
        this.lon = lon;
    }
    
    /**
     * construct with double type
     * 
     * @param lat
     * @param lon
     */
    public LatLon(double lat, double lon) {
        // The cast truncates toward zero, so digits past the fifth decimal are dropped: 37.123456
        // becomes 3712345 and -122.000009 becomes -12200000.
        this.lat = (int)(lat * TENE5);
        this.lon = (int)(lon * TENE5);
    }
    
    public LatLon(int lat, int lon, boolean isXingPoint) {
        this.lat = lat;
        this.lon = lon;
        this.isXPoint = isXingPoint;
    }
    
    public int getLat() {
        return this.lat;
    }
    
    public int getLon() {
        return this.lon;
    }
    
    public boolean isXPoint() {
        return isXPoint;
    }
    
    public void setIsXPoint(boolean isXPoint) {
        this.isXPoint = isXPoint;
    }
    
    public boolean isValid() {
        if (this.equals(EMPTY)) {
            return false;
        }
        // A zero in either coordinate also counts as invalid, so a point lying exactly on the
        // equator or the zero meridian is rejected.
        return (Integer.MIN_VALUE != lat) && (Integer.MIN_VALUE != lon) && (0 != lat) && (0 != lon);
    }
    
    public int compareTo(Object object) {
        LatLon otherLatLon = (LatLon)object;
        // Orders by lat, then lon; isXPoint plays no part here, just as in equals.
        return new CompareToBuilder().append(this.lat, otherLatLon.lat).append(this.lon, otherLatLon.lon).toComparison();
    }
    
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof LatLon)) return false;
        LatLon latLon = (LatLon)obj;
        if (lat != latLon.lat) return false;
        if (lon != latLon.lon) return false;
        return true;
    }
    
    public int hashCode() {
        int result = lat;
        result = 31 * result + lon;
        return result;
    }
    
    public String toString() {
        return lat + "," + lon;
    }
    
    public double dotMetrix(LatLon latLon) {
        if (!this.isValid() || !latLon.isValid()) return 0;
        // Products are taken in double because scaled values overflow int: 9000000 × 9000000 is
        // 8.1e13.
        return (double)lat * latLon.lat + (double)lon * latLon.lon;
    }
    
    public double magnitude() {
        if (!this.isValid()) return 0;
        return Math.sqrt(((double)lat * lat + (double)lon * lon));
    }
    
    /**
     * reset to invalid
     */
    public void reset() {
        lat = Integer.MIN_VALUE;
        lon = Integer.MIN_VALUE;
    }
    
    /**
     * parse String type into LatLon
     * 
     * @param latLon
     * @return whether the string held two integer coordinates
     */
    public boolean parse(String latLon) {
        // Resetting first means a failure leaves the point invalid, including when lat parses but
        // lon does not, since lon then stays at Integer.MIN_VALUE.
        reset();
        String[] temp = StringUtils.split(latLon, ",");
        if (temp.length != 2) {
            return false;
        }
        try {
            lat = Integer.parseInt(temp[0].trim());
            lon = Integer.parseInt(temp[1].trim());
            // Values past the degree range are read as carrying one extra digit and divided once,
            // e.g. 37123456 becomes 3712345.
            if (Math.abs(lat) > 90 * TENE5) {
                lat /= 10;
            }
            if (Math.abs(lon) > 180 * TENE5) {
                lon /= 10;
            }
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
    
}
