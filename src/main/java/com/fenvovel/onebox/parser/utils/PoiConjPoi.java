/*
 * Holds a parsed pattern of two POI tokens joined by a conjunction token, plus two more tokens
 * labelled query and anchor that callers assign on their own. The three chain tokens start as
 * empty-text placeholders tagged BRAND, CONJ and BRAND, so they are non-null until a setter
 * replaces them. queryPoi and anchorPoi start null. Equality and hashing cover all five fields.
 */
package com.fenvovel.onebox.parser.utils;

import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onebox.parser.datatypes.ParsedToken;

/**
 * <p>
 * Title: PoiConjPoi
 * </p>
 * <p/>
 * <p>
 * Description: This class represent two poi with a conj tag chain,
 * </p>
 */
public class PoiConjPoi {

    private ParsedToken poi1 = new ParsedToken(Tag.BRAND, "");
    private ParsedToken conj = new ParsedToken(Tag.CONJ, "");
    private ParsedToken poi2 = new ParsedToken(Tag.BRAND, "");

    /**
     * Left null until set; nothing in this class fills them from poi1 or poi2.
     */
    private ParsedToken queryPoi;
    private ParsedToken anchorPoi;

    public ParsedToken getPoi1() {
        return poi1;
    }

    public void setPoi1(ParsedToken poi1) {
        this.poi1 = poi1;
    }

    public ParsedToken getConj() {
        return conj;
    }

    public void setConj(ParsedToken conj) {
        this.conj = conj;
    }

    public ParsedToken getPoi2() {
        return poi2;
    }

    public void setPoi2(ParsedToken poi2) {
        this.poi2 = poi2;
    }

    public ParsedToken getQueryPoi() {
        return queryPoi;
    }

    public void setQueryPoi(ParsedToken queryPoi) {
        this.queryPoi = queryPoi;
    }

    public ParsedToken getAnchorPoi() {
        return anchorPoi;
    }

    public void setAnchorPoi(ParsedToken anchorPoi) {
        this.anchorPoi = anchorPoi;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        PoiConjPoi poi = (PoiConjPoi) o;

        // Each field is compared null-safely: two nulls match, a null against a non-null does not,
        // and otherwise ParsedToken.equals decides.
        if (poi1 != null ? !poi1.equals(poi.poi1) : poi.poi1 != null)
            return false;
        if (conj != null ? !conj.equals(poi.conj) : poi.conj != null)
            return false;
        if (poi2 != null ? !poi2.equals(poi.poi2) : poi.poi2 != null)
            return false;
        if (queryPoi != null ? !queryPoi.equals(poi.queryPoi) : poi.queryPoi != null)
            return false;
        return anchorPoi != null ? anchorPoi.equals(poi.anchorPoi) : poi.anchorPoi == null;

    }

    @Override
    public int hashCode() {
        // Folds the same five fields that equals compares, multiplying by 31 at each step and
        // counting null as 0, so equal objects get equal hashes.
        int result = poi1 != null ? poi1.hashCode() : 0;
        result = 31 * result + (conj != null ? conj.hashCode() : 0);
        result = 31 * result + (poi2 != null ? poi2.hashCode() : 0);
        result = 31 * result + (queryPoi != null ? queryPoi.hashCode() : 0);
        result = 31 * result + (anchorPoi != null ? anchorPoi.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Prints only the token text of poi1 and poi2. It dereferences both, so it throws
        // NullPointerException if either has been set to null.
        return "PoiConjPoi{" +
                "poi1=" + poi1.getToken() +
                ", poi2=" + poi2.getToken() +
                '}';
    }
}
