package com.fenvovel.onboard.commons.utils;

import com.spatial4j.core.distance.DistanceUtils;
import com.fenvovel.onboard.commons.datatypes.GeoPoint;

/**
 * 
 * <p>Class Name: GeoUtil</p>
 * <p>Description: location utility functions</p>
 */
public class GeoUtil {
	
	/**
	 * This is the equatorial radius in meters, so getDistance returns meters.
	 */
	private static int EARTH_RADIUS_IN_METER = 6378100; // radius of the earth in meter
	
	// calculate distance between 2 gps points
	public static float getDistance(double startLon, 
			double startLat, 
			double endLon, 
			double endLat ) 
	{
		double radian = DistanceUtils.distHaversineRAD(
				DistanceUtils.toRadians(startLon),
				DistanceUtils.toRadians(startLat),
				DistanceUtils.toRadians(endLon),
				DistanceUtils.toRadians(endLat)
				);
		// Narrowing to float keeps about seven significant digits, which is below a meter up to
		// roughly a thousand kilometers.
		return (float) 
				DistanceUtils.radians2Dist(radian, EARTH_RADIUS_IN_METER);
	}
	
	public static double getDistance(GeoPoint start, GeoPoint end) {
	    return getDistance(start.getLat(), start.getLon(), end.getLat(), end.getLon());
	}
	
}
