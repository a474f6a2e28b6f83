package com.fenvovel.onboard.search.autosuggest.datatypes;

/**
 * The two streets of a cross-street query and the mark that joined them in the query, such as
 * "&" or "and". All three stay null until the query is found to be a cross-street query.
 */
public class CrossStreetQueryData {

    private String street;

    private String xstreet;

    private String crossStreetToken;

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getXstreet() {
        return xstreet;
    }

    public void setXstreet(String xstreet) {
        this.xstreet = xstreet;
    }

    public String getCrossStreetToken() {
        return crossStreetToken;
    }

    public void setCrossStreetToken(String crossStreetToken) {
        this.crossStreetToken = crossStreetToken;
    }
}
