/*
 * Runs a brand search for queries whose last token is numeric. The search uses the query rewritten
 * by the last-token special processing and keeps only hits that pass checkMatchFound. isSkipSearch
 * builds that processing object and stores it in a field that doSearch then reads, so isSkipSearch
 * must run first on the same instance. The search is scoped by 80 km index areas and the admin
 * area, with no geohash filter, and accepted hits are capped at ALL_FIELD_MAX_RECALL. A timeout is
 * only traced and stores nothing.
 */
package com.fenvovel.onboard.search.autosuggest.commands.search;

import org.apache.lucene.document.Document;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexArea;
import com.fenvovel.address.common.datatype.Region;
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
import com.fenvovel.query.knowledge.api.autosuggest.SuggestionQueryHelper;
import com.fenvovel.search.commons.types.SearchMode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.search.TimeLimitingCollector;

/**
 * @description: This Command is for BRAND_ZIP_LOCAL_ALLFIELD query. It searches brands by the query whose last
 * token is specially processed, which only happens when the last token is numeric.
 */
public class LocalBrandZipAllFieldAvoidPrefixSuggestionCommand extends AbstractSuggestionSearchCommand {

    /**
     * The distance
     */
    private double distanceInKM;

    /**
     * Container for result which has been specially processed
     */
    private LastTokenSpecialProcessing lastTokenProcessedSpeciallyObj;

    /**
     * The last-token object stays null until isSkipSearch assigns it.
     */
    public LocalBrandZipAllFieldAvoidPrefixSuggestionCommand(POISearcher poiSearcher, double distanceInKM) {
        super(poiSearcher);
        this.distanceInKM = distanceInKM;
    }

    @Override protected void doSearch(RequestWrapper<SuggestionRequest> requestWrapper,
                                   ContextWrapper<SuggestionContext> contextWrapper,
                                   ResponseWrapper<SuggestionResponse> responseWrapper) throws SearchFlowException {
        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();

        String query = request.getQuery();

        List<Suggestion> placeSuggestions = new ArrayList<>();
        List<String> allGeoHashes = new ArrayList<>();

        String queryFromRequest = query;
        Collection<String> queriesWithAvoidPrefix = new HashSet<>();
        // The search uses a single query: the trimmed modified query from the last-token
        // processing, not the raw request query or an expansion set.
        queriesWithAvoidPrefix.add(lastTokenProcessedSpeciallyObj.modifiedQuery.trim());

        double userLat = request.getUserLat();
        double userLon = request.getUserLon();

        try {
            List<IndexArea> placeIndexAreas = SuggestionQueryHelper.getPlaceIndexAreas(context.getAdminArea(), userLat,
                            userLon, 80d);
            // No geohash list is passed, so only the 80 km index areas and the context's admin
            // area, which may be null, scope this search.
            List<Document> direct = poiSearcher.suggestBrandByPrefix(placeIndexAreas, queriesWithAvoidPrefix, null,
                            context.getAdminArea(),
                            context.getLanguages(),
                            ALL_FIELD_RECALL_SIZE);


            if (direct.size() > 0) {
                List<Suggestion> resultSuggestions = retrievePlacesSuggestions(request, direct);

                // currentCount counts every suggestion that passes checkMatchFound, and only the
                // first ALL_FIELD_MAX_RECALL are kept. With a cap of 2, the third and fourth
                // matches are counted but dropped.
                int currentCount = 0;
                for (Suggestion suggestion : resultSuggestions) {
                    if (checkMatchFound(suggestion, lastTokenProcessedSpeciallyObj.tokenSetWithoutLastCharacter,
                                    lastTokenProcessedSpeciallyObj.lastToken)) {
                        if (currentCount++ < ALL_FIELD_MAX_RECALL) {
                            placeSuggestions.add(suggestion);
                        }
                    }
                }
            }

            if (placeSuggestions.size() != 0 && lastTokenProcessedSpeciallyObj.isLastTokenSpecialProcessingNeeded) {
                // A push followed at once by a pop only leaves a trace marker showing that the
                // numeric last-token search produced results.
                STimer.push("SpecialLogic-LocalBrandZIPAllfield -Search successful using a single term last token!");
                STimer.pop();
            }

            // Reached only without a timeout. The list is stored even when empty.
            context.putSuggestionsForTaskType(getTaskType(), placeSuggestions);
            context.setActiveCommandType(AutoSuggestCmdType.LOCAL_ALLFIELD);
        } catch (TimeLimitingCollector.TimeExceededException e) {
            STimer.push("LocalBrandAllFieldAvoidPrefixSuggestionCommand timed out!");
            STimer.pop();
        } catch (Exception e) {
            throw new SearchFlowException(e, e.getMessage());
        }


    }

    @Override public TaskType getTaskType() {
        return TaskType.BRAND_ZIP_LOCAL_ALLFIELD_SPL_AVOID_PREFIX;
    }

    @Override protected boolean isSkipSearch(RequestWrapper<SuggestionRequest> requestWrapper,
                                             ContextWrapper<SuggestionContext> contextWrapper,
                                             ResponseWrapper<SuggestionResponse> responseWrapper) {
        final SuggestionRequest request = requestWrapper.getRequest();
        final SuggestionContext context = contextWrapper.getContext();

        // Computed here because doSearch depends on this field, so the skip check also prepares
        // state for the search.
        lastTokenProcessedSpeciallyObj = getlastTokenSpecialProcessingObject(request.getQuery(),
                        request.getSearchMode());

        // Skips when the policy declines, when the last token is not flagged for special
        // processing, or in region CN.
        return !policy.runLocalBrandAllFieldSuggestionCommand(context, request)
                        || lastTokenProcessedSpeciallyObj.isLastTokenSpecialProcessingNeeded == false
                        || Region.is(Region.CN)
                        ;

    }

    /**
     * The inherited object is changed in place and returned. Only its needed flag is adjusted, so
     * the modified query and tokens stay as the parent built them.
     */
    @Override protected LastTokenSpecialProcessing getlastTokenSpecialProcessingObject(String query, SearchMode mode) {
        LastTokenSpecialProcessing lastTokenSpecialProcessing = super.getlastTokenSpecialProcessingObject(query, mode);

        /**
         * special processing is needed only if the last token is numeric; it is forced on when the last token
         * is within the policy's char limit
         */
        int lastTokenSkipChars = policy.getLastTokenSkipCharLimit(mode);
        // Example with a limit of 3: "94" (length 2) is forced on, while "12345" keeps whatever
        // the parent decided.
        if (lastTokenSpecialProcessing.lastToken.length() <= lastTokenSkipChars) {
            lastTokenSpecialProcessing.isLastTokenSpecialProcessingNeeded = true;
        }

        // Runs after the length check so it overrides it. "ab" passes the length test but ends up
        // off, so a non-numeric last token is never flagged.
        if (StringUtils.isNumeric(lastTokenSpecialProcessing.lastToken) == false) {
            lastTokenSpecialProcessing.isLastTokenSpecialProcessingNeeded = false;
        }

        return lastTokenSpecialProcessing;
    }
}
