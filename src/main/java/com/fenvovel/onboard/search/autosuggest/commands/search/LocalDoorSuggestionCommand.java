/*
 * Suggests streets for a door number found in the query and, when the street results fall short of
 * the request limit, adds place suggestions found at those streets' addresses. doSearch extracts
 * one door, then searches the street index inside the context's admin area or within geohash
 * blocks around the user that getAlreadyProcessedGeohashes does not return. It stores the
 * suggestions and sets the active command type according to runInFirstTier. Caching through
 * setSkipCache is turned off for prefix-skipping searches, single-number queries and the CN
 * non-English case. isSkipSearch leaves the run decision to the policy.
 */
package com.fenvovel.onboard.search.autosuggest.commands.search;

import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexArea;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.commons.utils.GeohashHelper;
import com.fenvovel.onboard.search.address.datatype.AddressType;
import com.fenvovel.onboard.search.autosuggest.QueryUtil;
import com.fenvovel.onboard.search.autosuggest.datatypes.AutoSuggestCmdType;
import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.autosuggest.datatypes.TaskType;
import com.fenvovel.onboard.search.searchers.AreaAddressSearcherFactory;
import com.fenvovel.onboard.search.searchers.POISearcher;
import com.fenvovel.query.knowledge.api.autosuggest.SuggestionQueryHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class LocalDoorSuggestionCommand extends AbstractLocationSpecificSuggestionSearchCommand {
    /**
     * Radius used to build the geohash blocks of length 5 when the context has no admin area; it
     * is also passed to the policy check.
     */
    private double distanceInKM;
    /**
     * Selects LOCAL_KNOWLEDGE instead of LOCAL as the active command type and is passed to the
     * policy when deciding whether to run.
     */
    private boolean runInFirstTier = false;
    public LocalDoorSuggestionCommand(POISearcher poiSearcher,double distanceInKM, boolean runInFirstTier) {
        // The base class keeps the searcher; doSearch uses it through poiSearcher for the place
        // lookups.
        super(poiSearcher);
        this.distanceInKM = distanceInKM;
        this.runInFirstTier = runInFirstTier;
    }

    @Override protected void doSearch(RequestWrapper<SuggestionRequest> requestWrapper,
        ContextWrapper<SuggestionContext> contextWrapper, ResponseWrapper<SuggestionResponse> responseWrapper) throws SearchFlowException {

        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();
        String query = request.getQuery().toLowerCase(Locale.ROOT);
        String defaultQuery = "";
        // The locale's language wins when non-empty, otherwise the first primary language is used;
        // these lines run before the try block, so a failure here is not wrapped in
        // SearchFlowException.
        String language = StringUtils.isNotEmpty(request.getLocale().getLanguage()) ? request.getLocale().getLanguage() :
            request.getLanguageContext().getPrimaryLanguages().get(0);
        // In CN with English, the query is replaced by the standard street form from QueryUtil
        // before the door is extracted.
        if(Region.is(Region.CN) && ACLanguage.parse(language).equals(ACLanguage.ENGLISH))
            query = QueryUtil.getStdStreetQuery(request, query);

        try {
            String door;
            // TW Chinese queries longer than three characters use getSpecialTWDoor; every other
            // query takes its first numeric term.
            if(Region.is(Region.TW) && ACLanguage.parse(language).equals(ACLanguage.CHINESE)&& query.length() > 3){
                door = getSpecialTWDoor(query);
            }
            else {
                door = getFirstQueryTermNumeric(query);
            }
            // Without a door the command ends with nothing stored and no command type set.
            if (StringUtils.isEmpty(door)) {
                return;
            }

            // A query made of a single number only.
            boolean isNumericQuery = false;
            // True for a query such as 123 when queryTokenSize counts it as one token; the flag
            // only turns off caching below.
            if(queryTokenSize(query) == 1 && StringUtils.isNumeric(query)){
                isNumericQuery = true;
            }

            double lat = request.getUserLat();
            double lon = request.getUserLon();
            boolean skipPrefix = false;
            List<IndexArea> streetIndexAreas = SuggestionQueryHelper.getStreetIndexAreasFilter(context.getAdminArea(), lat, lon,null);
            List<Suggestion> suggestions = new ArrayList<>();
            // The processed door serves as the street type-ahead for both the search and the
            // retrieval of suggestions.
            String streetTypeAhead = getProcessedDoor(door);

            Map<IndexArea, List<Integer>> searchResult = null;
            // With an admin area, null is passed instead of geohash blocks and prefix matching is
            // never skipped, because skipPrefix keeps its false value.
            if (context.getAdminArea() != null) {
                STimer.push("LocalDoorSuggestionCommand: Search with admin");
                searchResult = AreaAddressSearcherFactory.getStreetSearcher()
                    .getDoorStreetsByPrefix(door, streetTypeAhead, streetIndexAreas, query,  null,
                            context.getAdminArea(), context.getLanguages(), DOOR_RECALL_SIZE,skipPrefix);
                STimer.pop();
            } else {
                // skipPrefix is set only in this branch, from the policy for this query and door.
                skipPrefix = policy.skipPrefixForLocalDoor(query, door);
                List<String> allProcessedGeohashes = getAlreadyProcessedGeohashes(distanceInKM, lat, lon, GEOHASH_LEN_5);
                List<String> finalGeohashes = GeohashHelper.getGeohashBlocksByRadius(lat, lon, distanceInKM, GEOHASH_LEN_5);
                finalGeohashes.removeAll(allProcessedGeohashes);
                // If every block in the radius was returned by getAlreadyProcessedGeohashes, the
                // command returns before storing suggestions or touching the cache.
                if (finalGeohashes.size() < 1) {
                    return;
                }
                STimer.push("LocalDoorSuggestionCommand:Search with "+distanceInKM);
                searchResult = AreaAddressSearcherFactory.getStreetSearcher()
                       .getDoorStreetsByPrefix(door, streetTypeAhead, streetIndexAreas, query, finalGeohashes, null,
                           context.getLanguages(), DOOR_RECALL_SIZE,skipPrefix);
                STimer.pop();
            }
            STimer.push("LocalDoorSuggestionCommand:Retrieve the results");
            List<Suggestion> streetSuggestion = retrieveStreetSuggestions(AreaAddressSearcherFactory.getStreetSearcher(), request, context, searchResult,
                     AddressType.STREET, streetTypeAhead);
            STimer.pop();
            if (CollectionUtils.isNotEmpty(streetSuggestion)) {
                suggestions.addAll(streetSuggestion);
                int resultLimitSize = request.getLimit();
                // The limit is checked once before the loop, so every street gets a place lookup:
                // with limit 5 and 3 streets, 3 < 5 and all three lookups run, which can take the
                // list past the limit.
                if (suggestions.size() < resultLimitSize) {
                    for (Suggestion sug : streetSuggestion) {
                        // Each lookup searches places in the same index areas by the street
                        // suggestion's address, passing 1 to searchByAddress.
                        suggestions.addAll(retrievePlacesSuggestions(request, poiSearcher.searchByAddress(streetIndexAreas,
                                sug.getAddress(), 1)));
                    }
                }
            }
            // Caching starts enabled and each rule below can only turn it off.
            boolean cacheEnable = true;

            // Results of a search that skipped the prefix are not cached.
            if(skipPrefix){
                cacheEnable = false;
            }

            // We should not use cache for a numeric-only query.
            if(isNumericQuery){
                cacheEnable = false;
            }
            else{
                // We shouldn't use cache for CN region, non-English users when setSkipCache is enabled.
                if(Region.is(Region.CN) && !context.getLanguages().contains("ENG")) {
                    cacheEnable = false;
                }
            }

            // Called before the suggestions are stored, with the lowercased and possibly
            // standardised query, and counting both street and place suggestions.
            if(cacheEnable){
                int suggestionSize = CollectionUtils.size(suggestions);
                setSkipCache(suggestionSize, query, request, context);
            }
            context.putSuggestionsForTaskType(getTaskType(), suggestions);
            // Both branches set a command type, so any run that reaches this point marks this
            // command as active.
            if (runInFirstTier) {
                context.setActiveCommandType(AutoSuggestCmdType.LOCAL_KNOWLEDGE);
            } else
                context.setActiveCommandType(AutoSuggestCmdType.LOCAL);
        } catch (Exception e) {
            // Every failure inside the try, including timeouts, is rethrown wrapped with its
            // message.
            throw new SearchFlowException(e, e.getMessage());
        }
    }

    @Override public TaskType getTaskType() {
        return TaskType.DOOR_LOCAL;
    }

    @Override protected boolean isSkipSearch(RequestWrapper<SuggestionRequest> requestWrapper,
        ContextWrapper<SuggestionContext> contextWrapper, ResponseWrapper<SuggestionResponse> responseWrapper) {
        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();
        // The policy receives the tier flag and radius along with the context and request.
        return !policy.runLocalDoorSuggestionCommand(context, request, runInFirstTier, distanceInKM);
    }
}
