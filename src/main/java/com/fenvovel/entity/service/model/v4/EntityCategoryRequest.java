/*
 * Adds one flag to EntityRequest that says whether invisible items are included. Because the flag
 * is a primitive, it defaults to false when absent.
 */
package com.fenvovel.entity.service.model.v4;

import com.google.gson.annotations.SerializedName;

public class EntityCategoryRequest extends EntityRequest {
    @SerializedName("include_invisible")
    private boolean includeInvisible;

    public boolean isIncludeInvisible() {
        return includeInvisible;
    }

    public void setIncludeInvisible(boolean includeInvisible) {
        this.includeInvisible = includeInvisible;
    }
}
