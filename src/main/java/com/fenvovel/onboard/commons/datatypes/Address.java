/*
 * Holds an address as loose strings, one per part from door and street up to country, with no
 * checks: each setter stores its value as given and each getter returns it, so any field may be
 * null, blank or at odds with the others. isNoAdmin is the only rule the class applies across
 * fields.
 */
package com.fenvovel.onboard.commons.datatypes;

import org.apache.commons.lang.StringUtils;

/**
 * A plain, unstandardized address as a request or a result carries it: every part is kept as the
 * text it came in. StdAddress builds the standardized form from it.
 */
public class Address {

    /**
     * Every field starts null and stays null until its setter runs.
     */
    private String id;
    private String type;
    private String country;
    /**
     * The language is kept as plain text, not as a Language value.
     */
    private String language;
    private String door;
    private String street;
    /**
     * Cross-street name and id are set separately; nothing keeps them in step.
     */
    private String xstreet;
    private String xstreetId;
    private String xmark;
    private String subLocality;
    private String neighbourhood;
    private String locality;
    private String city;
    /**
     * isNoAdmin counts this field as an admin part alongside locality and city, so a value here
     * alone makes the address count as having admin data.
     */
    private String localityOrCity;
    private String county;
    private String state;
    private String postalcode;
    private String unit_Name;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getDoor() {
        return door;
    }

    public void setDoor(String door) {
        this.door = door;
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

    public String getXstreetId() {
        return xstreetId;
    }

    public void setXstreetId(String xstreetId) {
        this.xstreetId = xstreetId;
    }

    public String getXmark() {
        return xmark;
    }

    public void setXmark(String xmark) {
        this.xmark = xmark;
    }

    public String getNeighbourhood() {
        return neighbourhood;
    }

    public void setNeighbourhood(String neighbourhood) {
        this.neighbourhood = neighbourhood;
    }

    public String getSubLocality() {
        return subLocality;
    }

    public void setSubLocality(String subLocality) {
        this.subLocality = subLocality;
    }

    public String getLocality() {
        return locality;
    }

    public void setLocality(String locality) {
        this.locality = locality;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getLocalityOrCity() {
        return localityOrCity;
    }

    public void setLocalityOrCity(String localityOrCity) {
        this.localityOrCity = localityOrCity;
    }

    public String getCounty() {
        return county;
    }

    public void setCounty(String county) {
        this.county = county;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getPostalcode() {
        return postalcode;
    }

    public void setPostalcode(String postalcode) {
        this.postalcode = postalcode;
    }

    public String getUnit_Name() {
        return unit_Name;
    }

    public void setUnit_Name(String unit_Name) {
        this.unit_Name = unit_Name;
    }

    /**
     * True only when a street is given and every admin field, including locality-or-city, is
     * blank.
     */
    public boolean isNoAdmin() {
        // Blank means null, empty or only white space, as StringUtils defines it. Example: street
        // "Main St" with city "  " and the other admin fields null gives true; adding postalcode
        // "12345" gives false; a null street gives false whatever else is set. Country,
        // neighbourhood, subLocality and door are not checked.
        return StringUtils.isNotBlank(street) && StringUtils.isBlank(state)
                && StringUtils.isBlank(county) && StringUtils.isBlank(locality)
                && StringUtils.isBlank(city) && StringUtils.isBlank(postalcode)
                && StringUtils.isBlank(localityOrCity);
    }

    @Override
    public String toString() {
        // Null fields print as the word null while empty ones print as nothing, so an unset field
        // and an empty one read differently.
        return "Address [id=" + id + ", type=" + type + ", country=" + country + ", language=" + language + ", door=" + door + ", street=" + street + ", xstreet=" + xstreet + ", xstreetId=" + xstreetId + ", subLocality=" + subLocality + ", locality=" + locality + ", city=" + city + ", localityOrCity=" + localityOrCity + ", county=" + county + ", state=" + state + ", postalcode=" + postalcode + ", unit_Name=" + unit_Name + "]";
    }
}
