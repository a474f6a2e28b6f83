/*
 * Builds airport suggestions for an autosuggest request and stores them in the shared suggestion
 * context under this command's task type. With an admin area in the context, it searches the
 * landmark index areas through the inherited poiSearcher and converts the hits. Without one, it
 * takes nearby airports from a popular-POI helper built around the user's position, then sets each
 * result's tag query and label. Either list is filtered by name match with the query before it is
 * stored. A search timeout is swallowed and only turns off the skip-cache step; any other
 * exception is rethrown as a SearchFlowException.
 */
package com.fenvovel.onboard.search.autosuggest.commands.search;

import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.datatype.Region;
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
 * Location-specific suggestion command; poiSearcher, policy, RECALL_SIZE and the retrieval and
 * skip-cache helpers all come from the abstract parent.
 */
public class LocalAirportSuggestionCommand extends AbstractLocationSpecificSuggestionSearchCommand
{
    /**
     * construct.
     */
    public LocalAirportSuggestionCommand(final POISearcher poiSearcher)
    {
        // The parent keeps this searcher as poiSearcher, which only the admin-area branch uses.
        super(poiSearcher);
    }

    @Override
    protected void doSearch(final RequestWrapper<SuggestionRequest> requestWrapper,
            final ContextWrapper<SuggestionContext> contextWrapper,
            final ResponseWrapper<SuggestionResponse> responseWrapper)
            throws SearchFlowException
    {
        // init
        SuggestionRequest suggestRequest = requestWrapper.getRequest();
        SuggestionContext suggestContext = contextWrapper.getContext();

        String query = suggestRequest.getQuery();
        // Stays null if the search times out before assignment. The timeout path never reads it.
        List<Suggestion> suggestions = null;
        // The user coordinates feed both the index-area lookup and the GeoCode used for the
        // nearby-airport search.
        double userLat = suggestRequest.getUserLat();
        double userLon = suggestRequest.getUserLon();
        boolean cacheable = true;

        try
        {
            // Built before the branch on the admin area, but only the branch without an admin area
            // calls it.
            PopularPoiSuggestion autoSuggestion = new PopularPoiSuggestion(suggestContext.getQueryExpansionSetForPlacesSearch(),
                    new GeoCode(userLat, userLon), suggestRequest.getLocale(), suggestContext.getLanguages(),
                    suggestRequest, suggestContext);

            // Each STimer push is paired with a pop so trace frames stay nested.
            STimer.push("get index area in LocalAirportSuggestionCommand");
            // Index areas are computed even without an admin area but are only used in the admin
            // branch.
            List indexAreas = SuggestionQueryHelper.getLandmarkIndexAreas(suggestContext.getAdminArea(), userLat, userLon);
            STimer.pop();

            // With an admin area, airports are searched within it through poiSearcher. Without
            // one, nearby airports come from the user position.
            if (suggestContext.getAdminArea() != null)
            {
                STimer.push("LocalAirportSuggestionCommand: search with admin");
                // RECALL_SIZE caps how many hits the searcher returns before retrieval and
                // filtering.
                List searchCollector = poiSearcher.suggestImportantAirport(indexAreas, query, null,
                        suggestContext.getAdminArea(), suggestContext.getLanguages(), RECALL_SIZE);
                STimer.pop();

                STimer.push("LocalAirportSuggestionCommand: retrieve with admin");
                suggestions = retrievePlacesSuggestions(suggestRequest, searchCollector);

                STimer.pop();
            }
            else
            {
                STimer.push("LocalAirportSuggestionCommand: search+retrieval without admin");
                // The finally block keeps the timer frame balanced when suggestNearbyAirport
                // throws, including on a timeout.
                try
                {
                    suggestions = KnowledgeSuggestionToAutoSuggestion.toAutoSuggestion(autoSuggestion.suggestNearbyAirport());
                }
                finally
                {
                    STimer.pop();
                }
                // set tag name
                for (Suggestion suggestion : suggestions)
                {
                    // Labels depend on the request, for example its locale, as well as on the
                    // suggestion itself.
                    suggestion.setTagQuery(SuggestionQueryHelper.getTagQuery(suggestion));
                    suggestion.setLabel(SuggestionQueryHelper.getLabel(suggestRequest, suggestion));
                }
            }

            // filter invalid one
            SuggestionQueryHelper.filterSuggestionsBasedOnNameMatchWithQuery(suggestions, suggestRequest, suggestContext);

            // set skip result and active suggest type
            suggestContext.setActiveCommandType(AutoSuggestCmdType.LOCAL_KNOWLEDGE);
            // Stored under KNOWLEDGE_SUGGESTION_NEARBY_NATIONAL_AIRPORT, the key returned by
            // getTaskType.
            suggestContext.putSuggestionsForTaskType(getTaskType(), suggestions);
        }
        catch (TimeLimitingCollector.TimeExceededException e)
        {
            // The empty push and pop pair only records the timeout as a named entry in the trace.
            STimer.push("LocalAirport query timed out!");
            // A timeout skips setSkipCache below.
            cacheable = false;
            STimer.pop();
        }
        catch (Exception e)
        {
            // The original exception becomes the cause and its message is reused.
            throw new SearchFlowException(e, e.getMessage());
        }

        // In the CN region, with a query of at most 3 characters and "SZM" among the languages,
        // the skip-cache step is not run even when the search succeeded.
        if (Region.is(Region.CN) && query.length() <= 3 && suggestContext.getLanguages().contains("SZM"))
        {
            // A query such as "pek" (3 characters) hits this return; "pekin" (5 characters) does
            // not.
            return;
        }
        // set skip cache and input
        if (cacheable)
        {
            // CollectionUtils.size counts a null list as 0. For example, 5 filtered suggestions
            // for "lax" outside CN passes 5.
            setSkipCache(CollectionUtils.size(suggestions), query, suggestRequest, suggestContext);
        }
    }

    @Override
    public TaskType getTaskType()
    {
        // Acts as the context key for this command's suggestions.
        return TaskType.KNOWLEDGE_SUGGESTION_NEARBY_NATIONAL_AIRPORT;
    }

    @Override
    protected boolean isSkipSearch(final RequestWrapper<SuggestionRequest> requestWrapper,
            final ContextWrapper<SuggestionContext> contextWrapper,
            final ResponseWrapper<SuggestionResponse> responseWrapper)
    {
        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();

        // Negated because the policy answers whether to run, while this method answers whether to
        // skip.
        return !policy.runLocalAirportSuggestionCommand(context, request);
    }
}
