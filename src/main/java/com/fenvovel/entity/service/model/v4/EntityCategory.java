/*
 * Wraps one common Category under the JSON key category; the category discovery response lists
 * these wrappers.
 */
package com.fenvovel.entity.service.model.v4;

import com.fenvovel.entity.service.model.common.Category;

public class EntityCategory {
    private Category category;

    public Category getCategory() {
        return category;
    }

    public void setCategory(Category category) {
        this.category = category;
    }
}
