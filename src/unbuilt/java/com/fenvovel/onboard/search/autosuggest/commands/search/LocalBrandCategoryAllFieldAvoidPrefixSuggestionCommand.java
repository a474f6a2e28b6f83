/*
 * Suggests nearby places for queries that name a category, and runs when the last token needs
 * special handling. doSearch extracts category ids from the query through CategoryFilterUtil and
 * stops unless checkImportanceForThisProgram accepts them for the current index program. It then
 * searches within a radius of the user: by category alone for one-term queries, or by brand prefix
 * restricted to those categories for longer ones. The class overrides
 * getlastTokenSpecialProcessingObject so that a short last token always counts as needing special
 * processing, which widens the cases in which isSkipSearch lets this command run.
 */
package com.fenvovel.onboard.search.autosuggest.commands.search;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.search.autosuggest.datatypes.AutoSuggestCmdType;
import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.autosuggest.datatypes.TaskType;
import com.fenvovel.onboard.search.searchers.POISearcher;
import com.fenvovel.onboard.search.searchers.ServiceFactory;
import com.fenvovel.search.commons.types.SearchMode;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.lucene.search.TimeLimitingCollector;

/**
 * Recalls up to 10 brand/category places around the user and keeps at most 5 of them
 * that pass the last-token match check.
 */

public class LocalBrandCategoryAllFieldAvoidPrefixSuggestionCommand extends AbstractSuggestionSearchCommand {
    private static int RECALL_SIZE = 5;
    private static int MAX_RECALL = 5;
    private static final int MAX = 1;

    private double distanceInKM;

    /**
     * Assigned in isSkipSearch from the raw query and reassigned in doSearch from the
     * category-filtered query, so the search works on the filtered text.
     */
    private LastTokenSpecialProcessing lastTokenProcessedSpeciallyObj;


    public LocalBrandCategoryAllFieldAvoidPrefixSuggestionCommand(POISearcher poiSearcher, double distanceInKM) {
        super(poiSearcher);
        this.distanceInKM = distanceInKM;
    }

    protected void doSearch(RequestWrapper<SuggestionRequest> requestWrapper, ContextWrapper<SuggestionContext> contextWrapper,
                            ResponseWrapper<SuggestionResponse> responseWrapper) throws SearchFlowException {
        SuggestionRequest searchRequest = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();
        String query = searchRequest.getQuery();
        List<Suggestion> suggestions = new ArrayList<Suggestion>();
        List places = null;
        boolean skip_cache = false;
        String originalQuery = query;
        try {
            double lat = searchRequest.getUserLat();
            double lon = searchRequest.getUserLon();
            Set<String> categoryIds = new HashSet<>();
            // The call fills categoryIds as an output parameter. The returned text is the query
            // used for last-token processing.
            String filterQuery = CategoryFilterUtil.filterCategory(query, categoryIds, context.getLanguages());
            String programId = ServiceFactory.getIndexMetaInfoService().getProgram();
            // Returns before anything is stored in the context, so there is no entry for this task
            // type when the category ids are not accepted.
            if (!checkImportanceForThisProgram(programId, categoryIds)) {
                return;
            }

            lastTokenProcessedSpeciallyObj = getlastTokenSpecialProcessingObject(filterQuery, searchRequest.getSearchMode());
            String modifiedQuery = lastTokenProcessedSpeciallyObj.modifiedQuery;

            int count = 0;
            places = new ArrayList<>();
            // The field is static, so this assignment is shared by every instance. Both search
            // branches below use ten.
            RECALL_SIZE = 10;
            Set<Integer> cids = new HashSet<>(categoryIds.size());
            // Integer.valueOf throws NumberFormatException on a non-numeric id, and the outer
            // catch rethrows it as SearchFlowException.
            for (String cateId : categoryIds) {
                cids.add(Integer.valueOf(cateId));
            }
            // With no category ids no search runs, and an empty list is still stored below.
            if (!categoryIds.isEmpty()) {
                List<String> geohashBlocks = POISearcher.getSchemaPlaceQueryBuilder().getGeohashBlocksByRadius(lat, lon, this.distanceInKM);

                STimer.push("LocalBrandCategoryAllfieldAvoidPrefix: searching with radius: " + this.distanceInKM);
                // A termSize of 1 searches only by category ids and ignores the query text. Above
                // 1, the modified query is matched as a brand prefix within those categories. At 0
                // or below neither branch runs and places stays empty.
                if (lastTokenProcessedSpeciallyObj.termSize == 1)
                    places = poiSearcher.suggestCategories(cids, geohashBlocks, null, RECALL_SIZE);
                else if (lastTokenProcessedSpeciallyObj.termSize > 1) {
                    places.addAll(poiSearcher.suggestBrandAllFieldByPrefix(modifiedQuery,
                        searchRequest.getSearchMode(), categoryIds, geohashBlocks, null, context.getLanguages(),
                        RECALL_SIZE, skip_cache));
                }
                STimer.pop();

                List<Suggestion> beforeLastTokenLogicPlaces = retrievePlacesSuggestions(searchRequest, places);

                // The counter grows on every match, so of seven matches only the first five (count
                // 0 to 4) are kept.
                for (Suggestion place : beforeLastTokenLogicPlaces) {
                    if (checkMatchFound(place, lastTokenProcessedSpeciallyObj.tokenSetWithoutLastCharacter, lastTokenProcessedSpeciallyObj.lastToken)) {
                        if (count++ < MAX_RECALL)
                            suggestions.add(place);
                    }
                }
            }

            if (suggestions.size() != 0 && lastTokenProcessedSpeciallyObj.isLastTokenSpecialProcessingNeeded) {
                STimer.push("SpecialLogic-LocalBrandCategoryAllfield -Search successful using a single term last token!");
                STimer.pop();
            }

            context.putSuggestionsForTaskType(getTaskType(), suggestions);
            context.setActiveCommandType(AutoSuggestCmdType.LOCAL_ALLFIELD);
        } catch (TimeLimitingCollector.TimeExceededException e) {
            // On timeout the message goes to standard output and nothing is stored in the context.
            System.out.println("LocalBrandCategoryAllFieldAvoidPrefixSuggestionCommand query timed out!");
        } catch (Exception e) {
            throw new SearchFlowException(e, e.getMessage());
        }
    }

    @Override
    public TaskType getTaskType() {
        return TaskType.BRAND_CATEGORY_LOCAL_ALLFIELD_SPL_AVOID_PREFIX;
    }

    @Override
    protected boolean isSkipSearch(RequestWrapper<SuggestionRequest> requestWrapper, ContextWrapper<SuggestionContext> contextWrapper, ResponseWrapper<SuggestionResponse> responseWrapper) {
        SuggestionRequest searchRequest = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();
        lastTokenProcessedSpeciallyObj = getlastTokenSpecialProcessingObject(searchRequest.getQuery(), searchRequest.getSearchMode());
        // Dispatches to the override below on this object, so a short last token also lets the
        // search run.
        return (!policy.runLocalBrandCategoryAllFieldSuggestionCommand(context, searchRequest)) || (!lastTokenProcessedSpeciallyObj.isLastTokenSpecialProcessingNeeded) || Region.is(Region.CN);
    }

    @Override
    protected LastTokenSpecialProcessing getlastTokenSpecialProcessingObject(String query, SearchMode searchMode) {
        LastTokenSpecialProcessing lastTokenSpecialProcessing = super.getlastTokenSpecialProcessingObject(query, searchMode);
        int lastTokenSkipCharLimit = policy.getLastTokenSkipCharLimit(searchMode);
        // Example: with a limit of 2, the last token "co" (length 2) is forced to need special
        // processing, while "cof" keeps the base result. The override only ever sets the flag to
        // true.
        if (lastTokenSpecialProcessing.lastToken.length() <= lastTokenSkipCharLimit) {
            lastTokenSpecialProcessing.isLastTokenSpecialProcessingNeeded = true;
        }
        return lastTokenSpecialProcessing;
    }
}
