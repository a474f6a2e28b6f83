/*
 * Immutable value holding the three pieces of a cross-street query: the text before the cross
 * mark, the mark itself, and the text after it. Equality and hashing compare all three fields and
 * allow nulls, so two splits of the same text at the same mark are interchangeable as set or map
 * keys.
 */
package com.fenvovel.onebox.parser.utils;

public class XStreetSplit {
    private String street;
    private String xMark;
    private String xStreet;

    public XStreetSplit(String street, String xMark, String xStreet) {
        this.street = street;
        this.xMark = xMark;
        this.xStreet = xStreet;
    }

    /**
     * @return the street
     */
    public String getStreet() {
        return street;
    }

    /**
     * @return the xMark
     */
    public String getxMark() {
        return xMark;
    }

    /**
     * @return the xStreet
     */
    public String getxStreet() {
        return xStreet;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        XStreetSplit that = (XStreetSplit) o;

        // Each field comparison treats two nulls as equal and a null against a non-null as
        // different.
        if (street != null ? !street.equals(that.street) : that.street != null)
            return false;
        if (xMark != null ? !xMark.equals(that.xMark) : that.xMark != null)
            return false;
        if (xStreet != null ? !xStreet.equals(that.xStreet) : that.xStreet != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = street != null ? street.hashCode() : 0;
        // Uses the usual 31-multiplier combination; a null field contributes 0, which stays
        // consistent with equals.
        result = 31 * result + (xMark != null ? xMark.hashCode() : 0);
        result = 31 * result + (xStreet != null ? xStreet.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "XStreetSplit{" +
                "street='" + street + '\'' +
                ", xMark='" + xMark + '\'' +
                ", xStreet='" + xStreet + '\'' +
                '}';
    }
}
