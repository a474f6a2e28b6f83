package com.fenvovel.onboard.search.places.category;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections4.bag.TreeBag;

/**
 * One node of the place category tree: its id, labels by lower-case ISO 639-2/B language code,
 * visibility, display position and children in display order.
 */
public class PlaceCategory {

    private String id;
    private String name;
    private Map<String, String> labels = new HashMap<String, String>();
    private Boolean visible;
    private int displaySeq;
    private TreeBag<PlaceCategory> childCategories;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Map<String, String> getLabels() {
        return labels;
    }

    public void setLabels(Map<String, String> labels) {
        this.labels = labels;
    }

    /**
     * The label in the given language, or null when there is none.
     */
    public String getLabel(String language) {
        return labels == null ? null : labels.get(language);
    }

    public Boolean isVisible() {
        return visible;
    }

    public void setVisible(Boolean visible) {
        this.visible = visible;
    }

    public int getDisplaySeq() {
        return displaySeq;
    }

    public void setDisplaySeq(int displaySeq) {
        this.displaySeq = displaySeq;
    }

    /**
     * Null until the first child is added.
     */
    public TreeBag<PlaceCategory> getChildCategories() {
        return childCategories;
    }

    public void addChild(PlaceCategory child) {
        if (childCategories == null) {
            childCategories = new TreeBag<PlaceCategory>(new CategoryComp());
        }
        childCategories.add(child);
    }

    @Override
    public String toString() {
        return id + ":" + name;
    }
}
