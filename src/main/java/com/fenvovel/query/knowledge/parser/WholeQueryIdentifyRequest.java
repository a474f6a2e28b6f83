/*
 * Carries the inputs of one whole-query identification as plain mutable fields. The constructor
 * fixes the query, country, search center and location context, and language, lite mode, center
 * points and accepted token types are filled in afterwards through setters. Lat, lon and the
 * location context have no setters, so they keep the constructor's values.
 */
package com.fenvovel.query.knowledge.parser;

import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.onboard.commons.request.LocationContext;
import com.fenvovel.search.commons.parser.TokenType;

import java.util.List;

/**
 * Request of a whole-query identification: the query, an optional ISO3 country, the search
 * center and the caller's location context.
 */
public class WholeQueryIdentifyRequest {
    private String query;
    private String country;
    private double lat;
    private double lon;
    private LocationContext locationContext;
    private String language;
    private boolean isLite = false;
    /**
     * Stays null until setCenterPoints runs, and the getter hands back the stored list itself.
     */
    private List<GeoCode> centerPoints;
    /**
     * Token types the caller accepts; null or empty means all.
     */
    private List<TokenType> tokenTypes;

    /**
     * Fields not passed here start as null, or false for isLite.
     */
    public WholeQueryIdentifyRequest(String query, String country, double lat, double lon,
                                     LocationContext locationContext) {
        this.query = query;
        this.country = country;
        this.lat = lat;
        this.lon = lon;
        this.locationContext = locationContext;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    public LocationContext getLocationContext() {
        return locationContext;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public boolean isLite() {
        return isLite;
    }

    /**
     * The explicit false in the field initializer is also the boolean default, so only this setter
     * turns lite mode on.
     */
    public void setLite(boolean isLite) {
        this.isLite = isLite;
    }

    public List<GeoCode> getCenterPoints() {
        return centerPoints;
    }

    public void setCenterPoints(List<GeoCode> centerPoints) {
        this.centerPoints = centerPoints;
    }

    public List<TokenType> getTokenTypes() {
        return tokenTypes;
    }

    /**
     * The caller's list is stored rather than copied, so later changes to it show up here.
     */
    public void setTokenTypes(List<TokenType> tokenTypes) {
        this.tokenTypes = tokenTypes;
    }
}
