/*
 * Suggests brand and category places near the user when the query carries category terms. It
 * strips the category terms into a set of ids, checks they matter for the current index program,
 * then runs one prefix search on the remaining text. That search is bounded either by the
 * context's admin area or by the geohash blocks of a fixed radius that were not already processed.
 * isSkipSearch runs the command only when policy allows it and the last token is longer than the
 * policy's skip limit. Results are stored in the context under this command's task type, and the
 * cache decision is made only if the search finished without timing out.
 */
package com.fenvovel.onboard.search.autosuggest.commands.search;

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

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.search.TimeLimitingCollector;

public class LocalBrandCategoryAllFieldSuggestionCommand extends AbstractLocationSpecificSuggestionSearchCommand {
    /**
     * Number of hits requested from the prefix search; it is static and not final, so any write to
     * it changes the value for every instance.
     */
    private static int RECALL_SIZE = 5;

    /**
     * Radius in kilometres used both to build geohash blocks and to look up blocks already
     * processed for the same location.
     */
    private double distanceInKM;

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

        List<Suggestion> places = new ArrayList<>();
        List poiInfos = new ArrayList<>();
        // Never set to true in this method; it is passed to the searcher and also guards the
        // setSkipCache call at the end.
        boolean skipCache = false;
        // whether the search went fine till the end.
        boolean searchFinished = true;
        double lat = request.getUserLat();
        double lon = request.getUserLon();
        try {
            Set<String> querySet = new HashSet<>();
            // Category terms are moved into querySet and the remaining text becomes the search
            // query; if nothing remains, the method returns without storing any suggestions in the
            // context.
            query = CategoryFilterUtil.filterCategory(query, querySet, context.getLanguages());
            if(StringUtils.isEmpty(query)){
              return;
            }
            String program = ServiceFactory.getIndexMetaInfoService().getProgram();
            if (!checkImportanceForThisProgram(program, querySet)) {
                return;
            }

            Set<Integer> searchCategorySet = new HashSet<Integer>(querySet.size());

            for (String category : querySet) {
                // Each category string must parse as an integer, otherwise the
                // NumberFormatException is wrapped into a SearchFlowException by the generic catch
                // below.
                searchCategorySet.add(Integer.valueOf(category));
            }

            // With no categories, places stays empty and an empty list is still stored in the
            // context for this task type.
            if (!querySet.isEmpty()) {
                //adminArea not null then ignore distance limiting search
                if (context.getAdminArea() != null) {
                    // An admin area replaces the radius limit: geohashes are passed as null and
                    // the area bounds the search instead.
                    List suggestions = poiSearcher.suggestBrandAllFieldByPrefix(query, request.getSearchMode(), querySet, null,
                                    context.getAdminArea(), context.getLanguages(), RECALL_SIZE, skipCache);
                    places.addAll(retrievePlacesSuggestions(request, suggestions));
                } else {
                    // geohashes already processed for this location and radius
                    List<String> alreadyDoneGeoHashes = getAlreadyProcessedGeohashes(distanceInKM, lat, lon, 0);
                    List<String> geoHashes = POISearcher.getSchemaPlaceQueryBuilder().getGeohashBlocksByRadius(lat, lon, distanceInKM);
                    // to weed out duplicate geohashes from further processing
                    geoHashes.removeAll(alreadyDoneGeoHashes);
                    if (geoHashes.size() < 1) {
                        // When every block is already covered, the method returns without touching
                        // the context or the cache decision.
                        return;
                    }
                    STimer.push("LocalBrandCategoryAllfield: searching with radius: " + distanceInKM);
                    poiInfos.addAll(poiSearcher.suggestBrandAllFieldByPrefix(query,  request.getSearchMode(), querySet, geoHashes, null, context.getLanguages(), RECALL_SIZE, skipCache));
                    STimer.pop();
                    places.addAll(retrievePlacesSuggestions(request, poiInfos));

                }
            }

            // Stored even when empty, so later steps see that this task type ran.
            context.putSuggestionsForTaskType(getTaskType(), places);
            context.setActiveCommandType(AutoSuggestCmdType.LOCAL_ALLFIELD);
        } catch (TimeLimitingCollector.TimeExceededException te) {
            STimer.push("LocalBrandCategoryAllFieldSuggestionCommand query timed out!");
            searchFinished = false;
            STimer.pop();
        } catch (Exception ex) {
            throw new SearchFlowException(ex, ex.getMessage());
        }

        if(!skipCache && searchFinished){
            // Uses the category-stripped query, not the original request text, together with the
            // result count.
            setSkipCache(CollectionUtils.size(places), query, request, context);
        }
    }

    @Override
    public TaskType getTaskType() {
        return TaskType.BRAND_CATEGORY_LOCAL_ALLFIELD;
    }

    @Override
    protected boolean isSkipSearch(RequestWrapper<SuggestionRequest> requestWrapper, ContextWrapper<SuggestionContext> contextWrapper, ResponseWrapper<SuggestionResponse> responseWrapper) {
        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();
        LastTokenSpecialProcessing lastTokenSpecialProcessing = getlastTokenSpecialProcessingObject(request.getQuery(), request.getSearchMode());
        // Skips when policy disallows this command or when the last token is short enough to be
        // flagged for special processing.
        return !policy.runLocalBrandCategoryAllFieldSuggestionCommand(context, request) || lastTokenSpecialProcessing.isLastTokenSpecialProcessingNeeded;
    }

    @Override
    protected LastTokenSpecialProcessing getlastTokenSpecialProcessingObject(String query, SearchMode searchMode) {
        LastTokenSpecialProcessing lastTokenSpecialProcessing = super.getlastTokenSpecialProcessingObject(query, searchMode);
        int limit = policy.getLastTokenSkipCharLimit(searchMode);
        // With a limit of 2, a last token such as "ab" (length 2) is flagged, so isSkipSearch
        // returns true and this command does not run.
        if(lastTokenSpecialProcessing.lastToken.length() <= limit) {
            lastTokenSpecialProcessing.isLastTokenSpecialProcessingNeeded = true;
        }
        return lastTokenSpecialProcessing;
    }
}
