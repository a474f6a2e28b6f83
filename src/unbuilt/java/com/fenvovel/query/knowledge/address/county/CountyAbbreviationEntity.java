/*
 * Holds one row of the county abbreviation table: country, language, county name, optional
 * abbreviation, name type and id. Identity covers only country, language and county name, compared
 * without regard to case. Two rows for the same name and language with different abbreviations or
 * ids therefore count as equal, and so collapse into one entry in a hash-based set.
 */
package com.fenvovel.query.knowledge.address.county;

import static com.fenvovel.address.common.helper.StringHelper.caseInsensitiveHash;

public class CountyAbbreviationEntity {
    private String country;
    private String languageCode;
    private String countyName;
    private String countyAbbr;
    private String nameType;
    private String id;

    public CountyAbbreviationEntity(String country, String languageCode, String countyName,
                                    String countyAbbr, String nameType, String id) {
        this.country = country;
        this.languageCode = languageCode;
        this.countyName = countyName;
        this.countyAbbr = countyAbbr;
        this.nameType = nameType;
        this.id = id;
    }

    /**
     * Leaves abbreviation, name type and id null; the lookup helpers skip a null abbreviation as
     * empty.
     */
    public CountyAbbreviationEntity(String country, String languageCode, String countyName) {
        this.country = country;
        this.languageCode = languageCode;
        this.countyName = countyName;
    }

    public String getCountry() {
        return country;
    }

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

    /**
     * Uses the case-insensitive hash helper on exactly the three fields that equals compares, so
     * that objects which are equal get equal hashes.
     */
    @Override
    public int hashCode() {
        return caseInsensitiveHash(this.country) + caseInsensitiveHash(this.languageCode) + caseInsensitiveHash(this.countyName);
    }

    /**
     * Compares country, language and county name ignoring case; abbreviation, name type and id
     * play no part.
     */
    @Override
    public boolean equals(Object obj) {
        CountyAbbreviationEntity other = (CountyAbbreviationEntity) obj;
        return this.country.equalsIgnoreCase(other.getCountry())
                && this.languageCode.equalsIgnoreCase(other.getLanguageCode())
                && this.countyName.equalsIgnoreCase(other.getCountyName());
    }

    /**
     * The output leaves out the id.
     */
    @Override
    public String toString() {
        return "StateAbbrInfo [country=" + country + ", languageCode=" + languageCode
                + ", countyName=" + countyName + ", stateAbbr=" + countyAbbr + ", nameType="
                + nameType + "]";
    }

}
