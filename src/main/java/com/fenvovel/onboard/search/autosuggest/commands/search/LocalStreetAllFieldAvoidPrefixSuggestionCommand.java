/*
 * Suggests nearby streets for queries whose last token needs special handling, searching all
 * fields with the prefix step skipped. isSkipSearch builds the last-token object and stores it in
 * a field, and doSearch reads that field, so isSkipSearch must run first on the same instance.
 * doSearch first searches with the modified query inside the radius and keeps only streets that
 * match the last token. If none survive, it searches again with the lowercased original query. The
 * result list is stored in the context under this command's task type.
 */
package com.fenvovel.onboard.search.autosuggest.commands.search;

import com.fenvovel.address.common.datatype.Region;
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
import com.fenvovel.onboard.search.searchers.AreaAddressSearcherFactory;
import com.fenvovel.query.knowledge.api.autosuggest.SuggestionQueryHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.lucene.search.TimeLimitingCollector;

public class LocalStreetAllFieldAvoidPrefixSuggestionCommand extends AbstractSuggestionSearchCommand
{
    /**
     * Radius around the user's position, in kilometres, that bounds the geohash blocks searched by
     * both queries.
     */
    private double                     distanceInKM;

    /**
     * Replaced on every isSkipSearch call and read by doSearch; carries the modified query plus
     * the token set and last token passed to checkMatchFound.
     */
    private LastTokenSpecialProcessing lastTokenProcessedSpeciallyObj;


    public LocalStreetAllFieldAvoidPrefixSuggestionCommand(double distance)
    {
        this.distanceInKM = distance;
    }


    @Override
    protected void doSearch(RequestWrapper<SuggestionRequest> reqWrapper, ContextWrapper<SuggestionContext> contextWrapper,
                            ResponseWrapper<SuggestionResponse> response)
        throws SearchFlowException
    {
        SuggestionRequest request = reqWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();

        String originalQuery = request.getQuery();
        originalQuery = originalQuery.toLowerCase(Locale.ROOT);
        // Both searches in this command pass true, unlike the plain local all-field command, which
        // takes the value from the policy.
        boolean skipPrefix = true;

        try
        {
            double lat = request.getUserLat();
            double lon = request.getUserLon();

            // Query as rewritten by the last-token processing; only the first search uses it.
            String adjustedQuery = lastTokenProcessedSpeciallyObj.modifiedQuery;

            List streetIndexAreas = SuggestionQueryHelper.getStreetIndexAreas(context.getAdminArea(), lat, lon);

            Map topDocs = null;
            List<Suggestion> suggestions = new ArrayList<>();

            /**
             * First search with the query whose last token was processed specially
             */
            STimer.push("LocalStreetAllFieldAvoidPrefixSuggestionCommand-1: search");
            try
            {
                // Recalls up to ALL_FIELD_RECALL_SIZE hits from geohash blocks of length
                // GEOHASH_LEN_5 covering distanceInKM around the user, with no admin area filter.
                topDocs = AreaAddressSearcherFactory.getStreetSearcher().getStreetsAllFieldByPrefix(streetIndexAreas, adjustedQuery, request.getSearchMode(),
                                                                    GeohashHelper.getGeohashBlocksByRadius(lat, lon, distanceInKM, GEOHASH_LEN_5), null,
                                                                    context.getLanguages(), ALL_FIELD_RECALL_SIZE, skipPrefix);
            }
            finally
            {
                STimer.pop();
            }

            STimer.push("LocalStreetAllFieldAvoidPrefixSuggestionCommand-1: retrieve");
            List<Suggestion> streets = retrieveStreetSuggestions(AreaAddressSearcherFactory.getStreetSearcher(), request, context, topDocs, AddressType.STREET, null);
            STimer.pop();

            int counter = 0;

            /**
             * suggestions list keeps the streets satisfying the last token match
             */
            for(Suggestion street:streets)
            {
                // Only streets that match the specially processed last token count toward the
                // result.
                if (checkMatchFound(street, lastTokenProcessedSpeciallyObj.tokenSetWithoutLastCharacter, lastTokenProcessedSpeciallyObj.lastToken))
                {
                    // counter rises on every match, so only the first ALL_FIELD_MAX_RECALL matches
                    // are kept: with a cap of 3, matches seen at counter 0, 1 and 2 are added and
                    // the fourth, at 3, is not.
                    if (counter++ < ALL_FIELD_MAX_RECALL)
                    {
                        suggestions.add(street);
                    }
                }

            }
            if (suggestions.size() != 0)
            {
              if(lastTokenProcessedSpeciallyObj.isLastTokenSpecialProcessingNeeded)
              {
                  // Pushed and popped at once to leave a trace marker that the processed last
                  // token alone produced results.
                  STimer.push("SpecialLogic-LocalStreetAllfield- Search successful using a single term last token!");
                  STimer.pop();
              }
            }

            /**
             * If the list with matched last token doesn't return any suggestion
             * get suggestions based on the original query
             */
            if (suggestions.size() == 0)
            {
                // Fallback search with the lowercased original query and a recall of
                // ALL_FIELD_MAX_RECALL; its hits are not filtered by the last token.
                topDocs = null;
                STimer.push("LocalStreetAllFieldAvoidPrefixSuggestionCommand-2: search");
                try
                {
                    topDocs = AreaAddressSearcherFactory.getStreetSearcher().getStreetsAllFieldByPrefix(streetIndexAreas, originalQuery, request.getSearchMode(),
                                                                        GeohashHelper.getGeohashBlocksByRadius(lat, lon, distanceInKM, GEOHASH_LEN_5), null,
                                                                        context.getLanguages(), ALL_FIELD_MAX_RECALL, skipPrefix);
                }
                finally
                {
                    STimer.pop();
                }

                STimer.push("LocalStreetAllFieldAvoidPrefixSuggestionCommand-2: retrieve");
                suggestions.addAll(retrieveStreetSuggestions(AreaAddressSearcherFactory.getStreetSearcher(), request, context, topDocs, AddressType.STREET, null));
                STimer.pop();
            }
            // Also reached when both searches find nothing, in which case an empty list is stored
            // for this task type.
            context.putSuggestionsForTaskType(this.getTaskType(), suggestions);
            context.setActiveCommandType(AutoSuggestCmdType.LOCAL_ALLFIELD);
        }
        catch (TimeLimitingCollector.TimeExceededException ex)
        {
            // On timeout only a trace marker is recorded; no suggestions are stored and the active
            // command type is not set.
            STimer.push("LocalStreetAllFieldAvoidPrefixSuggestionCommand query timed out!");
            STimer.pop();
        }
        catch (Exception e)
        {
            throw new SearchFlowException(e, e.getMessage());
        }

    }


    @Override
    public TaskType getTaskType()
    {
        return TaskType.STREET_LOCAL_SPL_AVOID_PREFIX;
    }


    /**
     * Runs only when the last token needs special processing, and never for the CN region
     */
    @Override
    protected boolean isSkipSearch(RequestWrapper<SuggestionRequest> reqWrapper, ContextWrapper<SuggestionContext> contextWrapper,
                                   ResponseWrapper<SuggestionResponse> response)
    {
        SuggestionRequest request = reqWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();
        lastTokenProcessedSpeciallyObj =
            getlastTokenSpecialProcessingObject(request.getQuery(), request.getSearchMode());
        // The last-token object is rebuilt on every call, even when the policy check alone already
        // decides to skip.
        return !policy.runStreetAllFieldSuggestionCommand(context, request) || !lastTokenProcessedSpeciallyObj.isLastTokenSpecialProcessingNeeded || Region.is(Region.CN) ;
    }
}
