/*
 * Handles queries that mix a category with a street, after the admin words are removed. Only
 * queries of two or more whitespace-separated tokens are processed. The longest leading run of
 * tokens that matches popular category aliases is taken as the category part. If no leading run
 * matches, the longest trailing run is tried instead, and the remaining text becomes the street.
 * Each matched category yields a capitalized label, a similarity score and its id plus child ids.
 * Those feed two outputs: up to CATEGORY_LABEL_SIZE category-query suggestions, and a POI search
 * for the chosen ids on that street, limited by the admin area or by geohash blocks around the
 * user. Results are written to the context only when the POI search finds places.
 */
package com.fenvovel.onboard.search.autosuggest.commands.search;

import org.apache.lucene.document.Document;
import com.fenvovel.onboard.commons.datatypes.Category.CategoryAlias;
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
import com.fenvovel.onboard.search.onebox.TagQuery;
import com.fenvovel.onboard.search.searchers.CategorySearcher;
import com.fenvovel.onboard.search.searchers.POISearcher;
import com.fenvovel.query.knowledge.api.autosuggest.SuggestionQueryHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class AdminCategoryStreetSuggestionCommand extends AbstractLocationSpecificSuggestionSearchCommand {

    public AdminCategoryStreetSuggestionCommand(POISearcher poiSearcher, CategorySearcher categorySearcher) {
        super(poiSearcher, categorySearcher);
    }

    @Override
    protected void doSearch(RequestWrapper<SuggestionRequest> requestWrapper,
                            ContextWrapper<SuggestionContext> contextWrapper,
                            ResponseWrapper<SuggestionResponse> responseWrapper) throws SearchFlowException {

        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();
        String originalQuery = context.getQueryAfterRemoveAdmin();
        try {
            Set<Integer> categoriesName = new HashSet<Integer>();
            List<Suggestion> categoryResult = new ArrayList<Suggestion>();
            Map<String, Set<Integer>> categoriesIdByLabel = new HashMap<String, Set<Integer>>();
            List<Suggestion> suggestions = new ArrayList<Suggestion>();
            Map<String, Double> similarityByLabel = new HashMap<String, Double>();
            // Splitting on runs of whitespace means the later joins rebuild token runs with single
            // spaces.
            String[] queryParts = originalQuery.split("\\s+");
            // step 1. find candidate categories by the longest matching part of the query
            List<Category> categories = new ArrayList<Category>();
            String result = new String();
            // A single-token query produces nothing here, and setSkipCache is not called for it
            // either.
            if (queryParts.length > 1) {
                // try match the longest prefix
                for (int i = queryParts.length; i >= 0; i--) {
                    String tmp = StringUtils.join(queryParts, " ", 0, i);
                    Set<String> query = new HashSet<String>();
                    if (StringUtils.isNotBlank(tmp)) {
                        query.add(tmp);
                        List<Category> found = categorySearcher
                            .getPopularCategoryByAliasPrefix(query, request.getLocale(), CATEGORY_TOPN,
                                RECALL_SIZE);
                        if (!found.isEmpty()) {
                            if (StringUtils.isNotBlank(result)) {
                                // Longest wins by character length. For "coffee main st", if only
                                // "coffee" finds categories, result ends as "coffee".
                                if (result.length() < tmp.length()) {
                                    result = tmp;
                                    categories = found;
                                }
                            } else {
                                result = tmp;
                                categories = found;
                            }
                        }
                    }
                }
                if (CollectionUtils.isEmpty(categories)) {
                    // if can't find category, try match the longest suffix
                    for (int i = 0; i < queryParts.length; i++) {
                        String tmp = StringUtils.join(queryParts, " ", i, queryParts.length);
                        Set<String> query = new HashSet<String>();
                        if (StringUtils.isNotBlank(tmp)) {
                            query.add(tmp);
                            List<Category> found = categorySearcher
                                .getPopularCategoryByAliasPrefix(query, request.getLocale(), CATEGORY_TOPN,
                                    RECALL_SIZE);
                            if (!found.isEmpty()) {
                                if (StringUtils.isNotBlank(result)) {
                                    if (result.length() < tmp.length()) {
                                        result = tmp;
                                        categories = found;
                                    }
                                } else {
                                    result = tmp;
                                    categories = found;
                                }
                            }
                        }
                    }
                }
                String categoryPart = result;
                // Only the matched prefix or suffix is removed from the query. For example,
                // "coffee main st" with "coffee" gives street "main st". With no match, result is
                // empty and the street is the whole query.
                String street = (result.equals(StringUtils.join(queryParts, " ", 0, StringUtils.split(result).length))
                    ? StringUtils.removeStart(originalQuery, result)
                    : StringUtils.removeEnd(originalQuery, result)).trim();
                CosePreprocessorBasic cose = new CosePreprocessorBasic();
                // step2. get the category label
                if (!categories.isEmpty()) {
                    for (Category category : categories) {
                        Set<CategoryAlias> aliases = category.getAliases();
                        String query = categoryPart;
                        String matchKeyword = getAliasMatch(query, aliases);
                        // Retries with special characters removed only when the raw category part
                        // matched no alias.
                        if (StringUtils.isEmpty(matchKeyword)) {
                            query = cose.removeSpecialChars(query)[0];
                        }
                        // Recomputed in both cases; when the first lookup succeeded this returns
                        // the same match. A null here drops the category.
                        matchKeyword = getAliasMatch(query, aliases);
                        if (matchKeyword == null) {
                            continue;
                        }
                        matchKeyword = StringUtils.capitalize(matchKeyword);
                        // A space or slash in the query or label forces similarity 1.0. Tokens
                        // separated by a space therefore always take this branch.
                        if (StringUtils.containsAny(originalQuery, " /") || StringUtils
                            .containsAny(matchKeyword, " /")) {
                            similarityByLabel.put(matchKeyword, 1.0);
                        } else {
                            similarityByLabel.put(matchKeyword,
                                StringFuncs.similarityInPercentage(originalQuery, matchKeyword));
                        }
                        Set<Integer> categoriesId = new HashSet<Integer>();
                        categoriesId.add(category.getCategoryId());
                        // Child categories are searched along with the matched one, so POIs tagged
                        // with a subcategory are also recalled.
                        Set<Integer> childrenIds = category.getChildrenIds();
                        categoriesId.addAll(childrenIds);
                        categoriesIdByLabel.put(matchKeyword, categoriesId);
                    }
                }
                // step3. get the category suggestions
                List<Suggestion> categorySuggestions = new ArrayList<Suggestion>();
                int count = 0;
                // Iteration follows HashMap order, not similarity order, so the
                // CATEGORY_LABEL_SIZE cap keeps labels in no ranked order.
                for (String label : similarityByLabel.keySet()) {
                    if (StringUtils.isBlank(label)) {
                        continue;
                    }
                    // Labels below SHOW_CATEGORY_THRESHOLD still become label suggestions but add
                    // no ids to the POI search.
                    if (similarityByLabel.get(label) >= SHOW_CATEGORY_THRESHOLD) {
                        categoriesName.addAll(categoriesIdByLabel.get(label));
                    }
                    // generate suggestions
                    Suggestion categorySuggestion = new Suggestion();
                    categorySuggestion.setLabel(label);
                    categorySuggestion.setTaskType(TaskType.CATEGORY_QUERY);
                    categorySuggestion.setDistance(0f);
                    TagQuery qTag = new TagQuery();
                    // The label is carried in the brand field of the tag query for the
                    // category-query suggestion.
                    qTag.setBrand(StringUtils.capitalize(label));
                    categorySuggestion.setTagQuery(qTag.toString());
                    categorySuggestions.add(categorySuggestion);
                    count++;
                    if (count == CATEGORY_LABEL_SIZE) {
                        break;
                    }
                }

                //step4.retrieve the real category search and assemble them as suggestion
                if (categoriesName.size() > 0) {
                    // firstly we will get admin area. it's search with admin. otherwise will use geohashBlocks to limit the
                    // searchArea.
                    List placeIndexAreas = SuggestionQueryHelper
                        .getPlaceIndexAreas(context.getAdminArea(), request.getUserLat(), request.getUserLon(), 80.0);
                    Set<Document> list = new HashSet<Document>();
                    // With an admin area, the search is limited by that area. Without one, it uses
                    // geohash blocks within CATEGORY_STREET_IN_KM of the user position.
                    if (context.getAdminArea() != null) {
                        //categories + street search
                        STimer.push(
                            "LocalCategorySuggestionCommand: Get categories search with admin");
                        list.addAll(poiSearcher.suggestCategoriesWithStreet(placeIndexAreas, categoriesName, street, null,
                            context.getAdminArea(), RECALL_SIZE));
                        STimer.pop();
                    } else {
                        List<String> geohashBlocks = GeohashHelper
                            .getGeohashBlocksByRadius(request.getUserLat(), request.getUserLon(), CATEGORY_STREET_IN_KM);
                        //categories + street search
                        STimer.push(
                            "LocalCategorySuggestionCommand: Get categories search " + "without admin" + " and " + "distance: " + String
                                .valueOf(CATEGORY_STREET_IN_KM));
                        list.addAll(poiSearcher.suggestCategoriesWithStreet(placeIndexAreas, categoriesName, street, geohashBlocks,
                            null, RECALL_SIZE));
                        STimer.pop();
                    }
                    STimer.push("LocalCategorySuggestionCommand: Retrieve plances");
                    categoryResult.addAll(retrievePlacesSuggestions(request, list));
                    STimer.pop();
                    // Both task types are stored, and the active command type is set, only when
                    // places were found. Label suggestions alone are not written to the context.
                    if (!categoryResult.isEmpty()) {
                        context.putSuggestionsForTaskType(getTaskType(), categoryResult);
                        context.putSuggestionsForTaskType(TaskType.CATEGORY_QUERY, categorySuggestions);
                        context.setActiveCommandType(AutoSuggestCmdType.LOCAL_KNOWLEDGE);
                    }
                }
                suggestions.addAll(categorySuggestions);
                suggestions.addAll(categoryResult);
                // Gets the combined count of label and place suggestions, including labels that
                // were not stored because no places were found.
                setSkipCache(CollectionUtils.size(suggestions), originalQuery, request, context);
            }
        } catch (Exception e) {
            throw new SearchFlowException(e, e.getMessage());
        }
    }

    @Override
    protected TaskType getTaskType() {
        // Identifies the task type under which the place results are stored in the context.
        return TaskType.ADMIN_CATEGORY_STREET;
    }

    @Override
    protected boolean isSkipSearch(RequestWrapper<SuggestionRequest> requestWrapper,
                                   ContextWrapper<SuggestionContext> contextWrapper,
                                   ResponseWrapper<SuggestionResponse> responseWrapper) {
        SuggestionContext context = contextWrapper.getContext();
        SuggestionRequest request = requestWrapper.getRequest();
        // Negated because the policy answers whether to run the command.
        return !policy.runAdminCategoryStreetSuggestionCommand(context, request);
    }
}
