/*
 * Runs a brand search over all fields, with avoidPrefix set, only for queries whose last token
 * needs special handling, as decided in isSkipSearch. It first searches with the modified query
 * from the LastTokenSpecialProcessing object, within distanceInKM of the user. It keeps only the
 * retrieved places that checkMatchFound accepts against that object's token set and last token,
 * capped at ALL_FIELD_MAX_RECALL. If none survive, it searches again with the lowercased original
 * query and keeps the retrieved places unfiltered. isSkipSearch must run before doSearch for the
 * same request, because it stores the processing object in a field that doSearch reads.
 */
package com.fenvovel.onboard.search.autosuggest.commands.search;

import com.fenvovel.address.common.datatype.Region;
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
import com.fenvovel.onboard.search.searchers.POISearcher;
import com.fenvovel.query.knowledge.api.autosuggest.SuggestionQueryHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.search.TimeLimitingCollector;

/**
 * LocalBrandAllFieldAvoidPrefixSuggestionCommand command.
 * <p>
 * search brand (all field avoid prefix) and suggest.
 * <p>
 * require from context:
 * <ul>
 * <li>'adminArea'</li>
 * <li>
 * put to context:
 * <ul>
 * <li>put local place suggestion(brand_all_field) to context</li>
 * <li>set activeCmdType to 'AutoSuggestCmdType.LOCAL_ALLFIELD'</li>
 * </ul>
 * </li>
 *
 */
public class LocalBrandAllFieldAvoidPrefixSuggestionCommand extends AbstractSuggestionSearchCommand
{
    /**
     * Radius in kilometres that bounds both the index areas and the geohash blocks searched.
     */
    private double distanceInKM;

    /**
     * Written by isSkipSearch and read by doSearch, so the instance carries per-request state
     * between the two calls.
     */
    private LastTokenSpecialProcessing lastTokenProcessedSpeciallyObj;

    /**
     * construct.
     */
    public LocalBrandAllFieldAvoidPrefixSuggestionCommand(final POISearcher poiSearcher, final double distanceInKM)
    {
        super(poiSearcher);
        this.distanceInKM = distanceInKM;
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
        // Lowercased for the fallback search only; the first search uses modifiedQuery instead.
        String query = StringUtils.lowerCase(suggestRequest.getQuery());
        List<Suggestion> suggestions = new ArrayList<>();
        List recalledPoiIds = new ArrayList<>();
        // Always true here; both searches below pass it to suggestBrandAllFieldByPrefix.
        boolean avoidPrefix = true;

        // Depends on isSkipSearch having run for this request; the modified query replaces the
        // user's query only in the first search.
        String modifiedQuery = lastTokenProcessedSpeciallyObj.modifiedQuery;

        double userLat = suggestRequest.getUserLat();
        double userLon = suggestRequest.getUserLon();

        // do search
        try
        {
            // get index
            List indexes = SuggestionQueryHelper.getPlaceIndexAreas(suggestContext.getAdminArea(), userLat, userLon, distanceInKM);

            STimer.push("LocalBrandAllfieldAvoidPrefix: searching with radius: " + distanceInKM);
            // The finally block pops the timer even when the search throws, including on timeout,
            // so the trace stack stays balanced.
            try
            {
                // Recall is bounded by ALL_FIELD_RECALL_SIZE and by the geohash blocks covering
                // the radius, not by an admin area.
                recalledPoiIds.addAll(poiSearcher.suggestBrandAllFieldByPrefix(indexes, modifiedQuery, suggestRequest.getSearchMode(), null,
                        GeohashHelper.getGeohashBlocksByRadius(userLat, userLon, distanceInKM), null,
                        suggestContext.getLanguages(), ALL_FIELD_RECALL_SIZE, avoidPrefix));
            }
            finally
            {
                STimer.pop();
            }

            STimer.push("LocalBrandAllFieldAvoidPrefixSuggestionCommand: retrieve");
            if (recalledPoiIds.size() > 0)
            {
                List<Suggestion> candidateSuggestions = retrievePlacesSuggestions(suggestRequest, recalledPoiIds);
                int recalledPoiCount = 0;
                for (Suggestion suggestion : candidateSuggestions)
                {
                    // Each retrieved place is checked against the processing object's token set
                    // and last token; places that fail are dropped.
                    if (checkMatchFound(suggestion, lastTokenProcessedSpeciallyObj.tokenSetWithoutLastCharacter, lastTokenProcessedSpeciallyObj.lastToken))
                    {
                        // The counter rises on every match, so with a cap of 5 the first five
                        // matches are kept and later ones are passed over while the loop
                        // continues.
                        if (recalledPoiCount++ < ALL_FIELD_MAX_RECALL)
                        {
                            suggestions.add(suggestion);
                        }

                    }
                }
            }
            STimer.pop();

            // The push and pop only record a trace marker that the modified-query search produced
            // results; no work is timed between them.
            if (suggestions.size() != 0 && lastTokenProcessedSpeciallyObj.isLastTokenSpecialProcessingNeeded)
            {
                STimer.push("SpecialLogic-LocalBrandAllfield -Search successful using a single term last token!");
                STimer.pop();
            }
            // Fallback for when the modified query found nothing or every candidate failed the
            // match check.
            if (suggestions.size() == 0)
            {
                // fall back to the unmodified query
                List prefixBasedRecall = new ArrayList<>();
                // Uses the lowercased original query, recall size ALL_FIELD_MAX_RECALL and the
                // same radius blocks; these results skip the match filter.
                prefixBasedRecall.addAll(poiSearcher.suggestBrandAllFieldByPrefix(indexes, query, suggestRequest.getSearchMode(), null,
                        GeohashHelper.getGeohashBlocksByRadius(userLat, userLon, distanceInKM), null,
                        suggestContext.getLanguages(), ALL_FIELD_MAX_RECALL, avoidPrefix));
                suggestions.addAll(retrievePlacesSuggestions(suggestRequest, prefixBasedRecall));
            }
            // Stored only on the success path; after a timeout nothing is put into the context and
            // the active command type is left unchanged.
            suggestContext.putSuggestionsForTaskType(getTaskType(), suggestions);
            suggestContext.setActiveCommandType(AutoSuggestCmdType.LOCAL_ALLFIELD);
        }
        catch (TimeLimitingCollector.TimeExceededException e)
        {
            // Records the timeout in the trace; the exception is swallowed, so the search flow
            // continues without results from this command.
            STimer.push("LocalBrandAllFieldAvoidPrefixSuggestionCommand timed out!");
            STimer.pop();
        }
        catch (Exception e)
        {
            // Any other failure ends the command with SearchFlowException.
            throw new SearchFlowException(e, e.getMessage());
        }
    }

    @Override
    public TaskType getTaskType()
    {
        // Key under which doSearch stores its list.
        return TaskType.BRAND_LOCAL_ALLFIELD_SPL_AVOID_PREFIX;
    }

    @Override
    protected boolean isSkipSearch(RequestWrapper<SuggestionRequest> requestWrapper,
            ContextWrapper<SuggestionContext> contextWrapper,
            ResponseWrapper<SuggestionResponse> responseWrapper)
    {
        SuggestionRequest suggestRequest = requestWrapper.getRequest();
        SuggestionContext autosuggestContext = contextWrapper.getContext();

        // Computed from the raw, not lowercased, query and the search mode, then kept in the field
        // for doSearch.
        lastTokenProcessedSpeciallyObj = getlastTokenSpecialProcessingObject(suggestRequest.getQuery(), suggestRequest.getSearchMode());

        // Skips when the policy declines, when the last token needs no special processing, or when
        // the region is CN; LocalBrandAllFieldSuggestionCommand skips on the opposite value of
        // that flag, so the two commands split queries between them by it.
        return !policy.runLocalBrandAllFieldSuggestionCommand(autosuggestContext, suggestRequest)
                || !lastTokenProcessedSpeciallyObj.isLastTokenSpecialProcessingNeeded ||
                Region.is(Region.CN);
    }
}
