package com.fenvovel.onboard.index.knowledge.statepair.model;

/**
 * One line of the state configuration: a country code and the admin id of a state in it.
 */
public class StateConfiguration {

    private String country;

    private long id;

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return country + "," + id;
    }
}
