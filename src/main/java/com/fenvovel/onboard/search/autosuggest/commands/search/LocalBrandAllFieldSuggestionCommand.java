/*
 * Runs a brand search over all fields for queries whose last token does not need special handling,
 * and stores the retrieved places under BRAND_LOCAL_ALLFIELD. With an admin area in the context,
 * the search is confined to that area. Without one, it covers the geohash blocks within
 * distanceInKM of the user, minus those returned by getAlreadyProcessedGeohashes, and returns
 * early when none remain. When the search finishes without a timeout, it stores the results, marks
 * LOCAL_ALLFIELD active and updates the skip-cache state from the result count. The early return,
 * a Lucene timeout, or any other exception (rethrown as SearchFlowException) skips all three of
 * these steps.
 */
package com.fenvovel.onboard.search.autosuggest.commands.search;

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
import com.fenvovel.query.knowledge.api.autosuggest.SuggestionQueryHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.search.TimeLimitingCollector;

/**
 * LocalBrandAllFieldSuggest command.
 * <p>
 * search brand (all field) and suggest.
 * <p>
 * require from context:
 * <ul>
 * <li>'adminArea'</li>
 * <li>
 * put to context:
 * <ul>
 * <li>put local place suggestion(brand_all_field) to context</li>
 * <li>set activeCmdType to 'AutoSuggestCmdType.LOCAL_ALLFIELD'</li>
 * </ul>
 * </li>
 *
 */
public class LocalBrandAllFieldSuggestionCommand extends AbstractLocationSpecificSuggestionSearchCommand
{
    /**
     * Radius in kilometres for the geohash path; the admin-area path uses a fixed 80 km for its
     * index areas instead.
     */
    private double distanceInKM;

    /**
     * construct.
     *
     */
    public LocalBrandAllFieldSuggestionCommand(final POISearcher poiSearcher, final double distanceInKM)
    {
        super(poiSearcher);
        this.distanceInKM = distanceInKM;
    }

    @Override
    protected void doSearch(final RequestWrapper<SuggestionRequest> requestWrapper,
            final ContextWrapper<SuggestionContext> contextWrapper,
            final ResponseWrapper<SuggestionResponse> responseWrapper)
            throws SearchFlowException
    {
        // init
        SuggestionRequest suggestRequest = requestWrapper.getRequest();
        SuggestionContext suggestContext = contextWrapper.getContext();
        String query = StringUtils.lowerCase(suggestRequest.getQuery());
        List<Suggestion> suggestions = new ArrayList<>();
        List recalledPoiIds = new ArrayList<>();
        // Always false here, so the condition before setSkipCache reduces to cacheable.
        boolean avoidPrefix = false;
        // Cleared only by a timeout.
        boolean cacheable = true;
        List searchCollector;

        double userLat = suggestRequest.getUserLat();
        double userLon = suggestRequest.getUserLon();

        // do search
        try
        {
            // get index
            List indexes = SuggestionQueryHelper.getPlaceIndexAreas(suggestContext.getAdminArea(), userLat, userLon, 80.0);
            // search
            if (suggestContext.getAdminArea() != null)
            {
                // Admin-area path: no geohash blocks are passed, the area itself bounds the
                // search, and up to RECALL_SIZE results are retrieved without any further check.
                searchCollector = poiSearcher.suggestBrandAllFieldByPrefix(indexes, query, suggestRequest.getSearchMode(), null, null, suggestContext.getAdminArea(),
                        suggestContext.getLanguages(), RECALL_SIZE, avoidPrefix);

                suggestions.addAll(retrievePlacesSuggestions(suggestRequest, searchCollector));
            }
            else
            {
                // Index areas are recomputed with distanceInKM, replacing the 80 km ones computed
                // above.
                indexes = SuggestionQueryHelper.getPlaceIndexAreas(suggestContext.getAdminArea(), userLat, userLon, distanceInKM);
                // The geohashes that getAlreadyProcessedGeohashes returns for this radius, with a
                // last argument of 0, are subtracted from the blocks covering the radius.
                List<String> excludeHashes = getAlreadyProcessedGeohashes(distanceInKM, userLat, userLon, 0);
                List<String> geohashBlocksWithMinPoleDistance = GeohashHelper.getGeohashBlocksByRadius(userLat, userLon, distanceInKM);
                geohashBlocksWithMinPoleDistance.removeAll(excludeHashes);
                // If the radius covers 9 blocks and all 9 are excluded, the command returns here
                // without storing results, marking itself active or touching the skip cache.
                if (geohashBlocksWithMinPoleDistance.size() < 1)
                {
                    return;
                }

                STimer.push("LocalBrandAllfield: searching with " + distanceInKM);
                // The finally block keeps the timer stack balanced if the search throws.
                try
                {
                    recalledPoiIds.addAll(poiSearcher.suggestBrandAllFieldByPrefix(indexes, query, suggestRequest.getSearchMode(), null, geohashBlocksWithMinPoleDistance, null,
                            suggestContext.getLanguages(), RECALL_SIZE, avoidPrefix));
                }
                finally
                {
                    STimer.pop();
                }

                // Retrieval is skipped when recall is empty, which leaves an empty list to be
                // stored.
                if (recalledPoiIds.size() > 0)
                {
                    STimer.push("LocalBrandAllfield: retrieving results " + distanceInKM);
                    List<Suggestion> candidateSuggestions = retrievePlacesSuggestions(suggestRequest, recalledPoiIds);
                    STimer.pop();
                    suggestions.addAll(candidateSuggestions);
                }
            }

            // Reached by both paths; the list may be empty.
            suggestContext.putSuggestionsForTaskType(getTaskType(), suggestions);
            suggestContext.setActiveCommandType(AutoSuggestCmdType.LOCAL_ALLFIELD);
        }
        catch (TimeLimitingCollector.TimeExceededException e)
        {
            STimer.push("LocalBrandAllFieldSuggestionCommand query timed out!");
            // Results gathered before the timeout are not stored, because the put above is never
            // reached.
            cacheable = false;
            STimer.pop();
        }
        catch (Exception e)
        {
            // Thrown so the failure propagates through the search flow; nothing below runs.
            throw new SearchFlowException(e, e.getMessage());
        }

        // set skip cache and input
        if (!avoidPrefix && cacheable)
        {
            // Uses the lowercased query and the result count, which is 0 when nothing was found.
            setSkipCache(CollectionUtils.size(suggestions), query, suggestRequest, suggestContext);
        }
    }

    @Override
    public TaskType getTaskType()
    {
        // Key under which doSearch stores its list.
        return TaskType.BRAND_LOCAL_ALLFIELD;
    }

    @Override
    protected boolean isSkipSearch(final RequestWrapper<SuggestionRequest> requestWrapper,
            final ContextWrapper<SuggestionContext> contextWrapper,
            final ResponseWrapper<SuggestionResponse> responseWrapper)
    {
        SuggestionRequest suggestRequest = requestWrapper.getRequest();
        SuggestionContext autosuggestContext = contextWrapper.getContext();

        // A local variable here, unlike the avoid-prefix command, which keeps this object in a
        // field for its doSearch.
        LastTokenSpecialProcessing lastTokenProcessedSpeciallyObj = getlastTokenSpecialProcessingObject(suggestRequest.getQuery(), suggestRequest.getSearchMode());

        // Skips when the policy declines or when the last token needs special processing; that
        // second case is the only one in which LocalBrandAllFieldAvoidPrefixSuggestionCommand can
        // run.
        return !policy.runLocalBrandAllFieldSuggestionCommand(autosuggestContext, suggestRequest)
                || lastTokenProcessedSpeciallyObj.isLastTokenSpecialProcessingNeeded;
    }
}
