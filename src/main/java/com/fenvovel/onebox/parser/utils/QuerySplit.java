/*
 * Mutable holder for the pieces of a split query: street, door, brand, conj, street body, street
 * type and a token count. The constructors fill different subsets, leaving the other strings null
 * and tokenSize at 0. Equality and hashing read only street, door, brand and tokenSize, so splits
 * differing only in conj, body or type count as equal in sets and maps.
 */
package com.fenvovel.onebox.parser.utils;

public class QuerySplit {

    private String street;

    private String door;

    private String brand;

    private String conj;

    private String streetBody;

    private String streetType;

    /**
     * No constructor sets this; it stays 0 until setTokenSize is called, and it takes part in
     * equals and hashCode.
     */
    private int tokenSize = 0;

    public void setStreet(String street) {
        this.street = street;
    }

    public void setDoor(String door) {
        this.door = door;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public void setConj(String conj) {
        this.conj = conj;
    }

    public void setStreetBody(String streetBody) {
        this.streetBody = streetBody;
    }

    public void setStreetType(String streetType) {
        this.streetType = streetType;
    }

    public void setTokenSize(int tokenSize) {
        this.tokenSize = tokenSize;
    }

    public String getStreet() {
        return street;
    }

    public String getDoor() {
        return door;
    }

    public String getBrand() {
        return brand;
    }

    public int getTokenSize() {
        return tokenSize;
    }

    public String getConj() {
        return conj;
    }

    public String getStreetBody() {
        return streetBody;
    }

    public String getStreetType() {
        return streetType;
    }

    public QuerySplit(String street, String door, String brand, String streetBody,
            String streetType) {
        this.street = street;
        this.door = door;
        this.brand = brand;
        this.streetBody = streetBody;
        this.streetType = streetType;
    }

    /**
     * Leaves brand and conj null, so for equality this matches a two-argument split with the same
     * street and door.
     */
    public QuerySplit(String street, String door, String streetBody, String streetType) {
        this.street = street;
        this.door = door;
        this.streetBody = streetBody;
        this.streetType = streetType;
    }

    public QuerySplit(String street, String door, String brand) {
        this.street = street;
        this.door = door;
        this.brand = brand;
    }

    public QuerySplit(String street, String door) {
        this.street = street;
        this.door = door;
    }

    /**
     * All strings start null and tokenSize 0; fields are then filled through the setters.
     */
    public QuerySplit() {
        super();
    }

    /**
     * Uses instanceof rather than a class check, so a subclass instance can equal a QuerySplit;
     * conj, streetBody and streetType are ignored.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof QuerySplit))
            return false;

        QuerySplit that = (QuerySplit) o;

        if (tokenSize != that.tokenSize)
            return false;
        if (street != null ? !street.equals(that.street) : that.street != null)
            return false;
        if (door != null ? !door.equals(that.door) : that.door != null)
            return false;
        return brand != null ? brand.equals(that.brand) : that.brand == null;
    }

    /**
     * Hashes exactly the four fields equals compares, so equal splits always share a hash.
     */
    @Override
    public int hashCode() {
        int result = street != null ? street.hashCode() : 0;
        result = 31 * result + (door != null ? door.hashCode() : 0);
        result = 31 * result + (brand != null ? brand.hashCode() : 0);
        result = 31 * result + tokenSize;
        return result;
    }
}
