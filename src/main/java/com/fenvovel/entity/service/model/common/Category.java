/*
 * A node of the category tree, with an id and a display name, a visibility flag and a child list
 * under the child_categories key, which makes the structure recursive.
 */
package com.fenvovel.entity.service.model.common;

import com.google.gson.annotations.SerializedName;
import java.util.ArrayList;
import java.util.List;

public class Category {
    private String id;

    private String name;

    /**
     * Boxed, so a missing visible key leaves null rather than false, and callers must handle all
     * three states.
     */
    private Boolean visible;

    @SerializedName("child_categories")
    private List<Category> childCategories;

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

    public Boolean getVisible() {
        return visible;
    }

    public void setVisible(Boolean visible) {
        this.visible = visible;
    }

    public List<Category> getChildCategories() {
        return childCategories;
    }

    public void setChildCategories(List<Category> childCategories) {
        this.childCategories = childCategories;
    }

    public Category() {
    }

    public Category(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Creates the child list on the first add, so a node never given children keeps null rather
     * than an empty list, and Gson omits the key for it by default.
     */
    public void addChildCategory(Category category) {
        if (childCategories == null) {
            childCategories = new ArrayList<Category>();
        }
        childCategories.add(category);
    }
}
