/*
 * Reorders each candidate POI's category IDs so the category most relevant to the query comes
 * first. doExecute first moves a chain's primary category to the front. It then gathers target
 * category IDs from the query identifier's exact and fuzzy matches, falling back to the expanded
 * category IDs when those yield none, and adds children in each case. Each POI is matched against
 * those targets and one matched ID is swapped into position 0; in the helper-flag branch with no
 * targets, the whole list is sorted ascending instead. All changes are written into the arrays
 * returned by getCategoryIds.
 */
package com.fenvovel.onboard.search.places.commands;

import com.fenvovel.onboard.commons.datatypes.Category;
import com.fenvovel.onboard.commons.datatypes.POI;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.places.PlaceSearchContext;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;
import com.fenvovel.onboard.search.places.commands.utils.PrimaryCategoryRepository;
import com.fenvovel.onboard.search.places.queryunderstanding.CategoryConfidence;
import com.fenvovel.onboard.search.searchers.CategorySearcher;
import com.fenvovel.onboard.search.searchers.SearcherFactory;
import com.fenvovel.query.knowledge.queryidentifier.QueryIdentifierHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;

public class CategoryPriorityCommand extends SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse> {

    @Override
    protected void doExecute(RequestWrapper<PlaceSearchRequest> requestWrapper, ContextWrapper<PlaceSearchContext> contextWrapper, ResponseWrapper<PlaceSearchResponse> responseWrapper) throws SearchFlowException {
        PlaceSearchContext context = contextWrapper.getContext();
        List<POI> poiList = context.getCandidates();
        // Chain adjustment runs first, so a later query-based swap overrides the front position it
        // set whenever the POI matches a target.
        adjustCategoryByChain(poiList);

        // Order matters: exact IDs come before fuzzy ones, and the first-found rule favours
        // whichever matched target appears earliest here.
        List<Integer> catIdList = new ArrayList<>();
        if (context.getQueryIdentifier() != null && context.getQueryIdentifier().getExactCategoryConf() != null && context.getQueryIdentifier().getExactCategoryConf().size() > 0) {
            extractAllCategoryIds(context.getQueryIdentifier().getExactCategoryConf(), catIdList);
        }
        if (context.getQueryIdentifier() != null && context.getQueryIdentifier().getFuzzyCategoryConf() != null && context.getQueryIdentifier().getFuzzyCategoryConf().size() > 0) {
            extractAllCategoryIds(context.getQueryIdentifier().getFuzzyCategoryConf(), catIdList);
        }
        Set<Integer> expandedCatIds = context.getExpendedCatIds();
        // Expanded IDs are consulted only when neither confidence list produced an ID.
        if (catIdList.size() == 0 && expandedCatIds != null && expandedCatIds.size() > 0) {
            CategorySearcher categorySearcher = SearcherFactory.getCategorySearcher();
            for (Integer catId : expandedCatIds) {
                /// including sub category ids
                try {
                    List<Category> categories = categorySearcher.getCategoryByCategoryID(catId);
                    for (Category cat : categories) {
                        catIdList.add(cat.getCategoryId());
                        if (cat.getChildrenIds() != null && cat.getChildrenIds().size() > 0)
                            catIdList.addAll(cat.getChildrenIds());
                    }
                } catch (Exception ee) {
                    // Unlike the chain pass, a lookup failure here aborts the command.
                    throw new SearchFlowException(ee, "Category search error in Category Priority");
                }
            }
        }

        // This check comes after target collection, so a category lookup error is raised even when
        // there are no candidates.
        if (CollectionUtils.sizeIsEmpty(poiList)) {
            return;
        }

        for (POI poi : poiList) {

            List<Integer> matchedCategoryIds = new ArrayList<>();
            List<Integer> matchedIndexes = new ArrayList<>();

            // For Ford need check whole category list even  catIdList == 0
            if (QueryIdentifierHelper.isFord()) {
                if (catIdList.size() > 0) {
                    getMatchCategory(poi, catIdList, matchedCategoryIds, matchedIndexes);
                    // With targets, the smallest matched ID wins; without targets, the list is
                    // sorted ascending, e.g. [12, 5, 9] becomes [5, 9, 12].
                    adjustCategoryPriorityByMinimumNumber(poi, matchedCategoryIds, matchedIndexes);
                }
                else {
                    sortCategoryOrderByNumber(poi);
                }
            }
            else {
                // catIdList is 0 means user issue query without category in query understanding.
                if (catIdList.size() > 0) {
                    getMatchCategory(poi, catIdList, matchedCategoryIds, matchedIndexes);
                    // A POI with no target match, or any POI when there are no targets, keeps its
                    // order.
                    adjustCategoryPriorityByFirstFound(poi, matchedCategoryIds, matchedIndexes);
                }
            }
        }
    }


    /**
     * Appends each confidence's category ID followed by its children; entries without a category
     * are skipped and duplicates are kept.
     */
    private void extractAllCategoryIds(List<CategoryConfidence> categoryConf, List<Integer> catIdList) {
        for (CategoryConfidence cc : categoryConf) {
            if (cc.getCategory() != null) {
                catIdList.add(cc.getCategory().getCategoryId());
                if (cc.getCategory().getChildrenIds() != null && cc.getCategory().getChildrenIds().size() > 0) {
                    catIdList.addAll(cc.getCategory().getChildrenIds());
                }
            }
        }
    }

    /**
     * For each POI with categories and chain IDs, looks up the primary category of its first chain
     * ID and swaps it into position 0 if the POI carries it. A null mapping or -1 leaves the POI
     * alone. The single catch wraps the whole loop, so any exception, such as parseInt rejecting a
     * non-numeric mapping, ends the pass for the remaining POIs.
     */
    private void adjustCategoryByChain(List<POI> poiList) {
        try {
            if (!CollectionUtils.isNotEmpty(poiList)) {
                return;
            }

            for (POI poi : poiList) {
                if (poi.getCategoryIds() == null || poi.getCategoryIds().length <= 0 || !CollectionUtils.isNotEmpty(poi.getChainIds())) {
                    continue;
                }

                Iterator<String> iter = poi.getChainIds().iterator();
                if (iter.hasNext()) {
                    String chainId = iter.next();
                    String primaryCatIdStr = PrimaryCategoryRepository.getInstance().getPrimaryCategoryByChain(chainId);
                    if (primaryCatIdStr == null) {
                        continue;
                    }
                    int primaryCatId = Integer.parseInt(primaryCatIdStr);
                    if (primaryCatId == -1) {
                        continue;
                    }

                    // Stops at the first occurrence; index 0 needs no swap. E.g. [4, 7, 9] with
                    // primary 9 becomes [9, 7, 4].
                    for (int index = 0; index < poi.getCategoryIds().length; ++index) {
                        if (poi.getCategoryIds()[index] != primaryCatId) {
                            continue;
                        }

                        if (index > 0) {
                            poi.getCategoryIds()[index] = poi.getCategoryIds()[0];
                            poi.getCategoryIds()[0] = primaryCatId;
                        }
                        break;
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Collects matches in target order, then POI order, with matchedIndexes parallel to
     * matchedCategoryIds. E.g. POI [5, 9, 12] and targets [12, 9] give IDs [12, 9] at indexes [2,
     * 1]; a target listed twice is matched twice.
     */
    private void getMatchCategory(POI poi, List<Integer> catIdList, List<Integer> matchedCategoryIds, List<Integer> matchedIndexes) {
        if (poi.getCategoryIds() == null || poi.getCategoryIds().length <= 0) {
            return;
        }

        for (Integer catId : catIdList) {
            int[] categoryIds = poi.getCategoryIds();

            for (int j = 0; j < categoryIds.length; j++) {
                if (catId != null && categoryIds[j] == catId) {
                    matchedCategoryIds.add(categoryIds[j]);
                    matchedIndexes.add(j);
                }
            }
        }
    }

    /**
     * Swaps the first collected match into position 0; with the example above, [5, 9, 12] becomes
     * [12, 9, 5].
     */
    private void adjustCategoryPriorityByFirstFound(POI poi, List<Integer> matchedCategoryIds, List<Integer> matchedIndexes) {

        if (matchedCategoryIds != null && matchedCategoryIds.size() > 0 && matchedIndexes != null && matchedIndexes.size() > 0) {
            if (matchedIndexes.get(0) > 0) {
                int[] categoryIds = poi.getCategoryIds();
                categoryIds[matchedIndexes.get(0)] = categoryIds[0];
                categoryIds[0] = matchedCategoryIds.get(0);
            }
        }
    }

    /**
     * Picks the smallest matched ID and swaps it into position 0, keeping the first on ties. With
     * the same example, 9 at index 1 wins and [5, 9, 12] becomes [9, 5, 12].
     */
    private void adjustCategoryPriorityByMinimumNumber(POI poi, List<Integer> matchedCategoryIds, List<Integer> matchedIndexes) {

        if (matchedCategoryIds != null && matchedCategoryIds.size() > 0 && matchedIndexes != null && matchedIndexes.size() > 0) {
            int minimum = Integer.MAX_VALUE;
            int minimumIndex = -1;
            for(int i=0; i< matchedCategoryIds.size(); i++)
            {
                Integer id = matchedCategoryIds.get(i);
                Integer matchIndex = matchedIndexes.get(i);

                if(id < minimum) {
                    minimum = id;
                    minimumIndex = matchIndex;
                }
            }

            // An index of 0 means the minimum is already first.
            if (minimumIndex > 0) {
                int[] categoryIds = poi.getCategoryIds();
                categoryIds[minimumIndex] = categoryIds[0];
                categoryIds[0] = minimum;
            }
        }
    }

    /**
     * Sorts the POI's category array ascending; a null or empty list is left untouched.
     */
    private void sortCategoryOrderByNumber(POI poi) {
        if (poi.getCategoryIds() == null || poi.getCategoryIds().length <= 0) {
            return;
        }

        Arrays.sort(poi.getCategoryIds());
    }
}
