/*
 * Mutable carrier for one address-identification request: the query text and country, optional
 * coordinates and location context, and option flags for tagging. The three constructors chain,
 * each adding fields to the one before. Anything not passed keeps its default: lat and lon 0.0,
 * radius -1, flags false, admin type Unknown, and language and languageContext null. tagContext is
 * created with each request and has no setter.
 */
package com.fenvovel.query.knowledge.address;

import com.fenvovel.onboard.commons.request.LanguageContext;
import com.fenvovel.onboard.commons.request.LocationContext;
import com.fenvovel.onboard.commons.request.TagContext;
import com.fenvovel.onebox.parser.datatypes.MultiboxAdminType;

public class AddressIdentifyRequest {
    private String query;
    /**
     * lat and lon stay 0.0 when the two-argument constructor is used; the class keeps no separate
     * flag marking coordinates as absent.
     */
    private double lat;
    private double lon;
    private LocationContext locationContext;
    private String language;
    private String country;

    /**
     * Starts at -1 until setRadius is called; no range check is applied to any value stored here.
     */
    private int radius = -1;
    private boolean topOnly = false; // return top tagging or all tagging candidates
    private boolean hasGoodWholeQuery = false;
    private boolean queryContainsAdminOnly = false; // entire query is an administrative query, eg. 'hyderabad'
    private boolean isLite = false;
    /**
     * Defaults to Unknown rather than null, so the getter returns null only if null is set
     * explicitly.
     */
    private MultiboxAdminType multiboxAdminType = MultiboxAdminType.Unknown;


    private LanguageContext languageContext;
    /**
     * Created eagerly and exposed only through a getter, so callers change this instance in place
     * rather than replacing it.
     */
    private TagContext tagContext = new TagContext();

    public AddressIdentifyRequest(String query, String country) {
        this.query = query;
        this.country = country;
    }
    public AddressIdentifyRequest(String query, String country, double lat, double lon) {
        // Delegates so query and country are assigned in one place; lat and lon then replace their
        // 0.0 defaults.
        this(query, country);
        this.lat = lat;
        this.lon = lon;
    }

    public AddressIdentifyRequest(String query, String country, double lat, double lon, LocationContext locationContext) {
        // Builds on the four-argument constructor, so all five values are set, and every field not
        // named in the parameter list keeps its default.
        this(query, country, lat, lon);
        this.locationContext = locationContext;
    }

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

    public LocationContext getLocationContext() {
        return locationContext;
    }

    public void setLocationContext(LocationContext locationContext) {
        this.locationContext = locationContext;
    }

    public int getRadius() {
        return radius;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    public boolean isTopOnly() {
        return topOnly;
    }

    public void setTopOnly(boolean topOnly) {
        this.topOnly = topOnly;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public boolean isHasGoodWholeQuery() {
        return hasGoodWholeQuery;
    }

    public void setHasGoodWholeQuery(boolean hasGoodWholeQuery) {
        this.hasGoodWholeQuery = hasGoodWholeQuery;
    }

    public boolean isLite() {
        return isLite;
    }

    public void setLite(boolean lite) {
        isLite = lite;
    }

    @Deprecated
    public boolean isQueryContainsAdminOnly() {
        return queryContainsAdminOnly;
    }

    @Deprecated
    public void setQueryContainsAdminOnly(boolean queryContainsAdminOnly) {
        this.queryContainsAdminOnly = queryContainsAdminOnly;
    }

    public MultiboxAdminType getMultiboxAdminType() {
        return multiboxAdminType;
    }

    public void setMultiboxAdminType(MultiboxAdminType multiboxAdminType) {
        this.multiboxAdminType = multiboxAdminType;
    }

    public LanguageContext getLanguageContext() {
        return languageContext;
    }

    public void setLanguageContext(LanguageContext languageContext) {
        this.languageContext = languageContext;
    }

    public TagContext getTagContext() {
        return tagContext;
    }
}
