package com.fenvovel.onboard.search.address.datatype.rich;

import com.fenvovel.address.common.datatype.ACCountry;

import org.apache.commons.lang.StringUtils;

/**
 * Resolved parts of an address. Most components carry their names grouped by tag and language.
 */
public class RichAddress {

    private String door;
    private String id;
    private String rt;
    private String xstreetId;

    /**
     * Top is kept as a raw string flag and read through isTop.
     */
    private String type;
    private String top;

    private RichStreet street;
    private RichCity city;
    private RichState state;
    private RichField county;
    private RichField locality;
    private RichField subLocality;
    /**
     * The cross street reuses the street type, and its id is kept separately in xstreetId.
     */
    private RichStreet xstreet;
    /**
     * The postal code holds plain string lists rather than tagged, language-keyed names.
     */
    private RichZip postalCode;
    private ACCountry country;

    public RichAddress() {
    }

    /**
     * Shallow copy: every component object is shared with the source, so adding a name to one
     * copy's street shows in the other. rt and xstreetId are copied along with the rest.
     */
    public RichAddress(RichAddress richAddress) {
        this.door = richAddress.door;
        this.id = richAddress.id;
        this.rt = richAddress.rt;
        this.xstreetId = richAddress.xstreetId;
        this.type = richAddress.type;
        this.top = richAddress.top;

        this.street = richAddress.street;
        this.city = richAddress.city;
        this.state = richAddress.state;
        this.county = richAddress.county;
        this.locality = richAddress.locality;
        this.subLocality = richAddress.subLocality;
        this.xstreet = richAddress.xstreet;
        this.postalCode = richAddress.postalCode;
        this.country = richAddress.country;
    }

    /**
     * @return the top
     */
    public boolean isTop() {
        // Only "Y", in any case, counts as top. Null, blank or any other value is false.
        if (StringUtils.isNotBlank(top)) {
            if ("Y".equalsIgnoreCase(top)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the top
     */
    public String getTop() {
        return top;
    }

    /**
     * @param top
     *            the top to set
     */
    public void setTop(String top) {
        this.top = top;
    }

    /**
     * @return the rt
     */
    public String getRt() {
        return rt;
    }

    /**
     * @param rt
     *            the rt to set
     */
    public void setRt(String rt) {
        this.rt = rt;
    }

    /**
     * @return the id
     */
    public String getId() {
        return id;
    }

    /**
     * @param id
     *            the id to set
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * @return the xstreetId
     */
    public String getXstreetId() {
        return xstreetId;
    }

    /**
     * @param xstreetId
     *            the xstreetId to set
     */
    public void setXstreetId(String xstreetId) {
        this.xstreetId = xstreetId;
    }

    /**
     * @return the postalCode
     */
    public RichZip getPostalCode() {
        return postalCode;
    }

    /**
     * @param postalCode
     *            the postalCode to set
     */
    public void setPostalCode(RichZip postalCode) {
        this.postalCode = postalCode;
    }

    /**
     * @return the street
     */
    public RichStreet getStreet() {
        return street;
    }

    /**
     * @param street
     *            the street to set
     */
    public void setStreet(RichStreet street) {
        this.street = street;
    }

    /**
     * @return the city
     */
    public RichCity getCity() {
        return city;
    }

    /**
     * @param city
     *            the city to set
     */
    public void setCity(RichCity city) {
        this.city = city;
    }

    /**
     * @return the state
     */
    public RichState getState() {
        return state;
    }

    /**
     * @param state
     *            the state to set
     */
    public void setState(RichState state) {
        this.state = state;
    }

    /**
     * @return the county
     */
    public RichField getCounty() {
        return county;
    }

    /**
     * @param county
     *            the county to set
     */
    public void setCounty(RichField county) {
        this.county = county;
    }

    /**
     * @return the locality
     */
    public RichField getLocality() {
        return locality;
    }

    /**
     * @param locality
     *            the locality to set
     */
    public void setLocality(RichField locality) {
        this.locality = locality;
    }

    /**
     * @return the subLocality
     */
    public RichField getSubLocality() {
        return subLocality;
    }

    /**
     * @param subLocality
     *            the subLocality to set
     */
    public void setSubLocality(RichField subLocality) {
        this.subLocality = subLocality;
    }

    /**
     * @return the xstreet
     */
    public RichStreet getXstreet() {
        return xstreet;
    }

    /**
     * @param xstreet
     *            the xstreet to set
     */
    public void setXstreet(String xstreetId, RichStreet xstreet) {
        // Sets the cross street and its id together so they stay paired.
        this.xstreet = xstreet;
        this.xstreetId = xstreetId;
    }

    /**
     * @return the country
     */
    public ACCountry getCountry() {
        return country;
    }

    /**
     * @param country
     *            the country to set
     */
    public void setCountry(ACCountry country) {
        this.country = country;
    }

    /**
     * @return the door
     */
    public String getDoor() {
        return door;
    }

    /**
     * @param door
     *            the door to set
     */
    public void setDoor(String door) {
        this.door = door;
    }

    /**
     * @return the type
     */
    public String getType() {
        return type;
    }

    /**
     * @param type
     *            the type to set
     */
    public void setType(String type) {
        this.type = type;
    }

}
