/*
 * Computes a fixed category penalty for place candidates. When a query category is a key in the
 * static map, its mapped categories become penalized, and that category's other child categories
 * become exempt. A POI gets 10.0 when it has a penalized category, no exempt category and more
 * than one category; every other POI gets 0.
 */
package com.fenvovel.onboard.search.places.commands.ranking;

import com.fenvovel.onboard.commons.datatypes.Category;
import com.fenvovel.onboard.commons.datatypes.POI;
import com.fenvovel.onboard.search.places.PlaceSearchContext;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.searchers.CategorySearcher;
import com.fenvovel.onboard.search.searchers.SearcherFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;

public class PlaceCategoryScoreAdjuster extends CoseScorer {
    /**
     * Keys are query category ids; values are the child categories to penalize for that query.
     */
    private static Map<Integer, Set<Integer>> penalizeCategoryMap = new HashMap<Integer, Set<Integer>>();
    static {
        penalizeCategoryMap.put(226,new HashSet<Integer>(Arrays.asList(227)));
    }

    private static double CATEGORY_PENALIZE = 10.0;

    private static CategorySearcher categorySearcher = SearcherFactory.getCategorySearcher();
    private PlaceSearchRequest request;
    private PlaceSearchContext context;

    /**
     * These start empty, so score returns 0 unless the constructor finds a mapped query category.
     */
    private Collection<Integer> queryCatIds = new ArrayList<Integer>();
    private Collection<Integer> notPenalizedCats = new ArrayList<Integer>();
    private Collection<Integer> penalizedCats = new ArrayList<Integer>();

    public PlaceCategoryScoreAdjuster(PlaceSearchRequest request, PlaceSearchContext context) {
        this.request = request;
        this.context = context;
        if (CollectionUtils.isNotEmpty(request.getCatIds())) {
            queryCatIds = request.getCatIds();
        }
        if (CollectionUtils.isNotEmpty(queryCatIds)) {
            for (Integer catId : queryCatIds) {
                if (penalizeCategoryMap.containsKey(catId)) {
                    // Only the first query category found in the map is used; the break below
                    // stops the search.
                    penalizedCats = penalizeCategoryMap.get(catId);
                    try {
                        List<Category> categories = categorySearcher.getCategoryByCategoryID(catId);
                        if (CollectionUtils.isNotEmpty(categories)) {
                            Category category = categories.iterator().next();
                            // Exempt categories are the matched category's children minus the
                            // penalized ones.
                            notPenalizedCats = category.getChildrenIds();
                            notPenalizedCats.removeAll(penalizedCats);
                        }
                    } catch (Exception e) {
                        // on failure no sibling categories are exempt from the penalty
                    }
                    break;
                }
            }
        }
    }

    @Override
    public String getName() {
        return this.getClass().getSimpleName();
    }

    @Override
    public double score(POI p, String label, String note) {
        if (CollectionUtils.isEmpty(penalizedCats)) {
            return 0;
        }
        int[] poiCatList = p.getCategoryIds();
        boolean poiHasPenalize = false;
        boolean poiHasNoPenalize = false;
        if (poiCatList != null) {
            for (int cat : poiCatList) {
                if (penalizedCats.contains(cat)) {
                    poiHasPenalize = true;
                } else if (notPenalizedCats.contains(cat)) {
                    poiHasNoPenalize = true;
                }
            }
            // Example: categories [227, 999] with 999 not exempt give 10.0; [227] alone gives 0,
            // as does 227 plus an exempt sibling.
            if (poiHasPenalize && !poiHasNoPenalize && poiCatList.length != 1) {
                return CATEGORY_PENALIZE;
            }
        }
        return 0;
    }
}
