/*
 * Finds streets near the user by feeding the word-suggestion response stored in the context, not
 * the raw query, to an exact all-field street search. isSkipSearch triggers callWordSuggestion
 * when the policy allows the command, then reads that same response. It skips the search when
 * word-suggestion integration is off, the policy declines, or no response is present. doSearch
 * collects the length-4 geohash blocks within distanceInKM and passes them, with the regions and
 * the response, to the street searcher. It records the resulting suggestions under its task type
 * only when there are any. Timeouts are traced and swallowed, while parse and I/O errors are
 * wrapped in SearchFlowException.
 */
package com.fenvovel.onboard.search.autosuggest.commands.search;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.search.address.datatype.AddressType;
import com.fenvovel.onboard.search.autosuggest.datatypes.AutoSuggestCmdType;
import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.autosuggest.datatypes.TaskType;
import com.fenvovel.onboard.search.autosuggest.rank.config.RankingConfig;
import com.fenvovel.onboard.search.searchers.AddressSearcherFactory;
import com.fenvovel.onboard.search.searchers.POISearcher;
import com.fenvovel.onboard.search.wordsuggestion.datatype.WordSuggestionResponse;
import com.fenvovel.query.knowledge.api.autosuggest.SuggestionQueryHelper;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.lucene.analysis.core.SimpleAnalyzer;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.TimeLimitingCollector;
import org.apache.lucene.util.Version;

/**
 * Query local street for exact match for all field.
 */
public class LocalStreetAllFieldWordSuggestionExactMatch extends
        AbstractSuggestionSearchCommand {

    /**
     * Radius in kilometres fixed at construction; every length-4 block within it is searched,
     * since no blocks are excluded as already searched.
     */
    private double distanceInKM;
    /**
     * Recall size passed to getStreetsAllFieldByWordSuggestionExact.
     */
    private static int RECALL_SIZE = 5;
    // GeoHash length used for street regions and geohash blocks
    private static final int GEOHASH_LEN_4 = 4;

    public LocalStreetAllFieldWordSuggestionExactMatch(double distanceInKM) {
        this.distanceInKM = distanceInKM;
    }

    @Override
    protected void doSearch(RequestWrapper<SuggestionRequest> requestWrapper,
                            ContextWrapper<SuggestionContext> contextWrapper,
                            ResponseWrapper<SuggestionResponse> responseWrapper)
            throws SearchFlowException {
        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();

        double lat = request.getUserLat();
        double lon = request.getUserLon();

        // This is the response that isSkipSearch required to be non-null before allowing the
        // search.
        WordSuggestionResponse wsResponse = context
                .getWordSuggestionResponse();
        List<String> geoBlocks = null;
        // This outer timer entry is closed by the pop at the end of the method, after the try
        // finishes normally or through the timeout handler.
        STimer.push("LocalStreetAllFieldWordSuggestionExactMatch: "
                + "searching with radius: " + distanceInKM);
        try {
            // Regions use geohash length 4 to match the blocks computed next, unlike the length 5
            // used by the prefix street commands.
            List regions = SuggestionQueryHelper.getStreetRegions(
                    context.getAdminArea(), lat, lon, GEOHASH_LEN_4);
            geoBlocks = POISearcher.getSchemaPlaceQueryBuilder()
                    .getGeohashBlocksByRadius(lat, lon, distanceInKM,
                            GEOHASH_LEN_4);

            // The searcher gets the word-suggestion response in place of the query text, along
            // with a Lucene SimpleAnalyzer, which splits text at non-letters and lowercases the
            // tokens.
            Map searchedDocsMap = AddressSearcherFactory
                    .getStreetSearcher()
                    .getStreetsAllFieldByWordSuggestionExact(
                            regions,
                            wsResponse,
                            geoBlocks,
                            context.getLanguages(),
                            RECALL_SIZE,
                            new SimpleAnalyzer(Version.LUCENE_45));

            List<Suggestion> suggestions = retrieveStreetSuggestions(
                    AddressSearcherFactory.getStreetSearcher(),
                    request, context, searchedDocsMap, AddressType.STREET, null);
                
            // An empty result leaves this task type absent from the context rather than storing an
            // empty list; the active command type is still set below either way.
            if (suggestions.size() != 0) {
                context.putSuggestionsForTaskType(
                        this.getTaskType(), suggestions);
            }
            context.setActiveCommandType(AutoSuggestCmdType.LOCAL_ALLFIELD);
        } catch (ParseException e) {
            throw new SearchFlowException(e, e.getMessage());
        } catch (TimeLimitingCollector.TimeExceededException e) {
            // A timeout is only traced and swallowed here; no suggestions are stored and the
            // active command type is not set.
            STimer.push(
                    "LocalStreetAllFieldWordSuggestionCommandExactMatch "
                            + "query timed out!");
            STimer.pop();
        } catch (IOException e) {
            throw new SearchFlowException(e, e.getMessage());
        }
        STimer.pop();
    }

    @Override
    public TaskType getTaskType() {
        return TaskType.STREET_ALLFIELD_WORD_SUGGESTION_EXACT_MATCH;
    }

    @Override
    protected boolean isSkipSearch(
            RequestWrapper<SuggestionRequest> requestWrapper,
            ContextWrapper<SuggestionContext> contextWrapper,
            ResponseWrapper<SuggestionResponse> responseWrapper) {
        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();
        WordSuggestionResponse wsResponse = null;

        // The ranking-config switch is checked first, so when integration is off no
        // word-suggestion call is made at all.
        if (!RankingConfig.getInstance().getIntegrateWordSuggestion()) {
            return true;
        }

        // Word suggestion is requested only when the policy allows this command.
        boolean flag = policy.runStreetAllFieldSuggestionCommand(context,
                request);
        if (flag) {
            callWordSuggestion(requestWrapper, contextWrapper,
                    responseWrapper);
        }

        wsResponse = context.getWordSuggestionResponse();
        // Skips when the policy declined, or when the policy allowed it but no word-suggestion
        // response ended up in the context.
        return !flag || wsResponse == null;
    }
}
