/*
 * Mutable holder for one keywords string, read and written only through its getter and setter.
 */
package com.fenvovel.entity.service.model.v4;

public class FacetOverview {
    private String keywords;

    public String getKeywords() {
        return keywords;
    }

    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }
}
