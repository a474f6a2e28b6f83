/*
 * A mutable holder for what an analysis of unified candidates found: whether the query looks like
 * a street, cross-street, brand, admin or door search. It also holds a list of tags. The flags
 * start false and the list starts empty until a setter changes them. The getters are named
 * is...Search and each one reads the matching has... field.
 */
package com.fenvovel.onboard.search.unifiedautosuggest.commons;

import com.fenvovel.query.knowledge.Tag;

import java.util.ArrayList;
import java.util.List;

public class UnifiedCandidatesAnalyzedResult {

    /**
     * Every flag defaults to false, so a search kind counts as found only when its setter is
     * called with true.
     */
    private boolean hasStreet = false;
    private boolean hasXStreet = false;
    private boolean hasBrand = false;
    private boolean hasAdmin = false;
    private boolean hasDoor = false;
    /**
     * Starts as an empty list, so readers need no null check unless a setter stores null.
     */
    private List<Tag> crossStreetAdminList = new ArrayList<Tag>();


    //getter setter

    public boolean isStreetSearch() {
        return hasStreet;
    }

    public void setHasStreet(boolean hasStreet) {
        this.hasStreet = hasStreet;
    }

    public boolean isXStreetSearch() {
        return hasXStreet;
    }

    public void setHasXStreet(boolean hasXStreet) {
        this.hasXStreet = hasXStreet;
    }

    public boolean isBrandSearch() {
        return hasBrand;
    }

    public void setHasBrand(boolean hasBrand) {
        this.hasBrand = hasBrand;
    }

    public boolean isAdminSearch() {
        return hasAdmin;
    }

    public void setHasAdmin(boolean hasAdmin) {
        this.hasAdmin = hasAdmin;
    }

    public boolean isDoorSearch() {
        return hasDoor;
    }

    public void setHasDoor(boolean hasDoor) {
        this.hasDoor = hasDoor;
    }

    public List<Tag> getCrossStreetAdminList() {
        return crossStreetAdminList;
    }

    /**
     * Stores the given reference as is, so later changes to that list show through the getter.
     */
    public void setCrossStreetAdminList(List<Tag> crossStreetAdminList) {
        this.crossStreetAdminList = crossStreetAdminList;
    }
}
