/*
 * Holds the inputs of one personalization request: who is asking, what they typed, where they are,
 * how far to search, their locale, and which search mode and component are in play. It is a plain
 * mutable bean, so it checks nothing. Reference fields stay null and radius stays 0.0 until their
 * setters are called. Callers fill it through the setters and read it back through the getters.
 * toString prints all seven fields in declaration order.
 */
package com.fenvovel.search.personalization.data;

import com.fenvovel.onboard.commons.datatypes.GeoPoint;
import com.fenvovel.search.commons.types.SearchComponent;
import com.fenvovel.search.commons.types.SearchMode;

import java.util.Locale;

/**
 * 
 * personalization request
 *
 */
public class P13NRequest {

    /** user's id. */
    private String userId;
    /** query string of request **/
    private String query;
    /** user locaiton. */
    private GeoPoint userLocation;
    /** search radius. **/
    private double radius;
    /** user locale. */
    private Locale locale;
    /** search mode. */
    private SearchMode searchMode;
    /** search component **/
    private SearchComponent searchComponent;
    
    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getQuery()
    {
        return query;
    }

    public void setQuery(String query)
    {
        this.query=query;
    }

    public GeoPoint getUserLocation() {
        return userLocation;
    }

    public void setUserLocation(GeoPoint userLocation) {
        this.userLocation = userLocation;
    }

    /**
     * Returns 0.0 if setRadius was never called, because the field is a primitive with no
     * initializer.
     */
    public double getRadius() {
        return radius;
    }

    public void setRadius(double radius) {
        this.radius = radius;
    }

    public Locale getLocale() {
        return locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    public SearchMode getSearchMode() {
        return searchMode;
    }

    public void setSearchMode(SearchMode searchMode) {
        this.searchMode = searchMode;
    }

    public SearchComponent getSearchComponent() {
        return searchComponent;
    }

    public void setSearchComponent(SearchComponent searchComponent) {
        this.searchComponent = searchComponent;
    }

    @Override
    public String toString() {
        // StringBuilder.append prints unset reference fields as the text "null". Location, locale,
        // mode and component appear through their own toString output.
        StringBuilder sb = new StringBuilder();
        sb.append("P13NRequest [userId=");
        sb.append(userId);
        sb.append(", query=");
        sb.append(query);
        sb.append(", userLocation=");
        sb.append(userLocation);
        sb.append(", radius=");
        sb.append(radius);
        sb.append(", locale=");
        sb.append(locale);
        sb.append(", searchMode=");
        sb.append(searchMode);
        sb.append(", searchComponent=");
        sb.append(searchComponent);
        sb.append("]");
        return sb.toString();
    }

}
