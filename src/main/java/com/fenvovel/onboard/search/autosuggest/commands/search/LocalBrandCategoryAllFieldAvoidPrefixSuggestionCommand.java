/*
 * Suggests nearby places for queries that contain recognised category words and whose last token
 * is short enough to need special processing. isSkipSearch builds last-token info from the raw
 * query and lets the command run only when the policy allows it, the info is flagged for special
 * processing, and the region is not CN. doSearch strips category words into a set of numeric ids
 * and rebuilds the last-token info from the remaining text. With one term it searches by
 * categories alone; with more terms it runs a brand all-field search with avoidPrefix set. Matches
 * are screened by checkMatchFound against the token set and last token, capped at
 * ALL_FIELD_MAX_RECALL, and stored under this task type.
 */
package com.fenvovel.onboard.search.autosuggest.commands.search;

import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexArea;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.commons.utils.GeohashHelper;
import com.fenvovel.onboard.search.autosuggest.datatypes.AutoSuggestCmdType;
import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.autosuggest.datatypes.TaskType;
import com.fenvovel.onboard.search.searchers.POISearcher;
import com.fenvovel.onboard.search.searchers.ServiceFactory;
import com.fenvovel.query.knowledge.api.autosuggest.SuggestionQueryHelper;
import com.fenvovel.search.commons.types.SearchMode;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.lucene.search.TimeLimitingCollector;

public class LocalBrandCategoryAllFieldAvoidPrefixSuggestionCommand extends AbstractSuggestionSearchCommand {

    // in kilometer
    private double distanceInKM;
    /**
     * isSkipSearch sets this from the full query, and doSearch overwrites it from the
     * category-stripped query. doSearch reads only the values it set itself.
     */
    private LastTokenSpecialProcessing lastTokenProcessedSpeciallyObj;

    public LocalBrandCategoryAllFieldAvoidPrefixSuggestionCommand(POISearcher poiSearcher, double distanceInKM) {
        super(poiSearcher);
        this.distanceInKM = distanceInKM;
    }

    @Override
    protected void doSearch(RequestWrapper<SuggestionRequest> requestWrapper,
                            ContextWrapper<SuggestionContext> contextWrapper,
                            ResponseWrapper<SuggestionResponse> responseWrapper)
            throws SearchFlowException {

        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();
        String originalQuery = request.getQuery();
        List<Suggestion> suggestions = new ArrayList<>();
        double latitude;
        double longitude;
        List allFieldMatchs = new ArrayList<>();
        Set<Integer> categoryIds;
        // This is fixed to true for this command and passed through to the brand search.
        // LocalBrandCategoryAllFieldSuggestionCommand passes false for the same argument.
        boolean avoidPrefix = true;

        try {

            latitude = request.getUserLat();
            longitude = request.getUserLon();
            String queryAfterCategoryRemoval;

            Set<String> categories = new HashSet<>();
            // filterCategory fills the empty set with the category ids it recognised, as strings,
            // and returns the query with those words removed.
            queryAfterCategoryRemoval = CategoryFilterUtil.filterCategory(originalQuery, categories, context.getLanguages());

            // When the recognised categories are not important for the current program, the method
            // returns before storing anything or setting the active command type.
            if (!checkImportanceForThisProgram(ServiceFactory.getIndexMetaInfoService().getProgram(),
                                               categories)) {
                return;
            }

            // The info is recomputed on the category-stripped text, so termSize, lastToken and
            // modifiedQuery describe only what remains after the category words are removed.
            lastTokenProcessedSpeciallyObj = getlastTokenSpecialProcessingObject(queryAfterCategoryRemoval, request
                    .getSearchMode());
            String modifiedQuery = lastTokenProcessedSpeciallyObj.modifiedQuery;

            // Changing the category id datatype to Integer
            categoryIds = new HashSet<>(categories.size());
            // Integer.valueOf throws NumberFormatException on a non-numeric id, and the outer
            // catch rethrows that as a SearchFlowException.
            for (String category : categories) {
                categoryIds.add(Integer.valueOf(category));
            }

            // When no categories were recognised, no search runs, but an empty suggestion list is
            // still stored below.
            if (!categories.isEmpty()) {
                int resultCount = 0;
                List<String> geohashList = GeohashHelper.getGeohashBlocksByRadius(latitude, longitude, distanceInKM);
                List<IndexArea> placeIndexAreas = SuggestionQueryHelper.getPlaceIndexAreas(context.getAdminArea(),
                                                                                        latitude,
                                                                                        longitude,
                                                                                        distanceInKM);

                STimer.push("LocalBrandCategoryAllfieldAvoidPrefix: searching with radius: " + distanceInKM);
                try {
                // With one remaining term the search uses only the category ids and ignores
                // modifiedQuery. With several terms it matches modifiedQuery by prefix within
                // those categories. A termSize of zero runs neither search and leaves
                // allFieldMatchs as the empty list.
                if (lastTokenProcessedSpeciallyObj.termSize == 1) {
                    allFieldMatchs = poiSearcher.suggestCategories(placeIndexAreas, categoryIds, geohashList, null,
                                                                   ALL_FIELD_RECALL_SIZE);
                } else if (lastTokenProcessedSpeciallyObj.termSize > 1) {
                    allFieldMatchs.addAll(poiSearcher.suggestBrandAllFieldByPrefix(placeIndexAreas,
                                                                                   modifiedQuery,
                                                                                   request.getSearchMode(),
                                                                                   categories,
                                                                                   geohashList,
                                                                                   null,
                                                                                   context.getLanguages(),
                                                                                   ALL_FIELD_RECALL_SIZE,
                                                                                   avoidPrefix));

                }

                } finally {
                    // Popping in finally keeps the trace balanced even when a search throws,
                    // including on a timeout.
                    STimer.pop();
                }

                List<Suggestion> allSuggestions = retrievePlacesSuggestions(request, allFieldMatchs);
                for (Suggestion suggestion : allSuggestions) {
                    boolean filteredOut = checkMatchFound(suggestion,
                                                          lastTokenProcessedSpeciallyObj.tokenSetWithoutLastCharacter,
                                                          lastTokenProcessedSpeciallyObj.lastToken);
                    // A suggestion is kept only when checkMatchFound returns true and the cap is
                    // not yet reached. Because of the short-circuiting &&, resultCount counts only
                    // suggestions that passed checkMatchFound. For example, with a cap of 2 and
                    // three passing suggestions, counts 0 and 1 are kept and the third, at count
                    // 2, is dropped.
                    if (filteredOut && (resultCount++ < ALL_FIELD_MAX_RECALL)) {
                        suggestions.add(suggestion);
                    }
                }

            }

            // This only pushes and pops a trace marker, recording that the short-last-token path
            // produced results.
            if ((suggestions.size() != 0) && lastTokenProcessedSpeciallyObj.isLastTokenSpecialProcessingNeeded) {
                STimer.push("SpecialLogic-LocalBrandCategoryAllfield -Search successful using a single term last token!");
                STimer.pop();
            }
            // Suggestions are stored even when the list is empty, so the task type gets an entry
            // whenever the search completes past the importance check.
            context.putSuggestionsForTaskType(getTaskType(), suggestions);
            context.setActiveCommandType(AutoSuggestCmdType.LOCAL_ALLFIELD);
        } catch (TimeLimitingCollector.TimeExceededException e) {
            // On a timeout nothing is stored, the active command type is not set, and the
            // exception does not propagate.
            System.out.println("LocalBrandCategoryAllFieldAvoidPrefixSuggestionCommand query timed out!");
        } catch (Exception e) {
            // Any other failure, including a non-numeric category id, is rethrown as a
            // SearchFlowException.
            throw new SearchFlowException(e, e.getMessage());
        }
    }

    @Override
    public TaskType getTaskType() {
        return TaskType.BRAND_CATEGORY_LOCAL_ALLFIELD_SPL_AVOID_PREFIX;
    }

    @Override
    protected boolean isSkipSearch(RequestWrapper<SuggestionRequest> requestWrapper,
                                   ContextWrapper<SuggestionContext> contextWrapper,
                                   ResponseWrapper<SuggestionResponse> responseWrapper) {

        // Runs only when the last token is short enough to need special processing, and never for CN
        SuggestionRequest request = requestWrapper.getRequest();
        // The policy check is shared with LocalBrandCategoryAllFieldSuggestionCommand, but this
        // command requires the special-processing flag that the other command treats as a reason
        // to skip.
        SuggestionContext context = contextWrapper.getContext();
        lastTokenProcessedSpeciallyObj = getlastTokenSpecialProcessingObject(request.getQuery(), request.getSearchMode());
        return !policy.runLocalBrandCategoryAllFieldSuggestionCommand(context, request)
                || !lastTokenProcessedSpeciallyObj.isLastTokenSpecialProcessingNeeded
                || Region.is(Region.CN)
                ;
    }

    @Override
    protected LastTokenSpecialProcessing getlastTokenSpecialProcessingObject(String query, SearchMode searchMode) {
        LastTokenSpecialProcessing lastTokenProcessedSpeciallyObj = super.getlastTokenSpecialProcessingObject(query,
                                                                                                              searchMode);
        // Last tokens up to this length need special processing
        int MIN_CHAR_LIMIT_FOR_SPECIAL_SEARCH = policy.getLastTokenSkipCharLimit(searchMode);
        // For example, with a limit of 2, "mc" (2 characters) sets the flag, while "mcd" keeps
        // whatever the base class set. This override only ever raises the flag and never clears
        // it.
        if (lastTokenProcessedSpeciallyObj.lastToken.length() <= MIN_CHAR_LIMIT_FOR_SPECIAL_SEARCH) {
            lastTokenProcessedSpeciallyObj.isLastTokenSpecialProcessingNeeded = true;
        }
        return lastTokenProcessedSpeciallyObj;
    }
}
