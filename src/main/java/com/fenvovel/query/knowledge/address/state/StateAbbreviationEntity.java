/*
 * Carries one state name for a country and language, with its abbreviation, name type and id.
 * Equality compares only country, language code and state name, ignoring case, so such a key finds
 * its row regardless of the row's abbreviation or id.
 */
package com.fenvovel.query.knowledge.address.state;

import static com.fenvovel.address.common.helper.StringHelper.caseInsensitiveHash;

/**
 * One row of the state abbreviation file. Rows that share an id name the same state.
 */
public class StateAbbreviationEntity {
    private String country;
    private String languageCode;
    private String stateName;
    private String stateAbbr;
    private String nameType;
    private String id;

    public StateAbbreviationEntity(String country, String languageCode, String stateName,
                                    String stateAbbr, String nameType, String id) {
        this.country = country;
        this.languageCode = languageCode;
        this.stateName = stateName;
        this.stateAbbr = stateAbbr;
        this.nameType = nameType;
        this.id = id;
    }

    /**
     * Leaves the abbreviation, name type and id null. That is enough for a lookup key, since
     * hashCode and equals read only the three fields set here.
     */
    public StateAbbreviationEntity(String country, String languageCode, String stateName) {
        this.country = country;
        this.languageCode = languageCode;
        this.stateName = stateName;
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

    public String getStateName() {
        return stateName;
    }



    public String getStateAbbr() {
        return stateAbbr;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Only country, language code and state name take part in hashing and equality. All three
     * must be non-null here, and the abbreviation, name type and id are ignored.
     */
    @Override
    public int hashCode() {
        // Adds the three hashes, so the sum does not depend on which field holds which value:
        // country "A" with language "B" hashes the same as country "B" with language "A". Equals
        // still tells such entries apart.
        return caseInsensitiveHash(this.country) + caseInsensitiveHash(this.languageCode)
                + caseInsensitiveHash(this.stateName);
    }

    @Override
    public boolean equals(Object obj) {
        StateAbbreviationEntity other = (StateAbbreviationEntity) obj;
        // Each field is compared with equalsIgnoreCase, so "USA", "en", "Texas" equals "usa",
        // "EN", "TEXAS".
        return this.country.equalsIgnoreCase(other.getCountry())
                && this.languageCode.equalsIgnoreCase(other.getLanguageCode())
                && this.stateName.equalsIgnoreCase(other.getStateName());
    }

    @Override
    public String toString() {
        // The id is left out of this text.
        return "StateAbbrInfo [country=" + country + ", languageCode=" + languageCode
                + ", stateName=" + stateName + ", stateAbbr=" + stateAbbr + ", nameType="
                + nameType + "]";
    }

}
