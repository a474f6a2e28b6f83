/*
 * Produces airport and landmark suggestions for brand-search requests and stores them in the
 * context under the knowledge POI task type. When an admin area is resolved, it queries the POI
 * searcher within landmark index areas. Without one, it asks the popular-POI knowledge suggester
 * for nearby airports and landmarks. Either way, faraway landmarks and airports from the suggester
 * are appended, and then every suggestion gets a tag query and a label before it is stored.
 */
package com.fenvovel.onboard.search.autosuggest.commands.search;

import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexArea;
import com.fenvovel.onboard.search.autosuggest.KnowledgeSuggestionToAutoSuggestion;
import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.autosuggest.datatypes.TaskType;
import com.fenvovel.onboard.search.searchers.POISearcher;
import com.fenvovel.query.knowledge.api.autosuggest.PopularPoiSuggestion;
import com.fenvovel.query.knowledge.api.autosuggest.SuggestionQueryHelper;

import java.io.IOException;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Knowledge POI suggestion Command
 * this command will generate POI suggestions from knowledge handler
 */
public class KnowledgePOISuggestionCommand extends AbstractSuggestionSearchCommand {

    /**
     * Result limit passed to each airport and landmark searcher call.
     */
    private final static int RECALL_SIZE = 5;

    public KnowledgePOISuggestionCommand(POISearcher poiSearcher) {
        this.poiSearcher = poiSearcher;
    }

    @Override
    protected void doSearch(RequestWrapper<SuggestionRequest> req, ContextWrapper<SuggestionContext> reqContext, ResponseWrapper<SuggestionResponse> res) throws SearchFlowException {
        SuggestionRequest request = req.getRequest();
        SuggestionContext context = reqContext.getContext();
        String query = request.getQuery();
        List<Suggestion> suggestions = null;
        double userLat = request.getUserLat();
        double userLon = request.getUserLon();
        // The suggester is built up front from the user's position, locale, languages and query
        // expansions, because the no-admin branch and both faraway steps use it.
        PopularPoiSuggestion popularPoiSuggestor = new PopularPoiSuggestion(context.getQueryExpansionSetForPlacesSearch(), new GeoCode(userLat, userLon), request.getLocale(), context.getLanguages(), request, context);
        try {
            int hitsSize = 0;
            // Index areas are computed before the admin-area check, though only the searcher
            // branch uses them.
            List<IndexArea> indexAreas = SuggestionQueryHelper.getLandmarkIndexAreas(context.getAdminArea(), userLat, userLon);
            if (context.getAdminArea() != null) {
                List airports = poiSearcher.suggestImportantAirport(indexAreas, query, null, context.getAdminArea(), context.getLanguages(), RECALL_SIZE);
                hitsSize = CollectionUtils.size(airports);
                // Called first with the airport count and again after the landmarks with the
                // combined count. For example, 2 airports and then 3 landmarks give 2 and then 5.
                setSkipCache(hitsSize, query, request, context);
                suggestions = retrievePlacesSuggestions(request, airports);
                // Relies on the first list being modifiable, since the landmarks and later the
                // faraway results are added to it.
                suggestions.addAll(retrievePlacesSuggestions(request, poiSearcher.suggestLandmark(indexAreas, query, null, context.getAdminArea(), context.getLanguages(), RECALL_SIZE)));
                hitsSize = CollectionUtils.size(suggestions);
                setSkipCache(hitsSize, query, request, context);
            } else {
                suggestions = KnowledgeSuggestionToAutoSuggestion.toAutoSuggestion(popularPoiSuggestor.suggestNearbyAirport());
                suggestions.addAll(KnowledgeSuggestionToAutoSuggestion.toAutoSuggestion(popularPoiSuggestor.suggestNearbyLandmark()));
            }
            // Faraway results are added whichever branch ran, after the nearby or local ones, so
            // they come later in the list.
            suggestions.addAll(KnowledgeSuggestionToAutoSuggestion.toAutoSuggestion(popularPoiSuggestor.suggestFarawayLandmark()));
            suggestions.addAll(KnowledgeSuggestionToAutoSuggestion.toAutoSuggestion(popularPoiSuggestor.suggestFarawayAirport()));
        } catch (IOException e) {
            // Failures are only printed, so anything gathered before the failure is still
            // decorated and stored below.
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // nothing was retrieved before a failure
        if (suggestions == null) {
            return;
        }

        // Each suggestion gets its tag query and a request-dependent label before the whole list
        // is handed to the context.
        for (Suggestion suggestion : suggestions) {
            suggestion.setTagQuery(SuggestionQueryHelper.getTagQuery(suggestion));
            suggestion.setLabel(SuggestionQueryHelper.getLabel(request, suggestion));
        }
        context.putSuggestionsForTaskType(getTaskType(), suggestions);
    }

    /**
     * Skip the search unless the context is a brand search.
     */
    @Override
    protected boolean isSkipSearch(RequestWrapper<SuggestionRequest> req, ContextWrapper<SuggestionContext> reqContext, ResponseWrapper<SuggestionResponse> res) {
        // Non-brand contexts skip this command entirely.
        return !reqContext.getContext().isBrandSearch();
    }

    @Override
    protected TaskType getTaskType() {
        return TaskType.KNOWLEDGE_POI_SUGGESTION;
    }
}
