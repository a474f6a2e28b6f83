package com.fenvovel.onboard.search.address.datatype.rich;

import java.util.List;

/**
 * Three postal code string lists. None is initialised, so each getter returns null until its
 * setter is called.
 */
public class RichZip {
    private List<String> zips;
    private List<String> richZips;
    private List<String> richZipLats;

    /**
     * @return the zips
     */
    public List<String> getZips() {
        return zips;
    }

    /**
     * @param zips
     *            the zips to set
     */
    public void setZips(List<String> zips) {
        this.zips = zips;
    }

    /**
     * @return the richZips
     */
    public List<String> getRichZips() {
        return richZips;
    }

    /**
     * @param richZips
     *            the richZips to set
     */
    public void setRichZips(List<String> richZips) {
        this.richZips = richZips;
    }

    /**
     * @return the richZipLats
     */
    public List<String> getRichZipLats() {
        return richZipLats;
    }

    /**
     * @param richZipLats
     *            the richZipLats to set
     */
    public void setRichZipLats(List<String> richZipLats) {
        this.richZipLats = richZipLats;
    }

}
