/*
 * Suggests nearby brands that exactly match the word suggestion response held in the context,
 * searching geohash blocks within a radius of the user. isSkipSearch does more than decide whether
 * to run. When the integration flag and the policy allow the search, it calls callWordSuggestion
 * and then reads the response from the context, skipping the search if that response is null.
 * doSearch reads the same response back from the context, so the two calls must run in that order
 * on the same context. Results are stored only when something was found.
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
import com.fenvovel.onboard.search.autosuggest.rank.config.RankingConfig;
import com.fenvovel.onboard.search.searchers.POISearcher;
import com.fenvovel.onboard.search.wordsuggestion.datatype.WordSuggestionResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.search.TimeLimitingCollector;

public class LocalBrandAllFieldWordSuggestionExactMatch extends AbstractSuggestionSearchCommand {
    private double distanceInKM;
    /**
     * Number of places the exact-match search recalls.
     */
    private static int RECALL_SIZE = 5;

    public LocalBrandAllFieldWordSuggestionExactMatch(POISearcher poiSearcher, double distanceInKM) {
        super(poiSearcher);
        this.distanceInKM = distanceInKM;
    }

    @Override
    protected void doSearch(RequestWrapper<SuggestionRequest> requestWrapper,
                            ContextWrapper<SuggestionContext> contextWrapper,
                            ResponseWrapper<SuggestionResponse> responseWrapper) throws SearchFlowException {
        SuggestionRequest request = requestWrapper.getRequest();
        List<Suggestion> suggestions = new ArrayList<>();
        WordSuggestionResponse wordSuggestionResponse = contextWrapper.getContext().getWordSuggestionResponse();
        List places = new ArrayList<>();
        SuggestionContext context = contextWrapper.getContext();
        double lat = request.getUserLat();
        double lon = request.getUserLon();

        // The timer entry opened here is closed by the pop after the try block. That pop runs
        // after normal completion and after either caught exception.
        STimer.push("LocalBrandAllFieldWordSuggestionExactMatch: searching with radius: " + this.distanceInKM);
        List<String> geohashBlocks = POISearcher.getSchemaPlaceQueryBuilder().getGeohashBlocksByRadius(lat, lon, this.distanceInKM);
        try {
            places.addAll(poiSearcher.suggestBrandExactMatch(wordSuggestionResponse, geohashBlocks, RECALL_SIZE));

            // Suggestions are stored only when something was recalled. An empty result therefore
            // leaves no entry for this task type, although the active command type is still set.
            if (places.size() > 0) {
                List<Suggestion> beforeLastTokenLogicPlaces = retrievePlacesSuggestions(request, places);
                suggestions.addAll(beforeLastTokenLogicPlaces);
                context.putSuggestionsForTaskType(getTaskType(), suggestions);
            }

            context.setActiveCommandType(AutoSuggestCmdType.LOCAL_ALLFIELD);
        } catch (TimeLimitingCollector.TimeExceededException e) {
            STimer.push("LocalBrandAllFieldWordSuggestionCommandExactMatch query timed out!");
            STimer.pop();
        } catch (IOException e) {
            // An IOException from the search is printed and otherwise ignored, leaving the context
            // without suggestions from this command.
            e.printStackTrace();
        }
        STimer.pop();

    }


    @Override
    protected boolean isSkipSearch(RequestWrapper<SuggestionRequest> requestWrapper, ContextWrapper<SuggestionContext> contextWrapper, ResponseWrapper<SuggestionResponse> responseWrapper) {
        SuggestionRequest searchRequest = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();
        // The feature flag is checked first, so when word suggestion integration is off the
        // service is never called.
        if (!RankingConfig.getInstance().getIntegrateWordSuggestion())
            return true;

        boolean isRunLocalBrandAllFieldSuggestion = policy.runLocalBrandAllFieldSuggestionCommand(context, searchRequest);
        WordSuggestionResponse wordSuggestionResponse = null;
        //call wordSuggestion service to get response in advance
        if (isRunLocalBrandAllFieldSuggestion)
            callWordSuggestion(requestWrapper, contextWrapper, responseWrapper);

        wordSuggestionResponse = context.getWordSuggestionResponse();

        // The response is read even when the policy forbids the search, but in that case the first
        // operand already decides the result.
        return (!isRunLocalBrandAllFieldSuggestion) || wordSuggestionResponse == null;
    }

    @Override
    protected TaskType getTaskType() {
        return TaskType.BRAND_ALLFIELD_WORD_SUGGESTION_EXACT_MATCH;
    }
}
