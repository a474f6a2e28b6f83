/*
 * Suggests streets for the lowercased, road-type-trimmed query across all fields. When the context
 * has an admin area, the search is bounded by that area; otherwise it covers geohash blocks around
 * the user minus those returned by getAlreadyProcessedGeohashes. Results are stored in the context
 * under this command's task type. A skip cache entry is written through setSkipCache only when the
 * prefix was not skipped and the search did not time out. isSkipSearch lets the command run only
 * when the policy allows the street all-field command and the last token needs no special
 * processing.
 */
package com.fenvovel.onboard.search.autosuggest.commands.search;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.commons.utils.GeohashHelper;
import com.fenvovel.onboard.search.address.datatype.AddressType;
import com.fenvovel.onboard.search.autosuggest.datatypes.AutoSuggestCmdType;
import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.autosuggest.datatypes.TaskType;
import com.fenvovel.onboard.search.searchers.AreaAddressSearcherFactory;
import com.fenvovel.query.knowledge.api.autosuggest.SuggestionQueryHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.lucene.search.TimeLimitingCollector;

public class LocalStreetAllFieldSuggestionCommand extends AbstractLocationSpecificSuggestionSearchCommand
{
    private double distanceInKM;


    public LocalStreetAllFieldSuggestionCommand(double distance)
    {
        this.distanceInKM = distance;
    }


    @Override
    protected void doSearch(RequestWrapper<SuggestionRequest> reqWapper, ContextWrapper<SuggestionContext> contextWrapper,
                            ResponseWrapper<SuggestionResponse> response) throws SearchFlowException
    {
        SuggestionRequest request = reqWapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();

        String originalQuery = request.getQuery();
        originalQuery = originalQuery.toLowerCase(Locale.ROOT);

        // False in the admin-area branch, while the geohash branch takes it from the policy; its
        // final value also decides whether the skip cache is written.
        boolean skipPrefix = false;
        // Stays 0 unless the search times out, when it is set to ALL_FIELD_MAX_RECALL to mark the
        // run as incomplete.
        int totalRecallSize = 0;
        // Starts empty so setSkipCache receives a size of 0 if no result is assigned before it
        // runs.
        List<Suggestion> suggestions = new ArrayList<Suggestion>();

        double lat = request.getUserLat();
        double lon = request.getUserLon();

        try
        {
            // The trimmed query is used both for the search and as the query passed to
            // setSkipCache.
            originalQuery = trimRoadType(context, originalQuery);
            List streetIndexAreas =
                SuggestionQueryHelper.getStreetIndexAreas(context.getAdminArea(), lat, lon);

            Map topDocs = null;
            if (context.getAdminArea() != null)
            {
                // With an admin area the search is limited to that area alone, with no geohash
                // blocks and no prefix skipping.
                topDocs = AreaAddressSearcherFactory.getStreetSearcher().getStreetsAllFieldByPrefix(streetIndexAreas, originalQuery,
                                                                    request.getSearchMode(), null, context.getAdminArea(),
                                                                    context.getLanguages(), RECALL_SIZE, skipPrefix);

                suggestions =
                    retrieveStreetSuggestions(AreaAddressSearcherFactory.getStreetSearcher(), request, context, topDocs,
                                              AddressType.STREET, null);
            }
            else
            {
                skipPrefix = policy.skipPrefixForLocalStreetAllfield(originalQuery);
                List alProcessedBlocks =
                    getAlreadyProcessedGeohashes(distanceInKM, lat, lon, GEOHASH_LEN_5);

                List hashBlocksForCurrentRadius =
                    GeohashHelper.getGeohashBlocksByRadius(lat, lon, distanceInKM, GEOHASH_LEN_5);
                // Only blocks in this radius that are absent from the already processed list are
                // searched.
                hashBlocksForCurrentRadius.removeAll(alProcessedBlocks);

                // Nothing left to search, so the method returns without storing suggestions,
                // setting the active command type or writing the skip cache.
                if (hashBlocksForCurrentRadius.size() < 1)
                {
                    return;
                }

                STimer.push("LocalStreetAllfield: retrieving results " + distanceInKM);
                try
                {
                    topDocs = AreaAddressSearcherFactory.getStreetSearcher().getStreetsAllFieldByPrefix(streetIndexAreas, originalQuery, request.getSearchMode(),
                                                                         hashBlocksForCurrentRadius, null,
                                                                         context.getLanguages(), RECALL_SIZE, skipPrefix);
                }
                finally
                {
                    STimer.pop();
                }

                suggestions.addAll(retrieveStreetSuggestions(AreaAddressSearcherFactory.getStreetSearcher(), request, context, topDocs, AddressType.STREET, null));

            }

            context.putSuggestionsForTaskType(this.getTaskType(), suggestions);
            context.setActiveCommandType(AutoSuggestCmdType.LOCAL_ALLFIELD);
        }
        catch (TimeLimitingCollector.TimeExceededException ex)
        {
            // Marks the run as incomplete so the skip cache below is not written from partial
            // results.
            totalRecallSize = ALL_FIELD_MAX_RECALL;
            STimer.push("LocalStreetAllFieldSuggestionCommand query timed out!");
            STimer.pop();

        }
        catch (Exception e)
        {
            throw new SearchFlowException(e, e.getMessage());
        }

        /**
         * Setting the cache only when the command is executed fully
         */
        if (!skipPrefix && totalRecallSize != ALL_FIELD_MAX_RECALL)
        {
            // CollectionUtils.size returns 0 for a null list, so a null result from
            // retrieveStreetSuggestions counts as empty.
            setSkipCache(CollectionUtils.size(suggestions), originalQuery, request, context);
        }
    }


    @Override
    public TaskType getTaskType()
    {
        return TaskType.STREET_LOCAL_ALLFIELD;
    }

    /**
     * Skipped when the last token needs special processing
     */
    @Override
    protected boolean isSkipSearch(RequestWrapper<SuggestionRequest> reqWapper, ContextWrapper<SuggestionContext> contextWrapper,
                                   ResponseWrapper<SuggestionResponse> response)
    {
        SuggestionRequest request = reqWapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();
        LastTokenSpecialProcessing lastTokenProcessedSpeciallyObj =
            getlastTokenSpecialProcessingObject(request.getQuery(), request.getSearchMode());
        // This is the opposite of the avoid-prefix command's special-processing check, so when the
        // policy allows, at most one of the two commands runs for a query.
        return !policy.runStreetAllFieldSuggestionCommand(context, request) || lastTokenProcessedSpeciallyObj.isLastTokenSpecialProcessingNeeded;
    }
}
