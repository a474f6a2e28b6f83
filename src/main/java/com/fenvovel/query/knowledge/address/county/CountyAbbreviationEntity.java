/*
 * Stores one county abbreviation record as six mutable strings, filled by the constructors or
 * setters. Equality ignores the abbreviation, name type and id. Two rows for the same country,
 * language and county therefore act as one key in a hash set or map. The three-argument
 * constructor yields an instance equal to any full row with the same three values.
 */
package com.fenvovel.query.knowledge.address.county;

import static com.fenvovel.address.common.helper.StringHelper.caseInsensitiveHash;

/**
 * One row of the county abbreviation file. Identity covers only country, language code and county
 * name, compared ignoring case. Rows that differ only in abbreviation, name type or id are equal.
 */
public class CountyAbbreviationEntity {
    private String country;
    private String languageCode;
    private String countyName;
    private String countyAbbr;
    private String nameType;
    private String id;

    public CountyAbbreviationEntity(String country, String languageCode, String countyName, String countyAbbr, String nameType, String id) {
        this.country = country;
        this.languageCode = languageCode;
        this.countyName = countyName;
        this.countyAbbr = countyAbbr;
        this.nameType = nameType;
        this.id = id;
    }

    /**
     * Leaves the abbreviation, name type and id null.
     */
    public CountyAbbreviationEntity(String country, String languageCode, String countyName) {
        this.country = country;
        this.languageCode = languageCode;
        this.countyName = countyName;
    }

    public String getCountry() {
        return country;
    }

    /**
     * Country, language code and county name feed hashCode, so changing them on an instance
     * already stored in a hash-based collection leaves it filed under its old hash.
     */
    public void setCountry(String country) {
        this.country = country;
    }

    public String getLanguageCode() {
        return languageCode;
    }

    public void setLanguageCode(String languageCode) {
        this.languageCode = languageCode;
    }


    public String getNameType() {
        return nameType;
    }

    public void setNameType(String nameType) {
        this.nameType = nameType;
    }

    public String getCountyName() {
        return countyName;
    }

    public void setCountyName(String countyName) {
        this.countyName = countyName;
    }

    public String getCountyAbbr() {
        return countyAbbr;
    }

    public void setCountyAbbr(String countyAbbr) {
        this.countyAbbr = countyAbbr;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public int hashCode() {
        // Country, language code and county name must all be non-null before hashing or comparing.
        return caseInsensitiveHash(country) + caseInsensitiveHash(languageCode) + caseInsensitiveHash(countyName);
    }

    @Override
    public boolean equals(Object obj) {
        // obj must be a non-null CountyAbbreviationEntity: any other type fails at the cast, and
        // null fails at the first getter call.
        CountyAbbreviationEntity entity = (CountyAbbreviationEntity)obj;
        // The receiver's three fields must be non-null. A null field on the argument just makes
        // the result false, because equalsIgnoreCase returns false for null.
        if(country.equalsIgnoreCase(entity.getCountry())
                && languageCode.equalsIgnoreCase(entity.getLanguageCode())
                && countyName.equalsIgnoreCase(entity.getCountyName())){
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        // The id is not printed, and the county abbreviation appears under the label stateAbbr.
        return "StateAbbrInfo [country=" + country + ", languageCode=" + languageCode
                + ", countyName=" + countyName + ", stateAbbr=" + countyAbbr
                + ", nameType=" + nameType + "]";
    }
}
