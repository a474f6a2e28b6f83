/*
 * Holds one street's id, its admin-level name lists (street, city, county, locality, sub-locality,
 * state) and its postal code, so that two databases' views of the same street can be compared with
 * equals. The copy constructor duplicates each list through copy, while the setters store whatever
 * list they are given. equals and hashCode use all eight fields, the id included, so two streets
 * with identical names but different ids are unequal.
 */
package com.fenvovel.onboard.db.tools.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The admin fields and street names of a street, as compared between two databases. Each field
 * is a sorted list of names, or null when the street has no such level.
 */
public class Address
{
    private String id;

    private List<String> street;

    private List<String> city;

    private List<String> county;

    private List<String> locality;

    private List<String> subLocality;

    private List<String> state;

    private String postalcode;

    public Address()
    {
    }

    /**
     * A copy of source; the lists are copied too, so changing them leaves source as it was.
     */
    public Address(Address source)
    {
        this.id = source.id;
        this.street = copy(source.street);
        this.city = copy(source.city);
        this.county = copy(source.county);
        this.locality = copy(source.locality);
        this.subLocality = copy(source.subLocality);
        this.state = copy(source.state);
        this.postalcode = source.postalcode;
    }

    /**
     * Keeps null as null instead of making an empty list, because equals treats null and an empty
     * list as different; this keeps a copy equal to its source.
     */
    private static List<String> copy(List<String> list)
    {
        return list == null ? null : new ArrayList<>(list);
    }

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public List<String> getStreet()
    {
        return street;
    }

    /**
     * The list is stored by reference, not copied, so a caller changing it afterwards changes this
     * address and its hashCode; an address held in a hash set must not be mutated that way.
     */
    public void setStreet(List<String> street)
    {
        this.street = street;
    }

    public List<String> getCity()
    {
        return city;
    }

    public void setCity(List<String> city)
    {
        this.city = city;
    }

    public List<String> getCounty()
    {
        return county;
    }

    public void setCounty(List<String> county)
    {
        this.county = county;
    }

    public List<String> getLocality()
    {
        return locality;
    }

    public void setLocality(List<String> locality)
    {
        this.locality = locality;
    }

    public List<String> getSubLocality()
    {
        return subLocality;
    }

    public void setSubLocality(List<String> subLocality)
    {
        this.subLocality = subLocality;
    }

    public List<String> getState()
    {
        return state;
    }

    public void setState(List<String> state)
    {
        this.state = state;
    }

    public String getPostalcode()
    {
        return postalcode;
    }

    public void setPostalcode(String postalcode)
    {
        this.postalcode = postalcode;
    }

    /**
     * Every field counts, the id included.
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        if (!(o instanceof Address))
            return false;
        Address that = (Address) o;
        // List comparison is order-sensitive: city ["A", "B"] differs from ["B", "A"], and a null
        // list differs from an empty one.
        return Objects.equals(id, that.id) && Objects.equals(street, that.street) && Objects.equals(city, that.city)
            && Objects.equals(county, that.county) && Objects.equals(locality, that.locality)
            && Objects.equals(subLocality, that.subLocality) && Objects.equals(state, that.state)
            && Objects.equals(postalcode, that.postalcode);
    }

    @Override
    public int hashCode()
    {
        // Hashes the same eight fields that equals compares, so equal addresses get equal hashes.
        return Objects.hash(id, street, city, county, locality, subLocality, state, postalcode);
    }

    @Override
    public String toString()
    {
        return "Address{" +
            "id='" + id + '\'' +
            ", street=" + street +
            ", city=" + city +
            ", county=" + county +
            ", locality=" + locality +
            ", subLocality=" + subLocality +
            ", state=" + state +
            ", postalcode='" + postalcode + '\'' +
            '}';
    }
}
