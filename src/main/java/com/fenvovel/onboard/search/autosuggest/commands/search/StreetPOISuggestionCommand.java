/*
 * Suggests POIs that sit on a street named in the query. doSearch first lets
 * AutoSuggestionCommandUtils split the query around the CN cross characters into exactly two
 * parts. It stores those parts on the context as a StreetPOI and then hands the context to the
 * place query builder. Up to 50 matching documents are turned into POIs and then into suggestions.
 * The suggestions are stored under the configured task type, or under ADMIN_STREET_POI for a
 * multibox request that carries a non-empty admin area. isSkipSearch defers entirely to the
 * policy.
 */
package com.fenvovel.onboard.search.autosuggest.commands.search;

import com.fenvovel.commons.SearchLogger;
import com.fenvovel.onboard.commons.datatypes.POI;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.autosuggest.datatypes.TaskType;
import com.fenvovel.onboard.search.autosuggest.policies.CNPolicy;
import com.fenvovel.onboard.search.autosuggest.util.AutoSuggestionCommandUtils;
import com.fenvovel.onboard.search.searchers.POISearcher;

import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.document.Document;
import org.apache.lucene.search.Query;

public class StreetPOISuggestionCommand extends AbstractSuggestionSearchCommand {

    private static final int MAX_SUGGESTION_NUM = 50;

    /**
     * doSearch may use ADMIN_STREET_POI in place of this for a single request; this field is
     * not changed.
     */
    private TaskType taskType = null;

    public StreetPOISuggestionCommand(POISearcher poiSearcher, TaskType taskType) {
        super(poiSearcher);
        this.taskType = taskType;
    }

    @Override
    protected void doSearch(RequestWrapper<SuggestionRequest> requestWrapper,
        ContextWrapper<SuggestionContext> contextWrapper, ResponseWrapper<SuggestionResponse> responseWrapper)
        throws SearchFlowException {
        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();
        // A missing request, context or task type ends the search quietly and adds nothing to the
        // context.
        if (null == request || null == context || null == taskType) {
            return;
        }

        TaskType requestTaskType = taskType;
        if (context.isMultiboxRequest() && null != context.getAdminArea() && !context.getAdminArea().isEmpty()) {
            requestTaskType = TaskType.ADMIN_STREET_POI;
        }

        String[] components = AutoSuggestionCommandUtils
            .splitStreet(context, request, CNPolicy.CROSS_CHAR_CN, CNPolicy.CROSS_CHAR_CN_EXTRA, requestTaskType);
        if (null == components || components.length != 2) {
            return;
        }

        // Set before the query is generated, because generateStreetPOIQuery receives this same
        // context.
        context.setStreetPoi(new SuggestionContext.StreetPOI(components[0], components[1]));

        try {
            long start = System.currentTimeMillis();
            Query query = POISearcher.getSchemaPlaceQueryBuilder().generateStreetPOIQuery(context, request.getUserLat(),request.getUserLon());
            STimer.push("StreetPOISuggestionCommand: get DocIDs");
            List<Document> docs;
            try {
                docs = poiSearcher.retrieveDocs(query, MAX_SUGGESTION_NUM);
            } finally {
                STimer.pop();
            }
            STimer.push("StreetPOISuggestionCommand: retrieve suggestion list");
            List<Suggestion> suggestions = new ArrayList<>();
            try {
                List<POI> pois = poiSearcher.retrievePois(docs, request.getLanguageContext());
                if (pois != null) {
                    for (POI poi : pois) {
                        // Entries are converted as LOCAL_STREET_POI whatever taskType is, but stored
                        // under the task type used for this request.
                        Suggestion suggestion = convertSuggestion(poi, request, TaskType.LOCAL_STREET_POI);
                        if (suggestion != null) {
                            suggestions.add(suggestion);
                        }
                    }
                }
            } finally {
                STimer.pop();
            }
            context.putSuggestionsForTaskType(requestTaskType, suggestions);
            long end = System.currentTimeMillis();
            SearchLogger.debug("<===" + requestTaskType + "====== StreetPOISuggestionCommand ====  Time cost: " + (
                end - start) + "=====>");
            SearchLogger.debug(suggestions);
        } catch (Exception ex) {
            SearchLogger.error(ex.getMessage());
        }
    }

    @Override
    protected TaskType getTaskType() {
        return taskType;
    }

    @Override
    protected boolean isSkipSearch(RequestWrapper<SuggestionRequest> requestWrapper,
        ContextWrapper<SuggestionContext> contextWrapper, ResponseWrapper<SuggestionResponse> responseWrapper) {
        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();
        if (policy.runStreetPOISuggestionCommand(context, request)) {
            return false;
        }
        return true;
    }
}
