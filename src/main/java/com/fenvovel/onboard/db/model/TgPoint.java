/*
 * A coordinate pair that Gson fills and that TgShapePoint extends; a key missing from the JSON
 * leaves 0.0.
 */
package com.fenvovel.onboard.db.model;

import com.google.gson.annotations.SerializedName;

/**
 * A position: latitude and longitude in degrees.
 */
public class TgPoint {

	private double lat;

	/**
	 * Filled from the JSON key "lon" and read through getLng.
	 */
	@SerializedName("lon")
	private double lng;

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public double getLng() {
		return lng;
	}

	public void setLng(double lng) {
		this.lng = lng;
	}
}
