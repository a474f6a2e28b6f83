/*
 * Returns the discovered categories, each wrapped in an EntityCategory, together with a Metadata
 * object; the brand discovery response mirrors this shape.
 */
package com.fenvovel.entity.service.model.v4;

import java.util.List;

public class EntityDiscoverCategoryResponse extends EntityResponseBasic {
    private List<EntityCategory> categories;

    private Metadata metadata;

    public List<EntityCategory> getCategories() {
        return categories;
    }

    public void setCategories(List<EntityCategory> categories) {
        this.categories = categories;
    }

    public Metadata getMetadata() {
        return metadata;
    }

    public void setMetadata(Metadata metadata) {
        this.metadata = metadata;
    }
}
