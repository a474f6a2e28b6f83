package com.fenvovel.query.knowledge.place;

/**
 * Request of a place identification: the query, the ISO3 country and the search center.
 */
public class PlaceIdentifyRequest {
    private String query;
    private String country;
    private double lat;
    private double lon;

    public PlaceIdentifyRequest(String query, String country, double lat, double lon) {
        this.query = query;
        this.country = country;
        this.lat = lat;
        this.lon = lon;
    }

    public String getQuery() {
        return query;
    }

    public String getCountry() {
        return country;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }
}
