/*
 * Holds one point of interest with separate display and navigation data (point, door number,
 * street names), a set of names, administrative fields, an airport code and a list of importance
 * tags. The add methods create their collection on first use, so a fresh object needs no setup
 * before adding. The set methods replace a whole collection, including with null. isAirport,
 * isTopBrand and isLandmark all read the same importance list, so one tag can satisfy more than
 * one of them.
 */
package com.fenvovel.onboard.commons.datatypes;

import com.fenvovel.onboard.index.address.street.RichName;
import com.fenvovel.onboard.search.address.datatype.rich.RichCity;
import com.fenvovel.onboard.search.address.datatype.rich.RichField;
import com.fenvovel.onboard.search.address.datatype.rich.RichState;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RichPOI {
    private String id;
    // point
    private GeoPoint displayPoint;
    // door num
    private String displayDoor;
    /**
     * Null until setDisplayStreet or addDisplayStreet runs; as a set, names that are equal to one
     * already present are not stored twice.
     */
    private Set<RichName> displayStreet;
    private GeoPoint navPoint;
    private String navDoor;
    private Set<RichName> navStreet;
    /**
     * Null until set or added to; getNames hides the null from readers.
     */
    private Set<RichName> names;

    private String country;
    private RichState state;
    private RichField county;
    private RichCity city;
    private RichField locality;
    private String postalCode;

    /**
     * Null until setImportance or addImportance runs; being a list, it keeps duplicates and
     * insertion order.
     */
    private List<PoiImportance> importantceList;
    private String airportCode;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }


    public String getDisplayDoor() {
        return displayDoor;
    }

    public void setDisplayDoor(String displayDoor) {
        this.displayDoor = displayDoor;
    }

    public String getNavDoor() {
        return navDoor;
    }

    public void setNavDoor(String navDoor) {
        this.navDoor = navDoor;
    }

    public Set<RichName> getDisplayStreet() {
        return displayStreet;
    }

    public void setDisplayStreet(Set<RichName> displayStreet) {
        this.displayStreet = displayStreet;
    }

    /**
     * Creates the set lazily, so the first call on a new object works without a prior
     * setDisplayStreet; a null argument is added like any other value.
     */
    public void addDisplayStreet(RichName displayStreet) {
        if( null == this.displayStreet ) {
            this.displayStreet = new HashSet();
        }

        this.displayStreet.add( displayStreet );
    }

    public Set<RichName> getNavStreet() {
        return navStreet;
    }

    public void setNavStreet(Set<RichName> navStreet) {
        this.navStreet = navStreet;
    }

    /**
     * Same lazy creation as addDisplayStreet, but for the navigation street set.
     */
    public void addNavStreet(RichName navStreet) {
        if( null == this.navStreet ) {
            this.navStreet = new HashSet();
        }

        this.navStreet.add( navStreet );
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

    /**
     * Returns a new empty set when names is null, so callers can iterate without a null check;
     * adding to that returned set stores nothing here, so use addName or setNames to record names.
     */
    public Set<RichName> getNames() {
        if( names == null ) {
            return new HashSet<>();
        }
        return names;
    }

    public void setNames(Set<RichName> names) {
        this.names = names;
    }

    /**
     * Creates the set on first use; adding a name equal to one already present leaves the set
     * unchanged.
     */
    public void addName(RichName name) {
        if( null == this.names ) {
            this.names = new HashSet();
        }

        this.names.add( name );
    }

    public void setCounty(RichField county) {
        this.county = county;
    }

    public RichField getCounty() {
        return county;
    }

    public RichField getLocality() {
        return locality;
    }

    public void setLocality(RichField locality) {
        this.locality = locality;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public GeoPoint getDisplayPoint() {
        return displayPoint;
    }

    public void setDisplayPoint(GeoPoint displayPoint) {
        this.displayPoint = displayPoint;
    }

    public GeoPoint getNavPoint() {
        return navPoint;
    }

    public void setNavPoint(GeoPoint navPoint) {
        this.navPoint = navPoint;
    }

    /**
     * Replaces the whole list; passing null makes all three is-checks return false.
     */
    public void setImportance(List<PoiImportance> importantceList) {
        this.importantceList = importantceList;
    }

    /**
     * Creates the list on first use; adding AIRPORT twice leaves two entries, which the contains
     * checks treat like one.
     */
    public void addImportance(PoiImportance importance) {
        if( null == importantceList ) {
            importantceList = new ArrayList<>();
        }
        importantceList.add( importance );
    }

    public List<PoiImportance> getImpportanceList() {
        return importantceList;
    }

    public void setAirportCode(String airportCode) {
        this.airportCode = airportCode;
    }

    /**
     * Maps an unset code to an empty string, so callers can compare or concatenate without a null
     * check.
     */
    public String getAirportCode() {
        if( null == airportCode ) {
            return "";
        }
        return airportCode;
    }

    /**
     * A null or empty list counts as not an airport.
     */
    public boolean isAirport() {
        if( null == importantceList || importantceList.isEmpty() ) {
            return false;
        }
        return importantceList.contains(PoiImportance.AIRPORT);
    }

    /**
     * True for either TOPBRAND or POPULARCATEGORY; for example, a list holding only
     * POPULARCATEGORY returns true.
     */
    public boolean isTopBrand() {
        if( null == importantceList || importantceList.isEmpty() ) {
            return false;
        }
        return importantceList.contains(PoiImportance.TOPBRAND) || importantceList.contains(PoiImportance.POPULARCATEGORY);
    }

    /**
     * True for any of NATIONAL, STATE or CITY; a list [AIRPORT, CITY] makes both this and
     * isAirport return true.
     */
    public boolean isLandmark() {
        if( null == importantceList || importantceList.isEmpty() ) {
            return false;
        }
        return importantceList.contains(PoiImportance.NATIONAL) || importantceList.contains(PoiImportance.STATE) || importantceList.contains(PoiImportance.CITY);
    }
}
