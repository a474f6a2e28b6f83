/*
 * Stores a coordinate as integer latitude and longitude in hundred-thousandths of a degree (DM_5),
 * converting to and from double degrees on each get and set. The int values serve exact
 * comparisons such as GeoRectangle's, and the doubles feed the haversine distance.
 */
package com.fenvovel.onboard.commons.datatypes;

public class GeoPoint
{
	public static final int DM_5 = 100000;

	/**
	 * Equals -200 degrees, outside both valid ranges, so a default-constructed point fails
	 * isValid.
	 */
	private final static int INVALID_LATLON = -20000000;

	private final static int UPPER_LAT_LIMIT = 90 * DM_5;
	private final static int LOWER_LAT_LIMIT = -90 * DM_5;

	private final static int UPPER_LON_LIMIT = 180 * DM_5;
	private final static int LOWER_LON_LIMIT = -180 * DM_5;

	private final static double EARTH_RADIUS = 6371000D;

	private int lat;
	private int lon;

	public GeoPoint()
	{
		lat = INVALID_LATLON;
		lon = INVALID_LATLON;
	}

	public GeoPoint(int lat, int lon)
	{
		this.lat = lat;
		this.lon = lon;
	}

	public GeoPoint(double lat, double lon)
	{
		// Rounded to the nearest unit, so -122.000009 becomes -12200001.
		this.lat = (int) Math.round(lat * DM_5);
		this.lon = (int) Math.round(lon * DM_5);
	}

	// great-circle distance in meters (haversine)
	public double distance(GeoPoint p )
	{
		double dLat = Math.toRadians(p.getLat()-this.getLat());
		double dLon = Math.toRadians(p.getLon()-this.getLon());
		double lat1 = Math.toRadians(this.getLat());
		double lat2 = Math.toRadians(p.getLat());
			
		double a = Math.sin(dLat/2) * Math.sin(dLat/2) + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon/2) * Math.sin(dLon/2);
		double c = 2 * Math.asin(Math.sqrt(a));
		
		// Example: (0,0) to (0,1) gives dLon 0.017453 rad, a 7.615e-5 and c 0.017453, about 111195
		// meters.
		return c * EARTH_RADIUS;

	}
	
	public double getLat()
	{
		return lat / (double) DM_5;
	}

	public void setLat(double lat)
	{
		this.lat = (int) Math.round(lat * DM_5);
	}

	public double getLon()
	{
		return lon / (double) DM_5;
	}

	public void setLon(double lon)
	{
		this.lon = (int) Math.round(lon * DM_5);
	}

	public int getIntLat()
	{
		return lat;
	}

	public void setIntLat(int lat)
	{
		this.lat = lat;
	}

	public int getIntLon()
	{
		return lon;
	}

	public void setIntLon(int lon)
	{
		this.lon = lon;
	}

	public boolean isValid()
	{
		// Bounds are inclusive, so lat 9000000 (90 degrees) and lon -18000000 (-180 degrees) still
		// count as valid.
		return lat != INVALID_LATLON && lon != INVALID_LATLON
				&& lat <= UPPER_LAT_LIMIT && lat >= LOWER_LAT_LIMIT
				&& lon <= UPPER_LON_LIMIT && lon >= LOWER_LON_LIMIT;
	}
	
	@Override
	public String toString() {
		return "(" + getLat() + "," + getLon() + ")"; 
	}

}
