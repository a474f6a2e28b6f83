/*
 * Suggests brand places within recognised categories for queries whose last token is long enough
 * not to need special processing. doSearch strips category words into ids and returns early on an
 * empty remainder or unimportant categories. It then runs suggestBrandAllFieldByPrefix either
 * scoped by the request's admin area or, when there is none, over the geohash blocks within
 * distanceInKM that have not already been processed. Suggestions are stored under this task type.
 * Unless the search timed out, setSkipCache then receives the result count and the
 * category-stripped query. isSkipSearch and the last-token override use the policy and the last
 * token's length to decide whether the command runs at all.
 */
package com.fenvovel.onboard.search.autosuggest.commands.search;

import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexArea;
import com.fenvovel.onboard.commons.knowledge.InsensitiveCategoryHelper;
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

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.search.TimeLimitingCollector;

public class LocalBrandCategoryAllFieldSuggestionCommand extends AbstractLocationSpecificSuggestionSearchCommand {

    // in kilometer
    private double distanceInKM;

    /**
     * distanceInKM sets the radius for the geohash path only. The admin-area path builds its index
     * areas with a fixed 80.0 instead.
     */
    public LocalBrandCategoryAllFieldSuggestionCommand(POISearcher poiSearcher, double distanceInKM) {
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
        String query = request.getQuery();
        List<Suggestion> suggestions = new ArrayList<>();
        double latitude;
        double longitude;
        List allFieldMatchs = new ArrayList<>();
        List<String> alreadyProcessedGeohashes;
        Set<Integer> categoryIds;
        // This is fixed to false here, so the skip-cache condition at the end depends only on
        // cache.
        boolean avoidPrefix = false;
        // Only a timeout clears this, which keeps a timed-out, incomplete result from being passed
        // to setSkipCache.
        boolean cache = true;

        try {
            latitude = request.getUserLat();
            longitude = request.getUserLon();

            Set<String> categories = new HashSet<>();
            // query is replaced by the category-stripped text, and that text is both the search
            // input and what setSkipCache later receives.
            query = CategoryFilterUtil.filterCategory(query, categories, context.getLanguages());

            // With no text left after the category words are removed, the command returns without
            // storing suggestions or updating the skip cache.
            if (StringUtils.isEmpty(query)) {
                return;
            }

            if (!checkImportanceForThisProgram(ServiceFactory.getIndexMetaInfoService().getProgram(),
                                               categories)) {
                return;
            }

            // Changing the category id datatype to Integer
            categoryIds = new HashSet<>(categories.size());
            // These areas use an 80 km radius. They are used as is on the admin-area path and
            // replaced on the geohash path.
            List<IndexArea> placeIndexAreas = SuggestionQueryHelper.getPlaceIndexAreas(context.getAdminArea(),
                                                                                    latitude,
                                                                                    longitude,
                                                                                    80.0);
            for (String category : categories) {
                // A non-numeric id throws NumberFormatException, which the outer catch rethrows as
                // a SearchFlowException.
                categoryIds.add(Integer.valueOf(category));
            }
            // With no categories, no search runs. An empty list is still stored and setSkipCache
            // receives a count of 0.
            if (!categories.isEmpty()) {

                // With a known admin area the search gets the admin area and no geohash list.
                // Otherwise it is scoped by geohash blocks and gets no admin area.
                if (context.getAdminArea() != null) {
                    allFieldMatchs = poiSearcher.suggestBrandAllFieldByPrefix(placeIndexAreas,
                                                                              query,
                                                                              request.getSearchMode(),
                                                                              categories,
                                                                              null,
                                                                              context.getAdminArea(),
                                                                              context.getLanguages(),
                                                                              RECALL_SIZE,
                                                                              avoidPrefix);
                    suggestions.addAll(retrievePlacesSuggestions(request, allFieldMatchs));
                } else {
                    // The geohash path searches the blocks within distanceInKM of the user, minus
                    // those that getAlreadyProcessedGeohashes returns for this radius.
                    alreadyProcessedGeohashes = getAlreadyProcessedGeohashes(distanceInKM, latitude, longitude, 0);
                    List<String> geohashList = GeohashHelper.getGeohashBlocksByRadius(latitude, longitude, distanceInKM);
                    placeIndexAreas = SuggestionQueryHelper.getPlaceIndexAreas(context.getAdminArea(),
                                                                               latitude,
                                                                               longitude,
                                                                               distanceInKM);
                    geohashList.removeAll(alreadyProcessedGeohashes);
                    // When every block has already been processed, the command returns before
                    // storing anything or touching the skip cache.
                    if (geohashList.size() < 1) {
                        return;
                    }
                    STimer.push("LocalBrandCategoryAllfield: searching with radius: " + distanceInKM);
                    try {
                    // For the airport category, null is passed in place of the remaining geohash
                    // blocks.
                    if (categoryIds.contains(InsensitiveCategoryHelper.AIRPORT_CATEGORY)) {
                        geohashList = null;
                    }
                    allFieldMatchs.addAll(poiSearcher.suggestBrandAllFieldByPrefix(placeIndexAreas,
                                                                                   query,
                                                                                   request.getSearchMode(),
                                                                                   categories,
                                                                                   geohashList,
                                                                                   null,
                                                                                   context.getLanguages(),
                                                                                   RECALL_SIZE,
                                                                                   avoidPrefix));

                    } finally {
                        // Popping in finally balances the push above even when the search throws
                        // or times out.
                        STimer.pop();
                    }

                    suggestions.addAll(retrievePlacesSuggestions(request, allFieldMatchs));

                }
            }
            // Suggestions are stored even when the list is empty, whenever the method gets past
            // the early returns.
            context.putSuggestionsForTaskType(getTaskType(), suggestions);
            context.setActiveCommandType(AutoSuggestCmdType.LOCAL_ALLFIELD);
        } catch (TimeLimitingCollector.TimeExceededException e) {
            // A timeout is caught here, so nothing is stored and the active command type is
            // unchanged. cache becomes false, so the skip cache is not updated.
            STimer.push("LocalBrandCategoryAllFieldSuggestionCommand query timed out!");
            cache = false;
            STimer.pop();
        } catch (Exception e) {
            // Any other failure, including a non-numeric category id, is rethrown as a
            // SearchFlowException and skips the skip-cache update.
            throw new SearchFlowException(e, e.getMessage());
        }

        // This is reached only after normal completion or a timeout, since early returns leave the
        // method. For example, if the query is left as "star" with 4 suggestions, setSkipCache(4,
        // "star", ...) is called. CollectionUtils.size would give 0 for a null list.
        if (!avoidPrefix && cache) {
            setSkipCache(CollectionUtils.size(suggestions), query, request, context);
        }

    }

    @Override
    public TaskType getTaskType() {
        return TaskType.BRAND_CATEGORY_LOCAL_ALLFIELD;
    }

    @Override
    protected boolean isSkipSearch(RequestWrapper<SuggestionRequest> requestWrapper,
                                   ContextWrapper<SuggestionContext> contextWrapper,
                                   ResponseWrapper<SuggestionResponse> responseWrapper) {
        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();
        LastTokenSpecialProcessing lastTokenSpecialProcessingObj = getlastTokenSpecialProcessingObject(request
                                                                                                               .getQuery(), request.getSearchMode());
        // The command runs when the policy allows it and the special-processing flag is not set,
        // which is the reverse of what LocalBrandCategoryAllFieldAvoidPrefixSuggestionCommand
        // requires.
        return !policy.runLocalBrandCategoryAllFieldSuggestionCommand(context, request)
                || lastTokenSpecialProcessingObj.isLastTokenSpecialProcessingNeeded;
    }

    @Override
    protected LastTokenSpecialProcessing getlastTokenSpecialProcessingObject(String query, SearchMode searchMode) {
        LastTokenSpecialProcessing lastTokenProcessedSpeciallyObj = super.getlastTokenSpecialProcessingObject(query,
                                                                                                              searchMode);
        // Last tokens up to this length need special processing
        int MIN_CHAR_LIMIT_FOR_SPECIAL_SEARCH = policy.getLastTokenSkipCharLimit(searchMode);
        // For example, with a limit of 3, "sta" sets the flag and makes this command skip, while
        // "star" keeps the base class's value.
        if (lastTokenProcessedSpeciallyObj.lastToken.length() <= MIN_CHAR_LIMIT_FOR_SPECIAL_SEARCH) {
            lastTokenProcessedSpeciallyObj.isLastTokenSpecialProcessingNeeded = true;
        }
        return lastTokenProcessedSpeciallyObj;
    }
}
