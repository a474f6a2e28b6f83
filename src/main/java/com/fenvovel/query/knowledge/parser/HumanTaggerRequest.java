package com.fenvovel.query.knowledge.parser;

/**
 * Request of the human tagger: the text to tag, the search center and the locale name.
 */
public class HumanTaggerRequest {
    private String query;
    private double lat;
    private double lon;
    private String locale;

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

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }
}
