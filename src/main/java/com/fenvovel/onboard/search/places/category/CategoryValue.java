/*
 * Holds the raw fields of one category record as plain mutable state. The label map and the child
 * and parent id lists start empty and have no setters, so callers fill them through the
 * collections the getters return.
 */
package com.fenvovel.onboard.search.places.category;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The fields of one category document as read from the category index, before the tree is
 * linked.
 */
public class CategoryValue {

    private String id;
    private Map<String, String> labels = new HashMap<String, String>();
    /**
     * Boxed, so it stays null until setVisible is called, unlike displaySeq, which defaults to 0.
     */
    private Boolean visible;
    private List<String> childIds = new ArrayList<String>();
    private List<String> parentIds = new ArrayList<String>();
    private int displaySeq;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Map<String, String> getLabels() {
        return labels;
    }

    public Boolean getVisible() {
        return visible;
    }

    public void setVisible(Boolean visible) {
        this.visible = visible;
    }

    public List<String> getChildIds() {
        return childIds;
    }

    public List<String> getParentIds() {
        return parentIds;
    }

    public int getDisplaySeq() {
        return displaySeq;
    }

    public void setDisplaySeq(int displaySeq) {
        this.displaySeq = displaySeq;
    }
}
