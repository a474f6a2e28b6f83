package com.fenvovel.search.personalization.data.preference;

/**
 * A query the user typed before, with how often.
 */
public class QueryPreference implements PersonalizationPreference {
    private String query;

    private int freq;

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public int getFreq() {
        return freq;
    }

    public void setFreq(int freq) {
        this.freq = freq;
    }
}
