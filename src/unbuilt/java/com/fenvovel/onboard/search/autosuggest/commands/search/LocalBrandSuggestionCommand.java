/*
 * Suggests nearby brand places for the context's query expansion set. When the context has an
 * admin area, it runs one search inside that area. Otherwise it searches widening rings of geohash
 * blocks built from the inherited distance ranges and stops as soon as at least MAX hits are
 * found. Hits are gathered in a set before retrievePlacesSuggestions turns them into suggestions.
 * These are stored in the context under BRAND_LOCAL, and setSkipCache is called for every query
 * except a short SZM query in the CN region.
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

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;

public class LocalBrandSuggestionCommand extends AbstractLocationSpecificSuggestionSearchCommand {
    /**
     * Number of hits requested from each prefix search.
     */
    private static final int RECALL_SIZE = 5;
    private static final int MAX = 1; // result count that stops the looped search

    public LocalBrandSuggestionCommand(POISearcher poiSearcher) {
        super(poiSearcher);
    }

    @Override
    protected void doSearch(RequestWrapper<SuggestionRequest> requestWrapper,
            ContextWrapper<SuggestionContext> contextWrapper,
            ResponseWrapper<SuggestionResponse> responseWrapper)
        throws SearchFlowException {
        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();
        String query = request.getQuery();

        List<Suggestion> places = new ArrayList<>();
        // A set, so equal entries returned by several ring searches are kept only once.
        Set poiInfos = new HashSet<>();
        try {
            double lat = request.getUserLat();
            double lon = request.getUserLon();

            if (context.getAdminArea() != null) {
                STimer.push("LocalBrandSuggestionCommand: search & retrieve with admin");
                // With an admin area, a single search is done and the distance loop is skipped
                // entirely.
                poiInfos.addAll(poiSearcher.suggestBrandByPrefix(context.getQueryExpansionSet(), null, context.getAdminArea(), context.getLanguages(), RECALL_SIZE));
                STimer.pop();
            } else {

                List<String> alreadySearchedGeoHashes = new ArrayList<String>();
                // Each distance in the inherited distanceRangeArray is tried in stored order, each
                // ring adding only blocks not searched before.
                for (double distance : distanceRangeArray) {
                    STimer.push("LocalBrandSuggestionCommand:Search with " + distance);
                    // Blocks cover the full radius, inner ones included; the removeAll below
                    // leaves just the ring that is new for this distance.
                    List<String> geoHashes = POISearcher.getSchemaPlaceQueryBuilder().getGeohashBlocksByRadius(lat, lon, distance);

                    // weed out the already searched geohashes from being searched again
                    geoHashes.removeAll(alreadySearchedGeoHashes);

                    //no need to continue search if no new geo blocks are found.
                    if (geoHashes.size() < 1){
                        // Pops before continuing so every STimer push in the loop is matched by a
                        // pop.
                        STimer.pop();
                        continue;
                    }
                    poiInfos.addAll(poiSearcher.suggestBrandByPrefix(context.getQueryExpansionSet(), geoHashes, null, context.getLanguages(), RECALL_SIZE));
                    STimer.pop();

                    // if further search required, then add the searched geo blocks to already searched so that it is not
                    // searched again
                    if (poiInfos.size() >= MAX) {
                        // With MAX of 1 the loop stops after the first pass yielding any hit; for
                        // distances d1, d2, d3 where d1 finds 0 and d2 finds 3, d3 is never
                        // searched.
                        break;
                    } else {
                        // Blocks are recorded only after a miss, since a hit ends the loop.
                        alreadySearchedGeoHashes.addAll(geoHashes);
                    }
                }
            }


            STimer.push("LocalBrandSuggestionCommand:Retrieve the results");
            places.addAll(retrievePlacesSuggestions(request, poiInfos));
            STimer.pop();
            boolean skipCache = false;
            if(Region.is(Region.CN)){
                List<String> languages = context.getLanguages();
                // short SZM queries are not cached
                if(languages.contains("SZM") && query.length()<=3){
                    skipCache = true;
                }
            }
            if(!skipCache){
              setSkipCache(CollectionUtils.size(places), query, request, context);
            }

            context.putSuggestionsForTaskType(getTaskType(), places);
            context.setActiveCommandType(AutoSuggestCmdType.LOCAL);
        } catch (Exception ex) {
            // Any failure, including one from the searcher or the timer, is rethrown as a
            // SearchFlowException with the original message.
            throw new SearchFlowException(ex, ex.getMessage());
        }

    }

    @Override
    public TaskType getTaskType() {
        return TaskType.BRAND_LOCAL;
    }

    @Override
    protected boolean isSkipSearch(RequestWrapper<SuggestionRequest> requestWrapper, ContextWrapper<SuggestionContext> contextWrapper, ResponseWrapper<SuggestionResponse> responseWrapper) {
        SuggestionContext context = contextWrapper.getContext();
        SuggestionRequest request = requestWrapper.getRequest();
        // The command runs only when policy allows it; no last-token check applies here.
        return !policy.runLocalBrandSuggestionCommand(context, request);
    }

}
