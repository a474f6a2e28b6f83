/*
 * Pairs one category with an entity count, one element of an exit's category list.
 */
package com.fenvovel.entity.service.model.v4;

import com.fenvovel.entity.service.model.common.Category;
import com.google.gson.annotations.SerializedName;

public class EntityExitCategory {
    private Category category;

    /**
     * Because this is a primitive int, an absent entity_count reads as 0 rather than null.
     */
    @SerializedName("entity_count")
    private int entityCount;

    public Category getCategory() {
        return category;
    }

    public void setCategory(Category category) {
        this.category = category;
    }

    public int getEntityCount() {
        return entityCount;
    }

    public void setEntityCount(int entityCount) {
        this.entityCount = entityCount;
    }
}
