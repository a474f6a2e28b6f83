/*
 * Holds six optional string fields for Gson. Five use their field names as JSON keys and
 * doorNumber uses door_number. Each field is null until it is set or read from JSON.
 */
package com.fenvovel.entity.service.model.v4;

import com.google.gson.annotations.SerializedName;

public class Filters {
    private String country;

    private String state;

    private String city;

    private String street;

    /**
     * xstreet is also its JSON key, and its accessors are getXstreet and setXstreet.
     */
    private String xstreet;

    @SerializedName("door_number")
    private String doorNumber;

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getXstreet() {
        return xstreet;
    }

    public void setXstreet(String xstreet) {
        this.xstreet = xstreet;
    }

    public String getDoorNumber() {
        return doorNumber;
    }

    public void setDoorNumber(String doorNumber) {
        this.doorNumber = doorNumber;
    }
}
