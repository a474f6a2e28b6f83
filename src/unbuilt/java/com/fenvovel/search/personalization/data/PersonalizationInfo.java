/*
 * Wraps a single PersonalRecord; toString prints the record, or an empty string when none is set.
 */
package com.fenvovel.search.personalization.data;

public class PersonalizationInfo {
     PersonalRecord personalRecord;

    public PersonalRecord getPersonalRecord() {
        return personalRecord;
    }

    public void setPersonalRecord(PersonalRecord personalRecord) {
        this.personalRecord = personalRecord;
    }

    @Override
    public String toString() {
        return personalRecord != null ? personalRecord.toString() : "";
    }
}
