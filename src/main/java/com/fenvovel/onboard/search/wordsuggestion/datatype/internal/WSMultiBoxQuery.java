/*
 * Bundles the entity queries of four boxes, admin, street, cross street and place, and each box is
 * read and replaced through its own getter and setter.
 */
package com.fenvovel.onboard.search.wordsuggestion.datatype.internal;

/**
 * This class include each EntityQueries of the MultiBoxQuery
 */
public class WSMultiBoxQuery {
    private WSEntityQuery admin; // ADMIN box query

    private WSEntityQuery street; // STREET box query

    private WSEntityQuery xstreet; // XSTREET box query

    private WSEntityQuery place; // PLACE box query

    /**
     * Each box starts as an empty WSEntityQuery whose normalized text is "", so its isEmpty()
     * reports true and toString works before any setter runs.
     */
    public WSMultiBoxQuery() {
        this.admin = new WSEntityQuery();
        this.street = new WSEntityQuery();
        this.xstreet = new WSEntityQuery();
        this.place = new WSEntityQuery();
    }

    public WSEntityQuery getAdmin() { return admin;}
    public void setAdmin(WSEntityQuery admin) { this.admin = admin; }

    public WSEntityQuery getStreet() {
        return street;
    }
    public void setStreet(WSEntityQuery street) {
        this.street = street;
    }

    public WSEntityQuery getXStreet() {
        return xstreet;
    }
    public void setXStreet(WSEntityQuery xstreet) {
        this.xstreet = xstreet;
    }

    public WSEntityQuery getPlace() {
        return place;
    }

    public void setPlace(WSEntityQuery place) {
        this.place = place;
    }

    /**
     * Writes the boxes in a fixed order. Each entity query prints two lines, so a box appears as
     * "Admin->Original: x" followed by "Normalized: y", and the whole output ends with a newline.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Admin->").append(admin.toString()).append("\n");
        sb.append("Street->").append(street.toString()).append("\n");
        sb.append("XStreet->").append(xstreet.toString()).append("\n");
        sb.append("Place->").append(place.toString()).append("\n");

        return sb.toString();
    }
}
