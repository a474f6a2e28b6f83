/*
 * Suggests nearby brand places by searching brand names by prefix, then turns the matched
 * documents into place suggestions in the shared suggestion context. doSearch uses one of two
 * scopes. With an admin area in the context, it searches within that area. Without one, it
 * searches the geohash blocks within distanceInKM that getAlreadyProcessedGeohashes does not
 * report as processed. isSkipSearch hands the tier flag and radius to the policy. Results go under
 * BRAND_LOCAL, and any failure surfaces as a SearchFlowException.
 */
package com.fenvovel.onboard.search.autosuggest.commands.search;

import org.apache.lucene.document.Document;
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
import com.fenvovel.query.knowledge.api.autosuggest.SuggestionQueryHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;

/**
 * @description: It searches places near the user by brand prefix
 */
public class LocalBrandSuggestionCommand extends AbstractLocationSpecificSuggestionSearchCommand {

    /**
     * The distance
     */
    private double  distanceInKM;

    /**
     * Flag to indicate whether to run in for first tier.
     */
    private boolean runInFirstTier;

    /**
     * Both values are fixed per instance. distanceInKM bounds the geohash search when there is no
     * admin area and is also passed to the policy. runInFirstTier chooses the command type that is
     * marked active after a search.
     */
    public LocalBrandSuggestionCommand(POISearcher searcher, double distanceInKM, boolean runInFirstTier) {
        super(searcher);
        this.distanceInKM = distanceInKM;
        this.runInFirstTier = runInFirstTier;
    }


    @Override protected void doSearch(RequestWrapper<SuggestionRequest> requestWrapper,
                                   ContextWrapper<SuggestionContext> contextWrapper,
                                   ResponseWrapper<SuggestionResponse> responseWrapper) throws SearchFlowException {
        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();

        String query = request.getQuery();

        List<Suggestion> placeSuggestions = new ArrayList<>();

        // Kept as a set so that the documents from either branch reach retrievePlacesSuggestions
        // as one collection, with duplicates dropped by Document equality.
        Set<Document> brands = new HashSet<>();

        try {
            double userLat = request.getUserLat();
            double userLon = request.getUserLon();
            
            
            STimer.push("get index area in LocalBrandSuggestionCommand ");
            List<IndexArea> placeIndexAreas = SuggestionQueryHelper.getPlaceIndexAreas(context.getAdminArea(), userLat,
                            userLon, 80d);
            STimer.pop();
            
            if (context.getAdminArea() != null) {
                /**
                 * if admin area is valid, search without distance filter
                 */
                STimer.push("LocalBrandSuggestionCommand: search & retrieve with admin");
                // With an admin area the geohash argument is null, so the admin area alone bounds
                // the search. The query expansion set, not the raw query, supplies the prefixes.
                brands.addAll(poiSearcher.suggestBrandByPrefix(placeIndexAreas,
                                context.getQueryExpansionSetForPlacesSearch(), null, context.getAdminArea(),
                                context.getLanguages(),
                                RECALL_SIZE));
                STimer.pop();
            } else {
                /**
                 * if admin area is NOT valid, we search brands only if 1 or more geo hashes are left. Search by
                 * brand won't happen if all those geo hashes are already processed.
                 */
                STimer.push("LocalBrandSuggestionCommand:Search with " + distanceInKM);
                // Removing the blocks that the inherited helper reports for the same radius leaves
                // only blocks not yet searched. For example, 9 blocks in range with all 9 already
                // processed leaves an empty list, and the command returns.
                List<String> alreadyProcessedGeoHashes = getAlreadyProcessedGeohashes(distanceInKM, userLat, userLon, 0);
                List<String> allGeoHashes = GeohashHelper.getGeohashBlocksByRadius(userLat, userLon, distanceInKM);
                allGeoHashes.removeAll(alreadyProcessedGeoHashes);
                if (allGeoHashes.size() < 1) {
                    // The timer is popped before the early return so push and pop stay paired. On
                    // this path nothing is stored and the active command type is left unchanged.
                    STimer.pop();
                    return;
                }
                List<IndexArea> placeIndexAreasByDistance = SuggestionQueryHelper.getPlaceIndexAreas(context.getAdminArea(),
                                userLat, userLon, distanceInKM);

                // Without an admin area, the remaining geohashes restrict the hits and the
                // admin-area argument is null.
                brands.addAll(poiSearcher.suggestBrandByPrefix(placeIndexAreasByDistance,
                                context.getQueryExpansionSetForPlacesSearch(), allGeoHashes, null,
                                context.getLanguages(),
                                RECALL_SIZE));
                STimer.pop();
            }

            STimer.push("LocalBrandSuggestionCommand:Retrieve the results");
            placeSuggestions.addAll(retrievePlacesSuggestions(request, brands));
            STimer.pop();

            /**
             * for cn-szm suggestion, the skip cache is not set if the query has 3 chars or fewer.
             */
            if (!(Region.is(Region.CN) && context.getLanguages().contains("SZM") && query.length() <= 3)) {
                // Skipped only when all three conditions hold: region CN, the SZM language, and a
                // query of at most 3 characters. A 3-character SZM query in CN leaves the
                // skip-cache flag untouched, while a 4-character one sets it from the suggestion
                // count.
                setSkipCache(CollectionUtils.size(placeSuggestions), query, request, context);
            }
            context.putSuggestionsForTaskType(getTaskType(), placeSuggestions);
            // The list is stored even when empty. The active type depends only on the tier flag:
            // LOCAL_KNOWLEDGE in the first tier, LOCAL otherwise.
            if (runInFirstTier) {
                context.setActiveCommandType(AutoSuggestCmdType.LOCAL_KNOWLEDGE);
            } else {
                context.setActiveCommandType(AutoSuggestCmdType.LOCAL);
            }
        } catch (Exception e) {
            // Any exception from the searcher or helpers is wrapped with its own message.
            throw new SearchFlowException(e, e.getMessage());
        }
    }

    @Override public TaskType getTaskType() {
        return TaskType.BRAND_LOCAL;
    }

    @Override protected boolean isSkipSearch(RequestWrapper<SuggestionRequest> requestWrapper,
                                             ContextWrapper<SuggestionContext> contextWrapper,
                                             ResponseWrapper<SuggestionResponse> responseWrapper) {
        final SuggestionContext context = contextWrapper.getContext();
        final SuggestionRequest request = requestWrapper.getRequest();
        return !policy.runLocalBrandSuggestionCommand(context, request, runInFirstTier, distanceInKM);
    }
}
