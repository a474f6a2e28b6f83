package com.fenvovel.search.commons.geohash;

import com.github.davidmoten.geo.GeoHash;

import java.util.List;

/**
 * This class is the geo hash utils  
 *
 */
public class CommonGeoHashUtils {
    /**
     * transfer latitude,longitude and precision to geo hash code 
     *  
     * @param latitude  latitude
     * @param longitude longitude
     * @param charPrecision the precision of the longitude and latitude 
     * @return hash code
     */
    public static String getGeoHash(double latitude, double longitude,
            int charPrecision) {
        // charPrecision is the length of the returned hash in characters; a longer hash names a
        // smaller cell.
        return GeoHash.encodeHash(latitude, longitude, charPrecision);
    }

    /**
     * return the adjacent  
     * 
     * @param geoHash geo hash string 
     */
    public static List<String> getAdjacentGeoHash(String geoHash) {
        return GeoHash.neighbours(geoHash);
    }

    /**
     * return the adjacent  
     * @param latitude  latitude
     * @param longitude longitude
     * @param charPrecision the precision of the longitude and latitude 
     * @return adjacent of the input longitude and latitude 
     */
    public static List<String> getAdjacentGeoHash(double latitude,
            double longitude, int charPrecision) {

        return GeoHash.neighbours(getGeoHash(latitude, longitude, charPrecision));
    }
    
    /**
     * Returns the neighbours of the cell that contains the point, with that cell itself added as
     * the last entry.
     */
    public static List<String> getAdjacentGeoHashInclusive(double latitude,
            double longitude, int charPrecision) {

    	List<String> hashs = GeoHash.neighbours(getGeoHash(latitude, longitude, charPrecision));
    	// The centre cell goes last, so callers can read it at index size() - 1.
    	hashs.add(getGeoHash(latitude, longitude, charPrecision));
        return hashs;
    }
    
    
    /**
     * Same as the point version, but the cell comes from the caller; it is appended after its
     * neighbours.
     */
    public static List<String>getAdjacentGeoHashInclusive( String geoHash){
    	List<String> hashs =  GeoHash.neighbours(geoHash);
    	hashs.add(geoHash);
    	return hashs;
    
    }
    
}
