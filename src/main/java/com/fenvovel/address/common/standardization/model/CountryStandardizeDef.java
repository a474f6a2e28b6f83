/*
 * Holds one country's standardization setup as read from JSON: a country code, an optional
 * language and, for each address component (admin, door, postal, state, street, unit name), an
 * ordered list of StandardizerName values. StandardizerUtils deserializes a list of these with
 * Gson and indexes them by country, or by country plus language.
 */
package com.fenvovel.address.common.standardization.model;

import com.fenvovel.address.common.standardization.command.enumeration.StandardizerName;

import java.util.List;

public class CountryStandardizeDef {

    /**
     * Gson fills fields by name, so each field name here is the key expected in Standardizer.json,
     * and renaming one leaves it null for every loaded entry. The country is uppercased when used
     * as a map key, so "us" and "US" give the same key.
     */
    private String country;

    /**
     * When blank, the entry is keyed by country alone; otherwise it is keyed by country followed
     * directly by language, e.g. "CA" and "FR" give "CAFR".
     */
    private String language;

    private List<StandardizerName> adminStandardizerList;

    /**
     * Unlike the other lists this field has no "List" suffix, so its JSON key is
     * "doorStandardizer".
     */
    private List<StandardizerName>  doorStandardizer;

    private List<StandardizerName>  postalStandardizerList;

    private List<StandardizerName>  stateStandardizerList;

    private List<StandardizerName>  streetStandardizerList;

    private List<StandardizerName>  unitNameStandardizerList;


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

    public List<StandardizerName> getAdminStandardizerList() {
        return adminStandardizerList;
    }

    public void setAdminStandardizerList(List<StandardizerName> adminStandardizerList) {
        this.adminStandardizerList = adminStandardizerList;
    }

    public List<StandardizerName> getDoorStandardizer() {
        return doorStandardizer;
    }

    public void setDoorStandardizer(List<StandardizerName> doorStandardizer) {
        this.doorStandardizer = doorStandardizer;
    }

    public List<StandardizerName> getPostalStandardizerList() {
        return postalStandardizerList;
    }

    public void setPostalStandardizerList(List<StandardizerName> postalStandardizerList) {
        this.postalStandardizerList = postalStandardizerList;
    }

    public List<StandardizerName> getStateStandardizerList() {
        return stateStandardizerList;
    }

    public void setStateStandardizerList(List<StandardizerName> stateStandardizerList) {
        this.stateStandardizerList = stateStandardizerList;
    }

    public List<StandardizerName> getStreetStandardizerList() {
        return streetStandardizerList;
    }

    public void setStreetStandardizerList(List<StandardizerName> streetStandardizerList) {
        this.streetStandardizerList = streetStandardizerList;
    }

    public List<StandardizerName> getUnitNameStandardizerList() {
        return unitNameStandardizerList;
    }

    public void setUnitNameStandardizerList(List<StandardizerName> unitNameStandardizerList) {
        this.unitNameStandardizerList = unitNameStandardizerList;
    }
}
