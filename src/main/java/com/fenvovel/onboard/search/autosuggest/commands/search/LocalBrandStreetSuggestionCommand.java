/*
 * Suggests places for a two-token query of the form brand plus street near the user. doSearch
 * splits the query on whitespace. Only when there are exactly two tokens does it ask the
 * POISearcher for brand-street matches, scoped by the request's admin area when one is known, or
 * otherwise by the not-yet-processed geohash blocks within distanceInKM. Matches are gathered into
 * a set, turned into suggestions and stored under this task type. The active command type is then
 * chosen by runInFirstTier. isSkipSearch defers entirely to the policy.
 */
package com.fenvovel.onboard.search.autosuggest.commands.search;

import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexArea;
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
import com.fenvovel.query.knowledge.address.multifield.TokenUtil;
import com.fenvovel.query.knowledge.api.autosuggest.SuggestionQueryHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;

public class LocalBrandStreetSuggestionCommand extends AbstractLocationSpecificSuggestionSearchCommand {

    // in kilometer
    private double distanceInKM;
    /**
     * This chooses the active command type recorded after a completed search: LOCAL_KNOWLEDGE when
     * true, LOCAL otherwise.
     */
    private boolean runInFirstTier;

    public LocalBrandStreetSuggestionCommand(POISearcher poiSearcher, double distanceInKM, boolean runInFirstTier) {
        super(poiSearcher);
        this.distanceInKM = distanceInKM;
        this.runInFirstTier = runInFirstTier;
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
        // This is a set, so matches that are equal to one another are kept only once before
        // retrieval.
        Set nameMatchs = new HashSet<>();
        List<String> alreadyProcessedGeohashes;

        try {
            latitude = request.getUserLat();
            longitude = request.getUserLon();

            List<String> tokens = TokenUtil.getWhitespaceTokens(query);
            /**
             * For brand street, we only take two token input: brand + street: e.g. mcdonalds 5th ave
             */
            if (CollectionUtils.isNotEmpty(tokens)) {
                // Any other token count, or a null or empty token list, leaves nameMatchs empty,
                // and an empty suggestion list is still stored below.
                if(tokens.size() == 2) {

                    // These 80 km areas are used only on the admin-area path. The geohash path
                    // replaces them with areas built from distanceInKM.
                    List<IndexArea> placeIndexAreas = SuggestionQueryHelper.getPlaceIndexAreas(context.getAdminArea(),
                                                                                            latitude,
                                                                                            longitude,
                                                                                            80.0);
                    if (context.getAdminArea() != null) {
                        STimer.push("LocalBrandStreetSuggestionCommand: search & retrieve with admin");
                        // The admin-area path passes no geohash list, so the search is not limited
                        // by the remaining-block calculation.
                        nameMatchs.addAll(poiSearcher.suggestBrandStreetByPrefix(placeIndexAreas, tokens, null, context
                                .getAdminArea(), context.getLanguages(), RECALL_SIZE));
                        STimer.pop();
                    } else {
                        STimer.push("LocalBrandStreetSuggestionCommand:Search with " + distanceInKM);

                        // The blocks already covered for this radius are removed below, so only
                        // blocks not yet processed are searched.
                        alreadyProcessedGeohashes = getAlreadyProcessedGeohashes(distanceInKM, latitude, longitude, 0);
                        List<String> geohashList = GeohashHelper.getGeohashBlocksByRadius(latitude,
                                                                                          longitude,
                                                                                          distanceInKM);
                        geohashList.removeAll(alreadyProcessedGeohashes);

                        if (geohashList.size() < 1) {
                            // The pop is needed before returning because the pop after the search
                            // is skipped on this path. This early return stores nothing and leaves
                            // the active command type unchanged.
                            STimer.pop();
                            return;//everything has been retrieved already
                        }

                        // The index areas are recomputed with distanceInKM only after confirming
                        // that at least one block remains.
                        placeIndexAreas = SuggestionQueryHelper.getPlaceIndexAreas(context.getAdminArea(),
                                                                                   latitude,
                                                                                   longitude,
                                                                                   distanceInKM);
                        nameMatchs.addAll(poiSearcher.suggestBrandStreetByPrefix(placeIndexAreas,
                                                                                 tokens,
                                                                                 geohashList,
                                                                                 null,
                                                                                 context.getLanguages(),
                                                                                 RECALL_SIZE));

                        STimer.pop();
                    }
                }
            }

            STimer.push("LocalBrandStreetSuggestionCommand:Retrieve the results");
            // Retrieval is skipped when there are no matches, leaving suggestions empty.
            if (nameMatchs.size() > 0) {
                suggestions.addAll(retrievePlacesSuggestions(request, nameMatchs));
            }
            STimer.pop();

            // Suggestions are stored even when the list is empty, whenever the method gets past
            // the early return.
            context.putSuggestionsForTaskType(getTaskType(), suggestions);
            if(runInFirstTier) {
                context.setActiveCommandType(AutoSuggestCmdType.LOCAL_KNOWLEDGE);
            } else {
                context.setActiveCommandType(AutoSuggestCmdType.LOCAL);
            }

        } catch (Exception e) {
            // Any failure during tokenizing, searching or retrieval is rethrown as a
            // SearchFlowException carrying the original message.
            throw new SearchFlowException(e, e.getMessage());
        }
    }

    @Override
    protected TaskType getTaskType() {
        return TaskType.LOCAL_BRAND_STREET;
    }

    @Override
    protected boolean isSkipSearch(RequestWrapper<SuggestionRequest> requestWrapper,
                                   ContextWrapper<SuggestionContext> contextWrapper,
                                   ResponseWrapper<SuggestionResponse> responseWrapper) {
        SuggestionContext context = contextWrapper.getContext();
        SuggestionRequest request = requestWrapper.getRequest();
        // The token-count check lives in doSearch, so a query that the policy allows runs the
        // command even when it does not have two tokens.
        return !policy.runLocalBrandStreetSuggestionCommand(context, request);
    }
}
