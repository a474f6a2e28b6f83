/*
 * Carries the inputs of a place discovery request: user coordinates, a result count, category ids,
 * locale, an optional radius and the discovery type. Everything else comes from ServiceRequest,
 * built here with a null argument. Coordinates and count are primitives, so unset values read as
 * 0; the radius is a Double and may be null.
 */
package com.fenvovel.onboard.search.places;

import com.fenvovel.onboard.commons.request.ServiceRequest;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * @attribute
 * Place discover type search request
 * */
public class PlaceDiscoverRequest extends ServiceRequest {
    /**
     * Primitive, so an unset latitude reads as 0.0, not as missing.
     */
    private double userLat;
    private double userLon;
    private int number;
    private List<Integer> catIds;
    private Locale locale;
    /**
     * Boxed so that "no radius" can be told apart from zero.
     */
    private Double radiusInMeter;
    private PlaceDiscoverContext.PlaceDiscoverType placeDiscoverType;

    public PlaceDiscoverRequest() {
        super(null);
    }

    public double getUserLat() {
        return this.userLat;
    }

    public void setUserLat(double userLat) {
        this.userLat = userLat;
    }

    public double getUserLon() {
        return this.userLon;
    }

    public void setUserLon(double userLon) {
        this.userLon = userLon;
    }

    public int getNumber() {
        return this.number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public List<Integer> getCatIds() {
        return this.catIds;
    }

    /**
     * Arrays.asList wraps the varargs array, so the list is fixed-size; calling with no arguments
     * gives an empty list, while an explicit null array throws NullPointerException.
     */
    public void setCatId(Integer... catIds) {
        this.catIds = Arrays.asList(catIds);
    }

    public void setCatIds(List<Integer> catIds) {
        this.catIds = catIds;
    }

    public Locale getLocale() {
        return this.locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    public Double getRadiusInMeter() {
        return this.radiusInMeter;
    }

    public void setRadiusInMeter(Double radiusInMeter) {
        this.radiusInMeter = radiusInMeter;
    }

    public PlaceDiscoverContext.PlaceDiscoverType getPlaceDiscoverType() {
        return this.placeDiscoverType;
    }

    public void setPlaceDiscoverType(PlaceDiscoverContext.PlaceDiscoverType placeDiscoverType) {
        this.placeDiscoverType = placeDiscoverType;
    }
}
