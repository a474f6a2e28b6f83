/*
 * Holds five ParsedToken slots tagged BRAND, CONJ, STREET, XMARK and XSTREET, each starting as a
 * token with empty text, with value equality over all five.
 */
package com.fenvovel.onebox.parser.utils;

import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onebox.parser.datatypes.ParsedToken;

public class PoiXStreet {
    /**
     * Defaults mean an unset slot still carries its tag, so the getters return non-null until a
     * setter passes null.
     */
    private ParsedToken poi = new ParsedToken(Tag.BRAND, "");
    private ParsedToken conj = new ParsedToken(Tag.CONJ, "");
    private ParsedToken street = new ParsedToken(Tag.STREET, "");
    private ParsedToken xmark = new ParsedToken(Tag.XMARK, "");
    private ParsedToken xstreet = new ParsedToken(Tag.XSTREET, "");

    public ParsedToken getPoi() {
        return poi;
    }

    public void setPoi(ParsedToken poi) {
        this.poi = poi;
    }

    public ParsedToken getConj() {
        return conj;
    }

    public void setConj(ParsedToken conj) {
        this.conj = conj;
    }

    public ParsedToken getStreet() {
        return street;
    }

    public void setStreet(ParsedToken street) {
        this.street = street;
    }

    public ParsedToken getXmark() {
        return xmark;
    }

    public void setXmark(ParsedToken xmark) {
        this.xmark = xmark;
    }

    public ParsedToken getXstreet() {
        return xstreet;
    }

    public void setXstreet(ParsedToken xstreet) {
        this.xstreet = xstreet;
    }

    /**
     * Compares all five slots with ParsedToken.equals, null-safe; getClass is used, so a subclass
     * instance is never equal to a PoiXStreet.
     */
    @Override public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        PoiXStreet that = (PoiXStreet) o;

        if (poi != null ? !poi.equals(that.poi) : that.poi != null)
            return false;
        if (conj != null ? !conj.equals(that.conj) : that.conj != null)
            return false;
        if (street != null ? !street.equals(that.street) : that.street != null)
            return false;
        if (xmark != null ? !xmark.equals(that.xmark) : that.xmark != null)
            return false;
        return xstreet != null ? xstreet.equals(that.xstreet) : that.xstreet == null;
    }

    /**
     * Combines the same five slots as equals with the usual 31 multiplier, keeping equal objects
     * on equal hashes.
     */
    @Override public int hashCode() {
        int result = poi != null ? poi.hashCode() : 0;
        result = 31 * result + (conj != null ? conj.hashCode() : 0);
        result = 31 * result + (street != null ? street.hashCode() : 0);
        result = 31 * result + (xmark != null ? xmark.hashCode() : 0);
        result = 31 * result + (xstreet != null ? xstreet.hashCode() : 0);
        return result;
    }

    /**
     * Joins the five token strings with no separator; unlike equals and hashCode it needs every
     * slot non-null, since it calls toString on each.
     */
    @Override public String toString() {
        return poi.toString() + conj.toString() + street.toString() + xmark.toString()
                + xstreet.toString();
    }
}
