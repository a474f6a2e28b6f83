/*
 * Returns a flat list of common Category objects, unlike the discovery response, which wraps each
 * one in an EntityCategory alongside Metadata.
 */
package com.fenvovel.entity.service.model.v4;

import com.fenvovel.entity.service.model.common.Category;
import java.util.List;

public class EntityCategoryResponse extends EntityResponseBasic {
    private List<Category> categories;

    public List<Category> getCategories() {
        return categories;
    }

    public void setCategories(List<Category> categories) {
        this.categories = categories;
    }
}
