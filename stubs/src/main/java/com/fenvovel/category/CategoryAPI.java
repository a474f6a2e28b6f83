// Stand-in for com.fenvovel.category.CategoryAPI, the maker's category mapping service that maps
// category ids between a product's category space and the search index's; no registry serves it.
// This stand-in holds no mapping table, so it knows no mapping for any id: both lookups answer
// with an empty list, and the callers then keep the ids they already have.
package com.fenvovel.category;

import com.fenvovel.content.dns.GlobalNaming;

import java.util.ArrayList;
import java.util.List;

/** Category id mappings between product category spaces. */
public final class CategoryAPI {

    private CategoryAPI() {
    }

    /**
     * The index category ids that the given product category id stands for in the space; empty
     * when no mapping is known.
     */
    public static List<Integer> expand(int categoryId, GlobalNaming.ProductKey productKey, GlobalNaming.SpaceKey spaceKey) {
        return new ArrayList<Integer>();
    }

    /**
     * The product category ids that the given index category id maps to in the space; empty when
     * no mapping is known.
     */
    public static List<Integer> matchUp(int categoryId, GlobalNaming.ProductKey productKey, GlobalNaming.SpaceKey spaceKey) {
        return new ArrayList<Integer>();
    }
}
