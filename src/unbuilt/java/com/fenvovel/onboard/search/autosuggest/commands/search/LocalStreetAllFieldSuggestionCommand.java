/*
 * Suggests streets for the query through a prefix search over all street fields. The search is
 * scoped to the context's admin area when one is set, and otherwise to the length-5 geohash blocks
 * within distanceInKM of the user. doSearch lowercases the query, trims its road type and derives
 * street regions from the admin area and user position. It then runs the street searcher and
 * stores the converted suggestions in the shared context under its task type. isSkipSearch skips
 * the search when the policy declines the command or the query's last token needs special
 * processing. A timeout is traced and swallowed instead of failing the request.
 */
package com.fenvovel.onboard.search.autosuggest.commands.search;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.search.address.datatype.AddressType;
import com.fenvovel.onboard.search.autosuggest.datatypes.AutoSuggestCmdType;
import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.autosuggest.datatypes.TaskType;
import com.fenvovel.onboard.search.searchers.AddressSearcherFactory;
import com.fenvovel.onboard.search.searchers.POISearcher;
import com.fenvovel.query.knowledge.api.autosuggest.SuggestionQueryHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.lucene.search.TimeLimitingCollector;

/**
 * Local street allfield query suggestion command
 *
 */
public class LocalStreetAllFieldSuggestionCommand extends AbstractLocationSpecificSuggestionSearchCommand {

    /**
     * Recall size handed to getStreetsAllFieldByPrefix in both the admin-area branch and the
     * radius branch.
     */
    private static int RECALL_SIZE = 5;
    // GeoHash length used for street regions and geohash blocks
    private static final int GEOHASH_LEN_5 = 5;
    /**
     * Radius in kilometres used only when no admin area is set; it is fixed for each instance at
     * construction.
     */
    private double distanceInKM;

    /**
     * Constructor with distance.
     * @param distanceInKM distance in km.
     */
    public LocalStreetAllFieldSuggestionCommand(double distanceInKM) {
        this.distanceInKM = distanceInKM;
    }

    @Override
    protected void doSearch(RequestWrapper<SuggestionRequest> requestWrapper,
            ContextWrapper<SuggestionContext> contextWrapper,
            ResponseWrapper<SuggestionResponse> responseWrapper)
            throws SearchFlowException {
        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();
        // The query is lowercased here and then reassigned by trimRoadType, so the searches and
        // the later setSkipCache call all see that trimmed, lowercased form.
        String query = request.getQuery().toLowerCase();
        boolean isSuccess = true;

        // Only the no-admin branch asks the policy to change this; in the admin branch it stays
        // false and is passed through unchanged. It also decides whether the cache decision runs
        // at the end.
        boolean isSkippedPrefixQuery = false;
        List<Suggestion> suggestions = new ArrayList<Suggestion>();
        double lat = request.getUserLat();
        double lon = request.getUserLon();
        try {
            query = trimRoadType(context, query);
            // Regions are computed once before the branch and shared by both searches, with the
            // same geohash length 5 as the radius blocks below.
            List regions = SuggestionQueryHelper.getStreetRegions(context.getAdminArea(), lat, lon,
                    GEOHASH_LEN_5);
            Map searchedDocsMap = null;

            // With an admin area the blocks argument is null and the area scopes the search, so
            // distanceInKM has no effect in this branch.
            if (context.getAdminArea() != null) {
                searchedDocsMap = AddressSearcherFactory.getStreetSearcher().getStreetsAllFieldByPrefix(regions, query,
                        request.getSearchMode(), null, context.getAdminArea(), context.getLanguages(), RECALL_SIZE,
                        isSkippedPrefixQuery);
                List<Suggestion> adminSuggestions = retrieveStreetSuggestions(
                        AddressSearcherFactory.getStreetSearcher(), request, context, searchedDocsMap,
                        AddressType.STREET, null);
                suggestions = adminSuggestions;
            } else {
                // Without an admin area the policy decides whether to skip the prefix
                // query.
                isSkippedPrefixQuery = policy.skipPrefixForLocalStreetAllfield(query);
                // The blocks from getAlreadyProcessedGeohashes are subtracted from the radius
                // blocks, so only the remainder is queried; for example {a,b,c,d} minus {a,b}
                // leaves {c,d}.
                List<String> alreadySearchedGeohashBlocks = getAlreadyProcessedGeohashes(distanceInKM, lat, lon,
                        GEOHASH_LEN_5);
                List<String> dataCenterUnit = POISearcher.getSchemaPlaceQueryBuilder().getGeohashBlocksByRadius(lat,
                        lon, distanceInKM, GEOHASH_LEN_5);
                dataCenterUnit.removeAll(alreadySearchedGeohashBlocks);

                // When every block was removed, the method returns before writing anything: no
                // suggestions are stored, the active command type is not set and setSkipCache is
                // not called.
                if (dataCenterUnit.size() < 1) {
                    return;
                }

                // The pop sits in a finally block so the trace entry is closed even when the
                // search throws, including on a timeout.
                STimer.push("LocalStreetAllfield: retrieving results " + distanceInKM);
                try {
                    // This call mirrors the admin branch: the remaining blocks restrict the search
                    // and the admin-area argument is null.
                    searchedDocsMap = AddressSearcherFactory.getStreetSearcher().getStreetsAllFieldByPrefix(regions,
                            query, request.getSearchMode(), dataCenterUnit, null, context.getLanguages(), RECALL_SIZE,
                            isSkippedPrefixQuery);
                } finally {
                    STimer.pop();
                }
                suggestions.addAll(retrieveStreetSuggestions(AddressSearcherFactory.getStreetSearcher(), request,
                        context, searchedDocsMap, AddressType.STREET, null));

            }
            // Reached only when the search completed, so a timeout leaves this task type and the
            // active command type untouched.
            context.putSuggestionsForTaskType(getTaskType(), suggestions);
            context.setActiveCommandType(AutoSuggestCmdType.LOCAL_ALLFIELD);
        } catch (TimeLimitingCollector.TimeExceededException e) {
            // Marking the run unsuccessful keeps the empty suggestion list out of the cache
            // decision below; the trace marker is pushed and popped at once just to record the
            // timeout.
            isSuccess = false;
            STimer.push("LocalStreetAllFieldSuggestionCommand query timed out!");
            STimer.pop();
        } catch (Exception e) {
            // Every other exception, runtime ones included, is wrapped in a SearchFlowException
            // that carries the same message.
            throw new SearchFlowException(e, e.getMessage());
        }

        /**
         * Enable cache if it is not skipPrefix query and is success
         **/
        if (!isSkippedPrefixQuery && isSuccess) {
            // The count comes from the local list, which is empty if no suggestions were added.
            setSkipCache(CollectionUtils.size(suggestions), query, request, context);
        }

    }

    @Override
    public TaskType getTaskType() {
        return TaskType.STREET_LOCAL_ALLFIELD;
    }

    @Override
    protected boolean isSkipSearch(RequestWrapper<SuggestionRequest> requestWrapper,
            ContextWrapper<SuggestionContext> contextWrapper,
            ResponseWrapper<SuggestionResponse> responseWrapper) {
        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();

        // Checks whether the query's last token, in the request's search mode, needs special
        // processing.
        AbstractSuggestionSearchCommand.LastTokenSpecialProcessing lastTokenSpecialProcessing = getlastTokenSpecialProcessingObject(
                request.getQuery(), request.getSearchMode());

        // Either condition alone is enough to skip: the policy declining the street all-field
        // command, or a last token that needs special processing.
        return !policy.runStreetAllFieldSuggestionCommand(context, request)
                || lastTokenSpecialProcessing.isLastTokenSpecialProcessingNeeded;
    }

}
