package com.fenvovel.onboard.search.geocoder;

import com.fenvovel.onboard.commons.request.ServiceRequest;

/**
 * A free-text geocoder request: the query, the search location and the page to return.
 * MockCommand copies each field into a onebox request.
 */
public class GeocoderRequest extends ServiceRequest {

	private String query;
	private double lat;
	private double lon;
	private int startIndex;
	private int number;

	public String getQuery() {
		return query;
	}

	public void setQuery(String query) {
		this.query = query;
	}

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public double getLon() {
		return lon;
	}

	public void setLon(double lon) {
		this.lon = lon;
	}

	public int getStartIndex() {
		return startIndex;
	}

	public void setStartIndex(int startIndex) {
		this.startIndex = startIndex;
	}

	public int getNumber() {
		return number;
	}

	public void setNumber(int number) {
		this.number = number;
	}
}
