/*
 * Groups entity ids under one category id, with an optional id of its own.
 */
package com.fenvovel.entity.service.model.v4;

import com.google.gson.annotations.SerializedName;
import java.util.List;

public class CategoryGroup {
    private String id;

    @SerializedName("category_id")
    private String categoryId;

    @SerializedName("entity_ids")
    private List<String> entityIds;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public List<String> getEntityIds() {
        return entityIds;
    }

    public void setEntityIds(List<String> entityIds) {
        this.entityIds = entityIds;
    }

    /**
     * Builds a group with every field null, as when gson or a caller fills it later.
     */
    public CategoryGroup() {
    }

    /**
     * Leaves id null. The list is stored as given, so later changes to the caller's list show
     * through getEntityIds.
     */
    public CategoryGroup(String categoryId, List<String> entityIds) {
        this.categoryId = categoryId;
        this.entityIds = entityIds;
    }
}
