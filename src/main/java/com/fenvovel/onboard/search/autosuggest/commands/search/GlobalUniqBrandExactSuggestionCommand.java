/*
 * Looks up exact brand matches among places in index areas around the user's position. If the
 * number of hits is above zero and within a configured threshold, it turns the distinct hits into
 * place suggestions. These are stored in the shared SuggestionContext under BRAND_GLOBAL, and the
 * context's active command type is set to GLOBAL. isSkipSearch reports a skip whenever the
 * policy's config check for global brand suggestions returns false.
 */
package com.fenvovel.onboard.search.autosuggest.commands.search;

import org.apache.lucene.document.Document;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexArea;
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
import com.fenvovel.onboard.search.unifiedautosuggest.config.AutosuggestConfig;
import com.fenvovel.query.knowledge.api.autosuggest.SuggestionQueryHelper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GlobalUniqBrandExactSuggestionCommand extends AbstractLocationSpecificSuggestionSearchCommand
{
    public GlobalUniqBrandExactSuggestionCommand(POISearcher poiSearcher)
    {
        super(poiSearcher);
    }

    @Override
    protected void doSearch(
        RequestWrapper<SuggestionRequest> requestWrapper,
        ContextWrapper<SuggestionContext> contextWrapper,
        ResponseWrapper<SuggestionResponse> responseWrapper)
        throws SearchFlowException
    {
        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();

        double lat = request.getUserLat();
        double lon = request.getUserLon();
        
        // Read from config on every call. If the search returns more documents than this, the
        // whole result is dropped rather than truncated; for example, with a threshold of 5, six
        // hits produce no suggestions at all.
        final int NEARBY_LOCATION_COUNT_THRESHOLD =
            AutosuggestConfig.getExactFarawayResultThreshold();
        try
        {
            // Index areas are derived from the context's admin area and the user's coordinates,
            // with 80.0 passed through unchanged.
            List<IndexArea> areas = SuggestionQueryHelper
                .getPlaceIndexAreas(context.getAdminArea(), lat, lon, 80.0);

            STimer.push(getClass().getSimpleName() + ": Search");
            // The query expansion set and languages come from the shared context, so earlier
            // commands must have filled them; the two null arguments are passed as is.
            List<Document> ids = poiSearcher.suggestExactBrand(areas,
                context.getQueryExpansionSetForPlacesSearch(), null, null,
                context.getLanguages(), RECALL_SIZE);
            STimer.pop();

            // On an empty or oversized result the method returns without touching the context: no
            // suggestions are stored for BRAND_GLOBAL and the active command type stays as it was.
            if (ids.isEmpty() || ids.size() > NEARBY_LOCATION_COUNT_THRESHOLD)
            {
                return;
            }

            // Collapses duplicates according to Document's equals/hashCode; the searcher's list
            // order is not kept in the set.
            Set<Document> uniqBrands = new HashSet<Document>(ids);

            STimer.push(getClass().getSimpleName() + ":Retrieve the results");
            List<Suggestion> s = retrievePlacesSuggestions(request, uniqBrands);
            STimer.pop();

            context.putSuggestionsForTaskType(getTaskType(), s);
            context.setActiveCommandType(AutoSuggestCmdType.GLOBAL);

        }
        catch (Exception e)
        {
            // Any failure, including one from config, area lookup or retrieval, is rethrown as a
            // SearchFlowException that carries the cause and its message.
            throw new SearchFlowException(e, e.getMessage());
        }
    }

    @Override
    public TaskType getTaskType()
    {
        return TaskType.BRAND_GLOBAL;
    }
    
    @Override
    protected boolean isSkipSearch(RequestWrapper<SuggestionRequest> requestWrapper, ContextWrapper<SuggestionContext> contextWrapper,
            ResponseWrapper<SuggestionResponse> responseWrapper)
    {
        // Returning true skips this command, so the search runs only when the config-driven policy
        // allows global brand suggestions for this context and request.
        return !policy.runGlobalBrandSuggestionCommandByConfig(contextWrapper.getContext(), requestWrapper.getRequest());
    }
}
