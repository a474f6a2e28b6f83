/*
 * Plain holder for one parsed row of a region's top-city file: the city, its country, an id, three
 * capital flags, a population and a name count, all set by TopCity.parseLine. The flags default to
 * false and the counts to 0 until set. TopCity stores each row under a key built from the id and
 * the country.
 */
package com.fenvovel.onboard.index.address.admin;

import com.fenvovel.address.common.datatype.ACCountry;

public class TopCityInfo {
    /**
     * Stored lower-cased when loaded by TopCity, since the whole row is lower-cased before
     * parsing.
     */
    private String city;
    private ACCountry country;
    private String uniDbId;
    private boolean isCapitalCountry;
    private boolean isOrder1Capital;
    private boolean isOrder2Capital;

    private int population;
    private int nameCount;

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public ACCountry getCountry() {
        return country;
    }

    public void setCountry(ACCountry country) {
        this.country = country;
    }

    public int getPopulation() {
        return population;
    }

    public void setPopulation(int population) {
        this.population = population;
    }

    public int getNameCount() {
        return nameCount;
    }

    public void setNameCount(int nameCount) {
        this.nameCount = nameCount;
    }

    public String getUniDbId() {
        return uniDbId;
    }

    public void setUniDbId(String uniDbId) {
        this.uniDbId = uniDbId;
    }

    public boolean isCapitalCountry() {
        return isCapitalCountry;
    }

    public void setCapitalCountry(boolean isCapitalCountry) {
        this.isCapitalCountry = isCapitalCountry;
    }

    public boolean isOrder1Capital() {
        return isOrder1Capital;
    }

    public void setOrder1Capital(boolean isOrder1Capital) {
        this.isOrder1Capital = isOrder1Capital;
    }

    public boolean isOrder2Capital() {
        return isOrder2Capital;
    }

    public void setOrder2Capital(boolean isOrder2Capital) {
        this.isOrder2Capital = isOrder2Capital;
    }
}
