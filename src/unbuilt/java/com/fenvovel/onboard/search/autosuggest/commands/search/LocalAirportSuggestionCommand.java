/*
 * Suggests airports matching the query. When the context has an admin area, the POISearcher
 * returns up to RECALL_SIZE important airports in that area, and the inherited
 * retrievePlacesSuggestions turns them into suggestions. Otherwise the knowledge layer's
 * nearby-airport search around the user's coordinates is used, and the tag queries and labels are
 * set here. Results are stored under KNOWLEDGE_SUGGESTION_NEARBY_NATIONAL_AIRPORT with
 * LOCAL_KNOWLEDGE active. STimer push/pop pairs mark each phase for tracing.
 */
package com.fenvovel.onboard.search.autosuggest.commands.search;

import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.datatypes.POI;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.search.autosuggest.KnowledgeSuggestionToAutoSuggestion;
import com.fenvovel.onboard.search.autosuggest.datatypes.AutoSuggestCmdType;
import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.autosuggest.datatypes.TaskType;
import com.fenvovel.onboard.search.searchers.POISearcher;
import com.fenvovel.query.knowledge.api.autosuggest.PopularPoiSuggestion;
import com.fenvovel.query.knowledge.api.autosuggest.SuggestionQueryHelper;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.lucene.search.TimeLimitingCollector;

/**
 * @description Retrieve local airport suggestions
 */
public class LocalAirportSuggestionCommand extends AbstractLocationSpecificSuggestionSearchCommand {

    /**
     * The largest number of airports requested from the POI searcher in the admin-area branch.
     */
    private static final int RECALL_SIZE = 5;

    /**
     * The searcher is handed to the superclass and used below through the inherited poiSearcher
     * field.
     */
    public LocalAirportSuggestionCommand(POISearcher poiSearcher) {
        super(poiSearcher);
    }

    @Override
    protected void doSearch(RequestWrapper<SuggestionRequest> requestWrapper, ContextWrapper<SuggestionContext>
            contextWrapper, ResponseWrapper<SuggestionResponse> responseWrapper) throws SearchFlowException {

        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();

        String query = request.getQuery();

        // Stays null if the search times out before either branch assigns it.
        List<Suggestion> suggestions = null;

        double lat = request.getUserLat();
        double lon = request.getUserLon();

        boolean success = true;
        try {
            // This is built from the user's coordinates, the request locale and the context
            // languages. Only the branch without an admin area queries it.
            PopularPoiSuggestion ps = new PopularPoiSuggestion(query, new GeoCode(lat, lon), request.getLocale(),
                    context.getLanguages());

            if (context.getAdminArea() != null) {
                STimer.push("LocalAirportSuggestionCommand: search with admin");
                List<POI> airports = poiSearcher.suggestImportantAirport(query, null,
                        context.getAdminArea(), context
                                .getLanguages(), RECALL_SIZE);
                STimer.pop();

                STimer.push("LocalAirportSuggestionCommand: retrieve with admin");
                // This branch does not run the tag-query and label loop that the other branch
                // runs; the result is whatever retrievePlacesSuggestions returns.
                suggestions = retrievePlacesSuggestions(request, airports);
                STimer.pop();
            } else {
                STimer.push("LocalAirportSuggestionCommand: search+retrieval without admin");
                suggestions = KnowledgeSuggestionToAutoSuggestion.toAutoSuggestion(ps
                        .suggestNearbyAirport());
                STimer.pop();
                // The knowledge-layer results arrive without a tag query or label, so both are
                // filled in here before the results are stored.
                for (Suggestion suggestion : suggestions) {
                    suggestion.setTagQuery(SuggestionQueryHelper.getTagQuery(suggestion));
                    suggestion.setLabel(SuggestionQueryHelper.getLabel(request, suggestion));
                }
            }

            // The context is written only inside the try block, so a timeout leaves nothing stored
            // under this task type.
            context.setActiveCommandType(AutoSuggestCmdType.LOCAL_KNOWLEDGE);
            context.putSuggestionsForTaskType(getTaskType(), suggestions);
        } catch (TimeLimitingCollector.TimeExceededException e) {
            success = false;
            // The timeout is recorded as an empty timer span whose name carries the message; a
            // push followed at once by a pop is what makes it appear in the trace.
            STimer.push("LocalAirport query timed out!");
            STimer.pop();
        } catch (Exception e) {
            throw new SearchFlowException(e, e.getMessage());
        }
        // Outside CN, any successful query reaches the cache decision. In CN the query also needs
        // more than 3 characters, so a 3-character query never does. CollectionUtils.size counts a
        // null list as 0.
        if ((!Region.is(Region.CN) || query.length() > 3) && success) {
            setSkipCache(CollectionUtils.size(suggestions), query, request, context);
        }
    }


    @Override
    public TaskType getTaskType() {
        return TaskType.KNOWLEDGE_SUGGESTION_NEARBY_NATIONAL_AIRPORT;
    }

    @Override
    protected boolean isSkipSearch(RequestWrapper<SuggestionRequest> requestWrapper, ContextWrapper<SuggestionContext>
            contextWrapper, ResponseWrapper<SuggestionResponse> responseWrapper) {

        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();

        // The policy answers whether to run, so its result is negated to mean "skip".
        return !policy.runLocalAirportSuggestionCommand(context, request);
    }
}
