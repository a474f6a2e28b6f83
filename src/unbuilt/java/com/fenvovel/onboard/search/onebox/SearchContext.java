package com.fenvovel.onboard.search.onebox;

import java.util.HashSet;
import java.util.Set;

public class SearchContext {
    public enum TagContext {
        HAS_SINGLE_TAG_ADMIN,
        //indicate that this query just has single TagType.ADMIN, e.g. "Sunnyvale , CA". it's useful for location, so
        // this flag also impact count of location result

        BRAND_STREET,

        STREET_IS_CATEGORY,

        DOOR_ZIP_OVERLAP,

        NAME_INDICATE_ADMIN;


    }

    /**
     * Nearby is assumed until setNearby(false) is called.
     */
    private boolean isNearby = true;
    private Set<TagContext> tagContextSet = new HashSet<TagContext>();// all TagContext of one query

    private String adminIndicatedInName;

    public Set<TagContext> getTagContext() {
        return tagContextSet;
    }

    /**
     * Keeps the given set itself, so addTagContext writes into the caller's set. Passing null
     * makes later addTagContext calls throw.
     */
    public void setTagContext(Set<TagContext> tagContexts) {
        this.tagContextSet = tagContexts;
    }

    public void addTagContext(TagContext context){
        this.tagContextSet.add(context);
    }
    
    public boolean isNearby() {
        return isNearby;
    }

    public void setNearby(boolean isNearby) {
        this.isNearby = isNearby;
    }
    
    public void setAdminIndicatedByName(String adminName) {
        this.adminIndicatedInName = adminName;
    }
    
    public String getAdminIndicatedByName() {
        return adminIndicatedInName;
    }
}
