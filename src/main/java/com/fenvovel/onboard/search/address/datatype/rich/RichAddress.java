/*
 * A mutable holder for one parsed address: plain strings for the door, ids, type and top flag,
 * Rich* objects for each named level, plus a country and mask code. Fields are filled through
 * setters, or all at once by the copy constructor, and nothing is validated on the way in. isTop
 * turns the raw top string into a boolean, and setXstreet keeps the cross street and its id in
 * step.
 */
package com.fenvovel.onboard.search.address.datatype.rich;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.onboard.commons.utils.AddressMaskCode;

import org.apache.commons.lang.StringUtils;

/**
 * Holds the parsed address level by level. Each level keeps its names by role and by language in
 * its own Rich* object.
 */
public class RichAddress {
    private String door;
    private String id;
    private String rt;
    private String xstreetId;
    private String type;
    /**
     * Raw flag text. Callers wanting a yes/no answer should use isTop rather than compare it
     * themselves.
     */
    private String top;

    private RichStreet street;
    private RichCity city;
    private RichState state;
    private RichCounty county;
    private RichField locality;
    private RichField subLocality;
    
    /**
     * Set only through setXstreet, which also overwrites xstreetId. There is no single-argument
     * setter.
     */
    private RichStreet xstreet;
    private RichZip postalCode;
    private AddressMaskCode maskCode;
    private RichField neighbourhood;

    /**
     * Held as an ACCountry value rather than a Rich* object, so it carries no names by language.
     */
    private ACCountry country;

    /**
     * Every field starts null, so each getter returns null until its setter is called.
     */
    public RichAddress() {
    }

    /**
     * Shallow copy. The street, city, state and other field objects are shared with the source, so
     * adding a name to one shows in both.
     */
    public RichAddress(RichAddress rich) {
        // Setters only replace references. Calling a setter on the copy later leaves the source
        // unchanged, but changing a shared Rich* object in place affects both.
        door = rich.door;
        id = rich.id;
        rt = rich.rt;
        xstreetId = rich.xstreetId;
        type = rich.type;
        top = rich.top;
        
        street = rich.street;
        city = rich.city;
        state = rich.state;
        county = rich.county;
        locality = rich.locality;
        subLocality = rich.subLocality;
        
        xstreet = rich.xstreet;
        postalCode = rich.postalCode;
        // Country and mask code are assigned by reference like the other objects.
        country = rich.country;
        maskCode = rich.maskCode;
        
        neighbourhood = rich.neighbourhood;
    }

    /**
     * True only for "Y" in either case. A null or blank top gives false.
     */
    public boolean isTop() {
        // The value is not trimmed. "y" and "Y" give true, while " Y" and "Yes" give false.
        return StringUtils.isNotBlank(this.top) && "Y".equalsIgnoreCase(this.top);
    }

    public String getTop() {
        return top;
    }

    public void setTop(String top) {
        this.top = top;
    }

    public String getRt() {
        return rt;
    }

    public void setRt(String rt) {
        this.rt = rt;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getXstreetId() {
        return xstreetId;
    }

    public void setXstreetId(String xstreetId) {
        this.xstreetId = xstreetId;
    }

    public RichZip getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(RichZip postalCode) {
        this.postalCode = postalCode;
    }

    public RichStreet getStreet() {
        return street;
    }

    public void setStreet(RichStreet street) {
        this.street = street;
    }

    public RichCity getCity() {
        return city;
    }

    public void setCity(RichCity city) {
        this.city = city;
    }

    public RichState getState() {
        return state;
    }

    public void setState(RichState state) {
        this.state = state;
    }

    public RichCounty getCounty() {
        return county;
    }

    public void setCounty(RichCounty county) {
        this.county = county;
    }

    public RichField getLocality() {
        return locality;
    }

    public void setLocality(RichField locality) {
        this.locality = locality;
    }

    public RichField getSubLocality() {
        return subLocality;
    }

    public void setSubLocality(RichField subLocality) {
        this.subLocality = subLocality;
    }

    public RichField getNeighbourhood() {
        return neighbourhood;
    }
    
    public void setNeighbourhood(RichField neighbourhood) {
        this.neighbourhood = neighbourhood;
    }

    public RichStreet getXstreet() {
        return xstreet;
    }

    /**
     * Sets the cross street and its id together. setXstreetId alone leaves the street object
     * unchanged.
     */
    public void setXstreet(String xstreetId, RichStreet xstreet) {
        this.xstreet = xstreet;
        this.xstreetId = xstreetId;
    }

    public ACCountry getCountry() {
        return country;
    }

    public void setCountry(ACCountry country) {
        this.country = country;
    }

    public String getDoor() {
        return door;
    }

    public void setDoor(String door) {
        this.door = door;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

	public AddressMaskCode getMaskCode() {
		return maskCode;
	}

	/**
	 * No null or consistency check is made. A null here is stored and later returned by
	 * getMaskCode.
	 */
	public void setMaskCode(AddressMaskCode maskCode) {
		this.maskCode = maskCode;
	}
}
