/*
 * Suggests important airports by matching the raw query against all fields. The hits become place
 * suggestions, are stored under the AIRPORT_ALLFIELD task type and mark LOCAL_ALLFIELD as the
 * active command type. Airport labels are built as name, city and state joined by commas.
 */
package com.fenvovel.onboard.search.autosuggest.commands.search;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.autosuggest.datatypes.AutoSuggestCmdType;
import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.autosuggest.datatypes.TaskType;
import com.fenvovel.onboard.search.searchers.POISearcher;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class AirportAllFieldSuggestionCommand extends AbstractSuggestionSearchCommand {
    public AirportAllFieldSuggestionCommand(POISearcher poiSearcher) {
        super(poiSearcher);
    }

    @Override
    protected void doSearch(RequestWrapper<SuggestionRequest> requestWrapper, ContextWrapper<SuggestionContext> contextWrapper, ResponseWrapper<SuggestionResponse> responseWrapper) throws SearchFlowException {
        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();
        // Uses the raw request query, not the query left after tagging, so admin words typed by
        // the user stay part of the match.
        String query = request.getQuery();
        List<Suggestion> places = null;
        try {
            places = retrievePlacesSuggestions(request, poiSearcher.suggestImportantAirportAllField(query));
            // CollectionUtils.size gives 0 for a null list, so an empty or missing result still
            // reaches the cache decision as a count of zero.
            setSkipCache(CollectionUtils.size(places), query, request, context);
            context.putSuggestionsForTaskType(getTaskType(), places);
            // Set only after the suggestions are stored; an exception above leaves the active
            // command type unchanged.
            context.setActiveCommandType(AutoSuggestCmdType.LOCAL_ALLFIELD);
        } catch (Exception e) {
            throw new SearchFlowException(e, e.getMessage());
        }

    }

    /**
     * Builds "name, city, state" and also writes it into the suggestion. For "Central Airport",
     * "Springfield", "IL" the label is "Central Airport, Springfield, IL". A null city gives
     * "Central Airport, , IL", because StringUtils.join treats null elements as empty strings.
     */
    protected String setLabel(SuggestionRequest request, Suggestion suggestion) {
        String poiName = suggestion.getPlace().getName();
        String poiCity = suggestion.getPlace().getCity();
        String state = suggestion.getPlace().getState();

        String separator = ", ";
        String postAddress = StringUtils.join(new String[]{poiCity, state}, separator);

        String label = poiName + separator + postAddress;
        suggestion.setLabel(label);
        return label;
    }

    @Override
    public TaskType getTaskType() {
        return TaskType.AIRPORT_ALLFIELD;
    }

    @Override
    protected boolean isSkipSearch(RequestWrapper<SuggestionRequest> requestWrapper, ContextWrapper<SuggestionContext> contextWrapper, ResponseWrapper<SuggestionResponse> responseWrapper) {
        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();
        return !policy.runAirportAllFieldSuggestionCommand(context, request);
    }

}
