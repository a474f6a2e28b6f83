/*
 * Holds three lists of zip strings, each of which may be left null, and merges them into one set
 * of distinct names on request.
 */
package com.fenvovel.onboard.search.address.datatype.rich;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RichZip {

    private List<String> zips;
    private List<String> richZips;
    private List<String> richZipLats;

    public List<String> getZips() {
        return zips;
    }

    public void setZips(List<String> zips) {
        this.zips = zips;
    }

    public List<String> getRichZips() {
        return richZips;
    }

    public void setRichZips(List<String> richZips) {
        this.richZips = richZips;
    }

    public List<String> getRichZipLats() {
        return richZipLats;
    }

    public void setRichZipLats(List<String> richZipLats) {
        this.richZipLats = richZipLats;
    }

    /**
     * Builds a new set on every call and skips any list that is null; a string present in several
     * lists appears once, e.g. zips [A, B] and richZips [B] give {A, B}. Order is not kept.
     */
    public Set<String> getAllNames() {
        Set<String> allNames = new HashSet<String>();
        if (zips != null) {
            allNames.addAll(zips);
        }
        if (richZips != null) {
            allNames.addAll(richZips);
        }
        if (richZipLats != null) {
            allNames.addAll(richZipLats);
        }

        return allNames;
    }

}
