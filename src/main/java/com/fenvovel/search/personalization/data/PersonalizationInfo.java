/*
 * Pairs a user id with the PersonalRecord that carries that user's preference lists. Nothing links
 * the two values, so a caller must set a matching id and record.
 */
package com.fenvovel.search.personalization.data;

/**
 * user personalization profile.
 * 
 *
 */
public class PersonalizationInfo {

    /** user id */
    private String userId;

    /** user preference. */
    private PersonalRecord personalRecord;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public PersonalRecord getPersonalRecord() {
        return personalRecord;
    }

    public void setPersonalRecord(PersonalRecord personalRecord) {
        this.personalRecord = personalRecord;
    }

    @Override
    public String toString() {
        // The record part comes from PersonalRecord.toString, which lists only how many entries of
        // each kind it holds, not the entries themselves.
        StringBuilder sb = new StringBuilder();
        sb.append("PersonalizationInfo [userId=");
        sb.append(userId);
        sb.append(", personalRecord=");
        sb.append(personalRecord);
        sb.append("]");
        return sb.toString();
    }

}
