/*
 * A Space that groups an admin space, a landmark space and an ordered list of countries. The add
 * methods append to the list, recreating it first if setCountries left it null.
 */
package com.fenvovel.onboard.commons.spaceinfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * SpaceArea
 * 
 */
public class SpaceArea extends Space {

    SpaceAdmin spaceAdmin;

    SpaceLandmark spaceLandmark;

    /**
     * Starts empty. setCountries stores the caller's list reference as given, so later changes to
     * that list show up here, and null is allowed.
     */
    List<SpaceCountry> countries = new ArrayList<SpaceCountry>();

    public SpaceArea(String name, boolean baseEnabled, boolean deltaEnabled) {
        super(name, baseEnabled, deltaEnabled);
    }

    public List<SpaceCountry> getCountries() {
        return this.countries;
    }

    public void addCountry(SpaceCountry country) {
        if (this.countries == null) {
            this.countries = new ArrayList<SpaceCountry>();
        }
        this.countries.add(country);
    }

    public void addCountries(List<SpaceCountry> countries) {
        if (this.countries == null) {
            this.countries = new ArrayList<SpaceCountry>();
        }
        // A null argument makes addAll throw NullPointerException.
        this.countries.addAll(countries);
    }

    public void setCountries(List<SpaceCountry> countries) {
        this.countries = countries;
    }

    public SpaceAdmin getSpaceAdmin() {
        return spaceAdmin;
    }

    public void setSpaceAdmin(SpaceAdmin spaceAdmin) {
        this.spaceAdmin = spaceAdmin;
    }

    public SpaceLandmark getSpaceLandmark() {
        return spaceLandmark;
    }

    public void setSpaceLandmark(SpaceLandmark spaceLandmark) {
        this.spaceLandmark = spaceLandmark;
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer(256);
        buffer.append(super.toString()).append(",");
        buffer.append("spaceAdmin=[").append(getSpaceAdmin()).append("],");
        buffer.append("spaceLandmark=[").append(getSpaceLandmark()).append("],");
        // getCountries().size() throws NullPointerException if setCountries(null) was called and
        // no add has recreated the list. The output ends like "countries=[2,[...]]".
        buffer.append("countries=[" + getCountries().size() + ",").append(getCountries()).append("]");
        return buffer.toString();
    }
}
