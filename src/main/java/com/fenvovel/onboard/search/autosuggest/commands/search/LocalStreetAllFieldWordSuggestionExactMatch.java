/*
 * Suggests nearby streets by exact all-field matching against the word suggestion response held in
 * the context, when RankingConfig enables word suggestion integration. isSkipSearch requests the
 * word suggestion through callWordSuggestion, and doSearch then reads it from the context, so the
 * two must run in that order. The search covers geohash blocks of length GEOHASH_LEN_4 within
 * distanceInKM of the user, and any results go into the context under this command's task type.
 */
package com.fenvovel.onboard.search.autosuggest.commands.search;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.commons.utils.GeohashHelper;
import com.fenvovel.onboard.search.address.datatype.AddressType;
import com.fenvovel.onboard.search.autosuggest.datatypes.AutoSuggestCmdType;
import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.autosuggest.datatypes.TaskType;
import com.fenvovel.onboard.search.autosuggest.rank.config.RankingConfig;
import com.fenvovel.onboard.search.searchers.AreaAddressSearcherFactory;
import com.fenvovel.onboard.search.wordsuggestion.datatype.WordSuggestionResponse;
import com.fenvovel.query.knowledge.api.autosuggest.SuggestionQueryHelper;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.lucene.analysis.core.SimpleAnalyzer;
import org.apache.lucene.search.TimeLimitingCollector;
import org.apache.lucene.util.Version;

public class LocalStreetAllFieldWordSuggestionExactMatch extends AbstractSuggestionSearchCommand
{
    private double distanceInKM;

    public LocalStreetAllFieldWordSuggestionExactMatch(double distance)
    {
        this.distanceInKM = distance;
    }

    @Override
    protected void doSearch(RequestWrapper<SuggestionRequest> reqWrapper, ContextWrapper<SuggestionContext> contextWrapper, ResponseWrapper<SuggestionResponse> response) throws SearchFlowException
    {
        SuggestionRequest request = reqWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();

        double lat = request.getUserLat();
        double lon = request.getUserLon();

        // Filled in by the callWordSuggestion call in isSkipSearch, which skips this command when
        // the response is null.
        WordSuggestionResponse wordSuggestionResponse = context.getWordSuggestionResponse();
        
        // This timer entry is closed by the pop at the end of the method or, for an IOException,
        // just before the rethrow.
        STimer.push("LocalStreetAllFieldWordSuggestionExactMatch: searching with radius: " + distanceInKM);
        try
        {
            List streetIndexAreas =
                SuggestionQueryHelper.getStreetIndexAreas(context.getAdminArea(), lat, lon);
            // Blocks of length GEOHASH_LEN_4, unlike the GEOHASH_LEN_5 blocks used by the other
            // local street commands.
            List hashBlocksForCurrentRadius =
                GeohashHelper.getGeohashBlocksByRadius(lat, lon, distanceInKM, GEOHASH_LEN_4);

            // Terms go through Lucene's SimpleAnalyzer, which splits on non-letters and
            // lowercases.
            Map topDocs =
                AreaAddressSearcherFactory.getStreetSearcher().getStreetsAllFieldByWordSuggestionExact(streetIndexAreas, wordSuggestionResponse, hashBlocksForCurrentRadius, context.getLanguages(),
                                                           RECALL_SIZE, new SimpleAnalyzer(Version.LUCENE_45));
            List<Suggestion> suggestions =
                retrieveStreetSuggestions(AreaAddressSearcherFactory.getStreetSearcher(), request, context, topDocs, AddressType.STREET, null);

            // An empty result leaves no entry for this task type, though the active command type
            // is still set below.
            if (suggestions.size() != 0)
            {
                context.putSuggestionsForTaskType(this.getTaskType(), suggestions);
            }
            context.setActiveCommandType(AutoSuggestCmdType.LOCAL_ALLFIELD);


        }
        catch (TimeLimitingCollector.TimeExceededException ex)
        {
            // A timeout records a nested marker and falls through to the final pop, so the method
            // returns with nothing stored.
            STimer.push("LocalStreetAllFieldWordSuggestionCommand" + "Exact" + "Match query timed out!");
            STimer.pop();
        }
        catch (IOException e)
        {
            // Pops before rethrowing so the push made at the start is balanced.
            STimer.pop();
            throw new SearchFlowException(e, e.getMessage());
        }
        STimer.pop();
    }

    @Override
    public TaskType getTaskType()
    {
        return TaskType.STREET_ALLFIELD_WORD_SUGGESTION_EXACT_MATCH;
    }

    @Override
    protected boolean isSkipSearch(RequestWrapper<SuggestionRequest> reqWrapper, ContextWrapper<SuggestionContext> contextWrapper, ResponseWrapper<SuggestionResponse> response)
    {
        SuggestionRequest request = reqWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();

        // With integration off, the word suggestion is never requested and the command always
        // skips.
        boolean isWordSuggestionIntegrated = RankingConfig.getInstance().getIntegrateWordSuggestion();
        if (!isWordSuggestionIntegrated)
        {
            return true;
        }

        boolean isStreetCommand = policy.runStreetAllFieldSuggestionCommand(context, request);
        // Word suggestion is fetched only for street queries, as a side effect of this check, and
        // its response is left in the context for doSearch.
        if(isStreetCommand)
            callWordSuggestion(reqWrapper, contextWrapper, response);

        WordSuggestionResponse wordSuggestResp = context.getWordSuggestionResponse();

        // Skips when the policy rejects the street command or no word suggestion response is in
        // the context.
        return !isStreetCommand || wordSuggestResp == null;
    }
}
