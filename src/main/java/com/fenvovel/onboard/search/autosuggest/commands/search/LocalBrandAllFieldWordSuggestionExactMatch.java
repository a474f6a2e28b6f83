/*
 * Suggests nearby brand places by exact match against the word-suggestion response held in the
 * suggestion context. isSkipSearch decides whether to search. It checks the ranking config flag
 * and the policy, calls callWordSuggestion when the policy enables the command, and lets the
 * search go ahead only if the context then holds a WordSuggestionResponse. doSearch turns the
 * user's position and distanceInKM into geohash blocks and place index areas, then asks the
 * POISearcher for exact brand matches capped at RECALL_SIZE. Any resulting suggestions are stored
 * in the context under this command's task type.
 */
package com.fenvovel.onboard.search.autosuggest.commands.search;

import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexArea;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.commons.utils.GeohashHelper;
import com.fenvovel.onboard.search.autosuggest.datatypes.AutoSuggestCmdType;
import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.autosuggest.datatypes.TaskType;
import com.fenvovel.onboard.search.autosuggest.rank.config.RankingConfig;
import com.fenvovel.onboard.search.searchers.POISearcher;
import com.fenvovel.onboard.search.wordsuggestion.datatype.WordSuggestionResponse;
import com.fenvovel.query.knowledge.api.autosuggest.SuggestionQueryHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.search.TimeLimitingCollector;

public class LocalBrandAllFieldWordSuggestionExactMatch extends AbstractSuggestionSearchCommand {

    // in kilometer
    private double distanceInKM;

    /**
     * The radius in kilometres is fixed per instance and drives both the geohash blocks and the
     * place index areas in doSearch.
     */
    public LocalBrandAllFieldWordSuggestionExactMatch(POISearcher poiSearcher, double distanceInKM) {
        super(poiSearcher);
        this.distanceInKM = distanceInKM;
    }

    @Override
    protected void doSearch(RequestWrapper<SuggestionRequest> requestWrapper,
                            ContextWrapper<SuggestionContext> contextWrapper,
                            ResponseWrapper<SuggestionResponse> responseWrapper)
            throws SearchFlowException {

        SuggestionRequest request = requestWrapper.getRequest();
        List<Suggestion> suggestions = new ArrayList<>();
        WordSuggestionResponse wordSuggestionResponse = contextWrapper.getContext().getWordSuggestionResponse();
        List allFieldMatchs = new ArrayList<>();
        SuggestionContext context = contextWrapper.getContext();
        double latitude = request.getUserLat();
        double longitude = request.getUserLon();

        try {
            STimer.push("LocalBrandAllFieldWordSuggestionExactMatch: searching with radius: " + distanceInKM);
            // The geohash blocks and the index areas are both derived from the same latitude,
            // longitude and radius, and both are passed to the searcher together.
            List<String> geohashList = GeohashHelper.getGeohashBlocksByRadius(latitude, longitude, distanceInKM);
            List<IndexArea> placeIndexAreas = SuggestionQueryHelper.getPlaceIndexAreas(context.getAdminArea(),
                                                                                    latitude,
                                                                                    longitude,
                                                                                    distanceInKM);
            // The word-suggestion response read from the context is the match input here, so this
            // relies on isSkipSearch having let the search run only when that response was
            // present.
            allFieldMatchs.addAll(poiSearcher.suggestBrandExactMatch(placeIndexAreas, wordSuggestionResponse, geohashList, RECALL_SIZE));

            // Suggestions are stored only when there is at least one match. With none, nothing is
            // put for this task type, although the active command type below is still set.
            if(allFieldMatchs.size() > 0){
                suggestions.addAll(retrievePlacesSuggestions(request, allFieldMatchs));
                context.putSuggestionsForTaskType(getTaskType(), suggestions);
            }

            // This is reached whether or not matches were found, as long as neither caught
            // exception was thrown.
            context.setActiveCommandType(AutoSuggestCmdType.LOCAL_ALLFIELD);
        } catch (TimeLimitingCollector.TimeExceededException e) {
            // On a search timeout no suggestions are stored, the active command type is not set,
            // and the timeout is only recorded as a trace entry.
            STimer.push("LocalBrandAllFieldWordSuggestionCommandExactMatch query timed out!");
            STimer.pop();
        } catch (IOException e) {
            e.printStackTrace();
        }
        STimer.pop();
    }

    @Override
    protected boolean isSkipSearch(RequestWrapper<SuggestionRequest> requestWrapper,
                                   ContextWrapper<SuggestionContext> contextWrapper,
                                   ResponseWrapper<SuggestionResponse> responseWrapper) {

        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();

        // This global switch is checked before the policy. When word-suggestion integration is
        // off, the command skips without ever calling word suggestion.
        if (!RankingConfig.getInstance().getIntegrateWordSuggestion()) {
            return true;
        }

        boolean enabled = policy.runLocalBrandAllFieldSuggestionCommand(context, request);
        WordSuggestionResponse wordSuggestionResponse = null;

        // Word suggestion is fetched only when the policy enables this command, so a disabled
        // command triggers no extra lookup.
        if (enabled) {
            callWordSuggestion(requestWrapper, contextWrapper, responseWrapper);
        }

        wordSuggestionResponse = contextWrapper.getContext().getWordSuggestionResponse();

        // The command skips when the policy disables it, or when no word-suggestion response is in
        // the context after the optional call, because doSearch reads that response as its match
        // input.
        return !enabled || wordSuggestionResponse == null;
    }

    @Override
    protected TaskType getTaskType() {
        return TaskType.BRAND_ALLFIELD_WORD_SUGGESTION_EXACT_MATCH;
    }
}
