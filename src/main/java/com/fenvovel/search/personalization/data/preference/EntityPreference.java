/*
 * Holds one place or address preference as plain fields, each read and replaced through its own
 * accessor with no checks or normalization. Gson's SerializedName maps the snake_case keys
 * entity_id, entity_type, entity_name, entity_names and house_number onto the camel-case fields,
 * while the other fields use their own names as keys. A display name comes either from entityName
 * or from the per-language entityNames list, and nothing here keeps the two in step.
 */
package com.fenvovel.search.personalization.data.preference;

import com.fenvovel.onboard.commons.datatypes.GeoPoint;
import com.fenvovel.onboard.commons.tag.Tag;
import com.google.gson.annotations.SerializedName;
import java.util.ArrayList;
import java.util.List;

/**
 * A place or address the user went to or searched for, with how often.
 */
public class EntityPreference implements PersonalizationPreference {
    /**
     * Only a getter exists for this id, so outside code can read it but not assign it directly.
     */
    @SerializedName("entity_id")
    private String entityId;

    @SerializedName("entity_type")
    private Tag entityType;

    @SerializedName("entity_name")
    private String entityName;

    /**
     * Starts as an empty list, so a new instance returns an empty list rather than null until a
     * setter or input replaces it.
     */
    @SerializedName("entity_names")
    private List<EntityName> entityNames = new ArrayList<>();

    @SerializedName("house_number")
    private String houseNumber;

    private String street;

    private String locality;

    private String city;

    private String county;

    private String state;

    private String postalcode;

    private String country;

    /**
     * Null when no location is given, and nothing derives it from the address fields.
     */
    private GeoPoint location;

    /**
     * Defaults to 0 when unset, and any value, including a negative one, is stored as given.
     */
    private int freq;

    public String getEntityId() {
        return entityId;
    }

    public Tag getEntityType() {
        return entityType;
    }

    public void setEntityType(Tag entityType) {
        this.entityType = entityType;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public List<EntityName> getEntityNames() {
        return entityNames;
    }

    /**
     * The list is stored by reference, so later changes to the caller's list show through this
     * object.
     */
    public void setEntityNames(List<EntityName> entityNames) {
        this.entityNames = entityNames;
    }

    public String getHouseNumber() {
        return houseNumber;
    }

    public void setHouseNumber(String houseNumber) {
        this.houseNumber = houseNumber;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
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

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public GeoPoint getLocation() {
        return location;
    }

    public void setLocation(GeoPoint location) {
        this.location = location;
    }

    public int getFreq() {
        return freq;
    }

    public void setFreq(int freq) {
        this.freq = freq;
    }

    /**
     * One localized name: the text and its language tag, both kept as free strings.
     */
    public static class EntityName {
        private String name;

        private String lang;

        public EntityName() {
        }

        public EntityName(String name, String lang) {
            this.name = name;
            this.lang = lang;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getLang() {
            return lang;
        }

        public void setLang(String lang) {
            this.lang = lang;
        }

        @Override
        public String toString() {
            // Returns only the name and drops the language, so it returns null when no name is
            // set.
            return name;
        }
    }
}
