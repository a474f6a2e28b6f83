/*
 * Reorders each candidate POI's category ids so that a category the query asked for comes first.
 * doExecute gathers query category ids from the query identifier's exact confidences and then its
 * fuzzy ones, each together with its children. Only when both yield nothing does it resolve the
 * context's expanded category ids through the category searcher. adjustCategoryPriority then swaps
 * the first matching id to the front for candidates matched through a category band or category
 * brand. Nothing is scored or re-sorted here; only the category order inside each POI changes.
 */
package com.fenvovel.onboard.search.places.commands;

import com.fenvovel.onboard.commons.datatypes.Category;
import com.fenvovel.onboard.commons.datatypes.MatchType;
import com.fenvovel.onboard.commons.datatypes.POI;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.places.PlaceSearchContext;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;
import com.fenvovel.onboard.search.places.queryunderstanding.CategoryConfidence;
import com.fenvovel.onboard.search.searchers.CategorySearcher;
import com.fenvovel.onboard.search.searchers.SearcherFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;

public class CategoryPriorityCommand extends SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse> {

    @Override
    protected void doExecute(RequestWrapper<PlaceSearchRequest> requestWrapper,
                             ContextWrapper<PlaceSearchContext> contextWrapper,
                             ResponseWrapper<PlaceSearchResponse> responseWrapper) throws SearchFlowException {
        PlaceSearchContext context = contextWrapper.getContext();
        List<POI> candidates = context.getCandidates();
        // Order matters: exact ids are added before fuzzy ones, and the first id in this list that
        // a POI carries wins the front slot.
        List<Integer> queryCategoryIds = new ArrayList<>();
        if (context.getQueryIdentifier() != null && context.getQueryIdentifier().getExactCategoryConf() != null && context.getQueryIdentifier().getExactCategoryConf().size() > 0
                ) {
            extractAllCategoryIds(context.getQueryIdentifier().getExactCategoryConf(), queryCategoryIds);
        }
        if (context.getQueryIdentifier() != null && context.getQueryIdentifier().getFuzzyCategoryConf() != null && context.getQueryIdentifier().getFuzzyCategoryConf().size() > 0
                ) {
            extractAllCategoryIds(context.getQueryIdentifier().getFuzzyCategoryConf(), queryCategoryIds);
        }

        Set<Integer> expendedCatIds = context.getExpendedCatIds();
        // Expanded ids are a fallback, used only when neither confidence list produced an id.
        if (queryCategoryIds.size() == 0 && expendedCatIds != null && expendedCatIds.size() > 0) {
            CategorySearcher categorySearcher = SearcherFactory.getCategorySearcher();
            try {
                for (Integer expendedCatId : expendedCatIds) {
                    // Each expanded id may resolve to several categories; for each one, its own id
                    // is added followed by its children.
                    List<Category> expendedCategories = categorySearcher.getCategoryByCategoryID(expendedCatId);
                    for (Category expendedCategory : expendedCategories) {
                        queryCategoryIds.add(expendedCategory.getCategoryId());
                        if (expendedCategory.getChildrenIds() != null && expendedCategory.getChildrenIds().size() > 0) {
                            queryCategoryIds.addAll(expendedCategory.getChildrenIds());
                        }
                    }
                }
            } catch (Exception exception) {
                // Any searcher failure aborts the command instead of continuing with a partial id
                // list.
                throw new SearchFlowException(exception, "Category search error in Category Priority");
            }
        }

        // With no query ids the candidates are left untouched.
        if (queryCategoryIds.size() > 0) {
            this.adjustCategoryPriority(candidates, queryCategoryIds);
        }
    }

    /**
     * For each confidence that has a category, appends the category id and then its children ids;
     * confidences without a category are skipped. Duplicates are kept, and the lookup below stops
     * at the first hit anyway.
     */
    private void extractAllCategoryIds(List<CategoryConfidence> categoryConfidences, List<Integer> categoryIds) {
        for (CategoryConfidence categoryConfidence : categoryConfidences) {
            if (categoryConfidence.getCategory() != null) {
                categoryIds.add(categoryConfidence.getCategory().getCategoryId());
                if (categoryConfidence.getCategory().getChildrenIds() != null && categoryConfidence.getCategory().getChildrenIds().size() > 0) {
                    categoryIds.addAll(categoryConfidence.getCategory().getChildrenIds());
                }
            }
        }
    }

    private void adjustCategoryPriority(List<POI> candidates, List<Integer> queryCategoryIds) {
        if (!CollectionUtils.sizeIsEmpty(candidates)) {
            for (POI poi : candidates) {
                boolean hasPrio = false;
                // POIs with no categories have nothing to reorder.
                if (poi.getCategoryIds() == null || poi.getCategoryIds().length <= 0) {
                    continue;
                }
                // Only POIs matched through one of the three category bands or the exact or fuzzy
                // category brand types are reordered; all others keep their order.
                if (poi.getMatchType() != MatchType.CATEGORY_BAND1 && poi.getMatchType() != MatchType.CATEGORY_BAND2 && poi.getMatchType() != MatchType.CATEGORY_BAND3 && poi.getMatchType() != MatchType.CATEGORY_BRAND_EXACT && poi.getMatchType() != MatchType.CATEGORY_BRAND_FUZZY) {
                    continue;
                }

                // Example: POI categories [7, 3, 9] with query ids [9, 3]: 9 is found at index 2
                // and swapped with index 0, giving [9, 3, 7]. With query ids [3, 9] the result is
                // [3, 7, 9].
                for (Integer queryCategoryId : queryCategoryIds) {
                    int[] currentCategoryIds = poi.getCategoryIds();

                    //Adjust poi categories order so that the main category will be at first of list
                    for (int i = 0; i < currentCategoryIds.length; i++) {
                        // queryCategoryId is boxed; the null check avoids an unboxing failure in
                        // the comparison.
                        if (queryCategoryId != null && currentCategoryIds[i] == queryCategoryId) {
                            // A match already at index 0 needs no swap but still counts as found.
                            if (i > 0) {
                                int currentCatId = currentCategoryIds[i];
                                currentCategoryIds[i] = currentCategoryIds[0];
                                currentCategoryIds[0] = currentCatId;
                            }
                            hasPrio = true;
                            break;
                        }
                    }

                    // Stops at the first query id that matches, so later query ids cannot displace
                    // it.
                    if (hasPrio) {
                        break;
                    }
                }
            }
        }
    }
}
