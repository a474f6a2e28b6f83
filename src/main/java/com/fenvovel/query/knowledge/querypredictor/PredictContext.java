/*
 * Carries the inputs of one prediction call: the text typed so far, a point, a locale and an
 * optional location context, each readable and replaceable through its accessors. The constructor
 * sets three of them; locationContext stays null until setLocationContext is called.
 */
package com.fenvovel.query.knowledge.querypredictor;

import com.fenvovel.onboard.commons.datatypes.GeoPoint;
import com.fenvovel.onboard.commons.request.LocationContext;

import java.util.Locale;

public class PredictContext {
    private String input;
    private GeoPoint location;
    private LocationContext locationContext;
    private Locale locale;

    /**
     * The point and locale are stored as given; nothing here checks them for null.
     */
    public PredictContext(String input, GeoPoint location, Locale locale){
        this.input = input;
        this.location = location;
        this.locale = locale;
    }

    public String getInput() {
        return input;
    }

    public void setInput(String input) {
        this.input = input;
    }

    public GeoPoint getLocation() {
        return location;
    }

    public void setLocation(GeoPoint location) {
        this.location = location;
    }

    public LocationContext getLocationContext() {
        return locationContext;
    }

    public void setLocationContext(LocationContext locationContext) {
        this.locationContext = locationContext;
    }

    public Locale getLocale() {
        return locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }
}
