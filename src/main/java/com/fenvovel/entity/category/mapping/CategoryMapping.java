package com.fenvovel.entity.category.mapping;

import java.util.List;
import java.util.Map;

/**
 * Maps the engine's own category ids to a customer's category ids.
 */
public class CategoryMapping {
    private final Map<String, List<String>> mapping;

    public CategoryMapping(Map<String, List<String>> mapping) {
        this.mapping = mapping;
    }

    /**
     * The customer ids for one engine category id, or null when the id has no mapping.
     */
    public List<String> fromTnCategory(String categoryId) {
        if (categoryId == null) {
            return null;
        }
        return mapping.get(categoryId);
    }
}
