package com.fenvovel.entity.category;

import java.util.HashMap;
import java.util.Map;

public class CategoryTreeFactory {
    private static final Map<String, CategoryTree> TREES = new HashMap<String, CategoryTree>();

    /**
     * One tree per customer and region, created on first use. Null when either is missing.
     */
    public static synchronized CategoryTree getCategoryTree(Customer customer, Region region) {
        if (customer == null || region == null) {
            return null;
        }
        String key = customer.name() + "_" + region.name();
        CategoryTree tree = TREES.get(key);
        if (tree == null) {
            tree = new CategoryTree(customer, region);
            TREES.put(key, tree);
        }
        return tree;
    }
}
