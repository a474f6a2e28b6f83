/*
 * Picks the category ids a place search runs against from a PlaceSearchContext. It prefers
 * expanded ids, then exact category confidences, then (in the general variant only) fuzzy ones,
 * and returns an empty list when none apply.
 */
package com.fenvovel.onboard.search.places.commands.utils;

import com.fenvovel.onboard.search.places.PlaceSearchContext;
import com.fenvovel.onboard.search.places.queryunderstanding.CategoryConfidence;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public class PlaceSearchContextHelper {


    /**
     * The first non-empty source wins and later sources are never merged in; e.g. with no expanded
     * ids, exact confidences for 5 and 7 and fuzzy ones for 9, the result is [5, 7].
     */
    public static Collection<Integer> getSearchCategoryIdList(PlaceSearchContext context) {

        if (CollectionUtils.isNotEmpty(context.getExpendedCatIds()))
            return context.getExpendedCatIds();
        if (CollectionUtils.isNotEmpty(context.getQueryIdentifier().getExactCategoryConf())) {
            return getCatIds(context.getQueryIdentifier().getExactCategoryConf());
        }

        if (CollectionUtils.isNotEmpty(context.getQueryIdentifier().getFuzzyCategoryConf())) {
            return getCatIds(context.getQueryIdentifier().getFuzzyCategoryConf());
        }
        return Collections.emptyList();
    }

    /**
     * Same order as getSearchCategoryIdList, but it never falls back to fuzzy confidences.
     */
    public static Collection<Integer> getExactSearchCategoryIdList(PlaceSearchContext context) {

        if (CollectionUtils.isNotEmpty(context.getExpendedCatIds()))
            return context.getExpendedCatIds();
        if (CollectionUtils.isNotEmpty(context.getQueryIdentifier().getExactCategoryConf())) {
            return getCatIds(context.getQueryIdentifier().getExactCategoryConf());
        }

        return Collections.emptyList();
    }


    /**
     * Keeps the order of the confidence list, and duplicates stay in.
     */
    private static List<Integer> getCatIds(List<CategoryConfidence> categoryConfidenceList) {

        List<Integer> catlist = new ArrayList<>(categoryConfidenceList.size());

        for (CategoryConfidence categoryConf : categoryConfidenceList) {
            catlist.add(categoryConf.getCategory().getCategoryId());
        }
        return catlist;
    }

}
