/*
 * Groups four Sentence slots named admin, street, xstreet and place, each starting as an empty
 * Sentence, and renders the non-empty ones as text.
 */
package com.fenvovel.onboard.search.wordsuggestion.datatype.internal;

public class MultiBoxQuery {
    private Sentence adminQuery;
    private Sentence streetQuery;
    private Sentence xstreetQuery;
    private Sentence placeQuery;

    /**
     * Starting every slot as an empty Sentence lets toString call isEmpty without null checks; the
     * setters must not store null or toString throws.
     */
    public MultiBoxQuery(){
        adminQuery = new Sentence();
        streetQuery = new Sentence();
        xstreetQuery = new Sentence();
        placeQuery = new Sentence();
    }

    public Sentence getAdminQuery() {
        return adminQuery;
    }

    public void setAdminQuery(Sentence adminQuery) {
        this.adminQuery = adminQuery;
    }

    public Sentence getStreetQuery() {
        return streetQuery;
    }

    public void setStreetQuery(Sentence streetQuery) {
        this.streetQuery = streetQuery;
    }

    public Sentence getXstreetQuery() {
        return xstreetQuery;
    }

    public void setXstreetQuery(Sentence xstreetQuery) {
        this.xstreetQuery = xstreetQuery;
    }

    public Sentence getPlaceQuery() {
        return placeQuery;
    }

    public void setPlaceQuery(Sentence placeQuery) {
        this.placeQuery = placeQuery;
    }

    /**
     * Emits "key=original; " for each non-empty slot in a fixed order. With only admin "A" and
     * place "P" set, the result is "admin=A; place=P; ", and all-empty slots give an empty string.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (!adminQuery.isEmpty()) {
            sb.append("admin=").append(adminQuery.getOriginalString()).append("; ");
        }
        if (!streetQuery.isEmpty()) {
            sb.append("street=").append(streetQuery.getOriginalString()).append("; ");
        }
        if (!xstreetQuery.isEmpty()) {
            sb.append("xstreet=").append(xstreetQuery.getOriginalString()).append("; ");
        }
        if (!placeQuery.isEmpty()) {
            sb.append("place=").append(placeQuery.getOriginalString()).append("; ");
        }
        return sb.toString();
    }
}
