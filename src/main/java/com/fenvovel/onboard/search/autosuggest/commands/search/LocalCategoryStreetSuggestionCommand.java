/*
 * Handles multi-token queries that pair a category with a street. It first looks for the longest
 * leading run of tokens that the category searcher matches as an alias prefix, and only if none
 * matches, the longest trailing run. That term is removed from the query to give the street
 * expression. The matched categories become labelled category suggestions plus a set of category
 * ids, and these drive a place search scoped by the admin area or, without one, by geohash blocks
 * within CATEGORY_STREET_IN_KM. Both lists are stored only when places are found. A single-token
 * query does nothing.
 */
package com.fenvovel.onboard.search.autosuggest.commands.search;

import org.apache.lucene.document.Document;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexArea;
import com.fenvovel.onboard.commons.analyzers.preprocess.CosePreprocessorBasic;
import com.fenvovel.onboard.commons.datatypes.Category;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.commons.utils.GeohashHelper;
import com.fenvovel.onboard.commons.utils.StringFuncs;
import com.fenvovel.onboard.search.autosuggest.datatypes.AutoSuggestCmdType;
import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.autosuggest.datatypes.TaskType;
import com.fenvovel.onboard.search.autosuggest.util.AutoSuggestionCommandUtils;
import com.fenvovel.onboard.search.onebox.TagQuery;
import com.fenvovel.onboard.search.searchers.CategorySearcher;
import com.fenvovel.onboard.search.searchers.POISearcher;
import com.fenvovel.query.knowledge.api.autosuggest.SuggestionQueryHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * @description: Local category street search command. Without an admin area it searches within CATEGORY_STREET_IN_KM
 * of the user.
 */
public class LocalCategoryStreetSuggestionCommand extends AbstractLocationSpecificSuggestionSearchCommand {


    /**
     * The category searcher is needed because every alias-prefix lookup in doSearch goes through
     * it.
     */
    public LocalCategoryStreetSuggestionCommand(POISearcher poiSearcher, CategorySearcher categorySearcher) {
        super(poiSearcher, categorySearcher);
    }

    @Override protected void doSearch(RequestWrapper<SuggestionRequest> requestWrapper,
                                   ContextWrapper<SuggestionContext> contextWrapper,
                                   ResponseWrapper<SuggestionResponse> responseWrapper) throws SearchFlowException {
        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();
        String query = request.getQuery();

        try {
            Set<Integer> matchedCategoryIds = new HashSet<>();

            final List<Suggestion> placeSuggestions = new ArrayList<>();
            Map<String, Set<Integer>> matchedCategoryIdsMap = new HashMap<String, Set<Integer>>();
            List<Suggestion> allSuggestions = new ArrayList<>();
            Map<String, Double> simMap = new HashMap<String, Double>();
            // Split on runs of whitespace, so "coffee  main st" gives three tokens. Everything
            // below runs only when there are at least two tokens.
            String[] queryTokens = query.split("\\s+");
            List<Category> perfectMatchedCategories = new ArrayList<Category>();
            if (queryTokens.length > 1) {
                // find longest category can be contained in CATEGORY_TOPN top via token based decomposition
                String longestSubQuery = "";
                // Tries prefixes from the whole query down to one token, with one lookup each.
                // Size 0 joins to a blank string and is skipped. Longer prefixes come first, and a
                // replacement needs a strictly longer string, so the first prefix with any
                // category is the one kept. For "coffee main st" where only "coffee" matches,
                // three lookups run and "coffee" wins.
                for (int subQuerySize = queryTokens.length; subQuerySize >= 0; subQuerySize--) {
                    String subQueryString = StringUtils.join(queryTokens, " ", 0, subQuerySize);
                    Set<String> subquerySet = new HashSet<String>();
                    if (StringUtils.isNotBlank(subQueryString)) {
                        subquerySet.add(subQueryString);
                        List<Category> categories = categorySearcher
                                        .getPopularCategoryByAliasPrefix(subquerySet, request.getLocale(), CATEGORY_TOPN,
                                                        RECALL_SIZE);
                        if (!categories.isEmpty()) {
                            // The blank check separates the first match from later ones. A later
                            // match replaces the kept term only if it is strictly longer, so ties
                            // keep the earlier one.
                            if (StringUtils.isNotBlank(longestSubQuery)) {
                                if (longestSubQuery.length() < subQueryString.length()) {
                                    longestSubQuery = subQueryString;
                                    perfectMatchedCategories = categories;
                                }
                            } else {
                                longestSubQuery = subQueryString;
                                perfectMatchedCategories = categories;
                            }
                        }
                    }
                }
                // Only when no prefix matched are trailing runs tried. These go from the whole
                // query (skip 0, already tried above) down to the last token alone, and the
                // longest match is kept the same way. For "main st coffee" with only "coffee"
                // matching, "coffee" is kept.
                if (CollectionUtils.isEmpty(perfectMatchedCategories)) {
                    for (int skip = 0; skip < queryTokens.length; skip++) {
                        String subQueryString = StringUtils.join(queryTokens, " ", skip, queryTokens.length);
                        Set<String> subquerySet = new HashSet<String>();
                        if (StringUtils.isNotBlank(subQueryString)) {
                            subquerySet.add(subQueryString);
                            List<Category> categories = categorySearcher
                                            .getPopularCategoryByAliasPrefix(subquerySet, request.getLocale(),
                                                            CATEGORY_TOPN, RECALL_SIZE);
                            if (!categories.isEmpty()) {
                                if (StringUtils.isNotBlank(longestSubQuery)) {
                                    if (longestSubQuery.length() < subQueryString.length()) {
                                        longestSubQuery = subQueryString;
                                        perfectMatchedCategories = categories;
                                    }
                                } else {
                                    longestSubQuery = subQueryString;
                                    perfectMatchedCategories = categories;
                                }
                            }
                        }
                    }
                }
                String CATEGORYterm = longestSubQuery;
                // The term is removed once, from the start of the query or else from its end:
                // "coffee main st" with term "coffee" gives "main st". With no match the term is
                // blank, and no place search follows because no category ids are collected.
                String streetExpression = AutoSuggestionCommandUtils.removeMatchedPhrase(query, CATEGORYterm);

                // Used only as a fallback, to retry the alias match with special characters
                // stripped from the term.
                CosePreprocessorBasic preProcessor = new CosePreprocessorBasic();
                if (!perfectMatchedCategories.isEmpty()) {
                    for (Category category : perfectMatchedCategories) {
                        String matchTerm = CATEGORYterm;
                        // If the term as typed matches no alias, the first string from
                        // removeSpecialChars is tried instead. If that also gives no alias, the
                        // category is skipped.
                        if (StringUtils.isEmpty(getAliasMatch(CATEGORYterm, category.getAliases()))) {
                            matchTerm = preProcessor.removeSpecialChars(CATEGORYterm)[0];
                        }
                        String alias = getAliasMatch(matchTerm, category.getAliases());
                        if (alias == null) {
                            continue;
                        }

                        // The capitalized alias is the display label and the key into both maps.
                        // When two categories share a label, only the later one's score and ids
                        // survive.
                        String displayCategoryNameSearch = StringUtils.capitalize(alias);
                        // When neither the query nor the label contains a space or slash, the
                        // label is scored by its percentage similarity to the whole query.
                        // Otherwise its score is fixed at 1.0.
                        if (!StringUtils.containsAny(query, " /") && !StringUtils
                                        .containsAny(displayCategoryNameSearch, " /")) {
                            simMap.put(displayCategoryNameSearch,
                                            StringFuncs.similarityInPercentage(query, displayCategoryNameSearch));
                        } else {
                            simMap.put(displayCategoryNameSearch, 1.0);
                        }
                        // The ids include the category's children, so the place search also covers
                        // sub-categories.
                        Set<Integer> categoryIds = new HashSet<Integer>();
                        categoryIds.add(category.getCategoryId());
                        categoryIds.addAll(category.getChildrenIds());
                        matchedCategoryIdsMap.put(displayCategoryNameSearch, categoryIds);
                    }
                }
                List<Suggestion> categorySuggestions = new ArrayList<>();
                int categoryCount = 0;
                // HashMap iteration order is unspecified. When there are more than
                // CATEGORY_LABEL_SIZE labels, which ones are kept does not depend on score.
                for (String key : simMap.keySet()) {
                    if (StringUtils.isBlank(key))
                        continue;
                    // Only labels at or above SHOW_CATEGORY_THRESHOLD add ids to the place search.
                    // Every non-blank label still becomes a category suggestion, including those
                    // below the threshold.
                    if (simMap.get(key) >= SHOW_CATEGORY_THRESHOLD) {
                        matchedCategoryIds.addAll(matchedCategoryIdsMap.get(key));
                    }
                    Suggestion categorySuggestion = new Suggestion();
                    categorySuggestion.setLabel(key);
                    categorySuggestion.setTaskType(TaskType.CATEGORY_QUERY);
                    categorySuggestion.setDistance(0f);
                    TagQuery defaultTagQuery = new TagQuery();
                    defaultTagQuery.setBrand(StringUtils.capitalize(key));
                    categorySuggestion.setTagQuery(defaultTagQuery.toString());
                    categorySuggestions.add(categorySuggestion);
                    categoryCount++;
                    // The break comes after a label is handled, so labels past the limit add
                    // neither a suggestion nor ids. With a limit of 2 and three labels, only the
                    // first two iterated count.
                    if (categoryCount == CATEGORY_LABEL_SIZE) {
                        break;
                    }
                }
                // No place search happens without at least one qualifying id, which covers the
                // no-match case where the term is blank.
                if (matchedCategoryIds.size() > 0) {
                    List<IndexArea> placeIndexAreas = SuggestionQueryHelper.getPlaceIndexAreas(context.getAdminArea(),
                                    request.getUserLat(), request.getUserLon(), 80d);
                    Set<Document> foundPlaceIds = new HashSet<>();
                    if (context.getAdminArea() != null) {
                        STimer.push("LocalCategorySuggestionCommand: Get categories search with admin");
                        // With an admin area no geohash filter is passed, so the 80 km index areas
                        // and the admin area bound the street search.
                        foundPlaceIds.addAll(poiSearcher
                                        .suggestCategoriesWithStreet(placeIndexAreas, matchedCategoryIds, streetExpression, null,
                                                        context.getAdminArea(), RECALL_SIZE));
                        STimer.pop();
                    } else {
                        // Without an admin area, both the index areas and the geohash blocks come
                        // from the same CATEGORY_STREET_IN_KM radius.
                        List<IndexArea> placeIndexAreasByDistance = SuggestionQueryHelper
                                        .getPlaceIndexAreas(context.getAdminArea(), request.getUserLat(),
                                                        request.getUserLon(), CATEGORY_STREET_IN_KM);
                        List<String> allGeoHashes = GeohashHelper
                                        .getGeohashBlocksByRadius(request.getUserLat(), request.getUserLon(),
                                                        CATEGORY_STREET_IN_KM);
                        STimer.push("LocalCategorySuggestionCommand: Get categories search without admin and distance: "
                                        + CATEGORY_STREET_IN_KM);
                        foundPlaceIds.addAll(poiSearcher
                                        .suggestCategoriesWithStreet(placeIndexAreasByDistance, matchedCategoryIds, streetExpression, allGeoHashes,
                                                        null, RECALL_SIZE));
                        STimer.pop();
                    }

                    STimer.push("LocalCategorySuggestionCommand: Retrieve plances");
                    placeSuggestions.addAll(retrievePlacesSuggestions(request, foundPlaceIds));
                    STimer.pop();
                    // Category suggestions are stored only together with places. If the street
                    // search finds nothing, neither list is stored and the active command type
                    // stays unchanged.
                    if (!placeSuggestions.isEmpty()) {
                        context.putSuggestionsForTaskType(getTaskType(), placeSuggestions);
                        context.putSuggestionsForTaskType(TaskType.CATEGORY_QUERY, categorySuggestions);
                        context.setActiveCommandType(AutoSuggestCmdType.LOCAL_KNOWLEDGE);
                    }
                }
                allSuggestions.addAll(categorySuggestions);
                allSuggestions.addAll(placeSuggestions);
                // The count includes category labels even when no places were found and nothing
                // was stored. For example, 2 labels and 0 places give 2.
                setSkipCache(CollectionUtils.size(allSuggestions), query, request, context);
            }
        } catch (Exception e) {
            // Failures from the category or POI searcher are wrapped with their own message.
            throw new SearchFlowException(e, e.getMessage());
        }
    }

    @Override protected TaskType getTaskType() {
        return TaskType.LOCAL_CATEGORY_STREET;
    }

    @Override protected boolean isSkipSearch(RequestWrapper<SuggestionRequest> requestWrapper,
                                             ContextWrapper<SuggestionContext> contextWrapper,
                                             ResponseWrapper<SuggestionResponse> responseWrapper) {
        final SuggestionContext context = contextWrapper.getContext();
        final SuggestionRequest request = requestWrapper.getRequest();
        // The single-token case is not checked here. It passes this check and then doSearch does
        // nothing.
        return !policy.runLocalCategoryStreetSuggestionCommand(context, request);
    }
}
