/*
 * One place interpretation of a query: its place type, a score, and a list of countries that
 * starts empty and is only replaced through the setter.
 */
package com.fenvovel.query.knowledge.place;

import com.fenvovel.address.common.datatype.ACCountry;

import java.util.ArrayList;
import java.util.List;

public class PlaceQueryResult {
    private PlaceType placeType;
    /**
     * Package-private, unlike the other fields, so same-package code can reach it directly.
     */
    List<ACCountry> countries = new ArrayList<>();
    private double score;

    public PlaceQueryResult(PlaceType placeType) {
        this.placeType = placeType;
    }

    public PlaceType getPlaceType() {
        return placeType;
    }

    public void setPlaceType(PlaceType placeType) {
        this.placeType = placeType;
    }

    public double getScore() {
        return score;
    }

    public void setScore(double score) {
        this.score = score;
    }

    public List<ACCountry> getCountries() {
        return countries;
    }

    public void setCountries(List<ACCountry> countries) {
        this.countries = countries;
    }
}
