/*
 * Suggests landmarks by searching the POI index with the query left after the admin words were
 * removed. The search is limited to landmark index areas for the context admin area and the user's
 * position. Each tagged candidate that is weak, non-premium and has an admin area without a
 * build-up adds a second search with its own query and areas, and all hits are merged into one
 * list. retrievePlacesSuggestions converts the merged list, which is stored in the context under
 * ADMIN_LANDMARK. A search timeout is absorbed rather than raised. Otherwise setSkipCache runs at
 * the end, except for short CN queries with SZM.
 */
package com.fenvovel.onboard.search.autosuggest.commands.search;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.autosuggest.datatypes.TaggedCandidates;
import com.fenvovel.onboard.search.autosuggest.datatypes.TaskType;
import com.fenvovel.onboard.search.searchers.POISearcher;
import com.fenvovel.query.knowledge.api.autosuggest.SuggestionQueryHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.search.TimeLimitingCollector;

public class AdminLandmarkSuggestionCommand extends AbstractLocationSpecificSuggestionSearchCommand
{
    public AdminLandmarkSuggestionCommand(POISearcher poiSearcher){
        // The searcher is handed to the superclass, which exposes it as the poiSearcher field used
        // below.
        super(poiSearcher);
    }
    @Override
    protected boolean isSkipSearch(RequestWrapper<SuggestionRequest> requestWrapper,
                                   ContextWrapper<SuggestionContext> contextWrapper,
                                   ResponseWrapper<SuggestionResponse> responsePairList)
    {
        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();
        return !policy.runAdminLandmarkSuggestionCommand(context, request);
    }

    @Override
    protected TaskType getTaskType()
    {
        return TaskType.ADMIN_LANDMARK;
    }

    @Override
    protected void doSearch(RequestWrapper<SuggestionRequest> requestWrapper,
                            ContextWrapper<SuggestionContext> contextWrapper,
                            ResponseWrapper<SuggestionResponse> responseWrapper) throws SearchFlowException
    {
        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();
        boolean isTimeOut = false;
        String query = context.getQueryAfterRemoveAdmin();
        List<Suggestion> places = new ArrayList<>();
        List landmarkWithFailingSpellingSuggestions = new ArrayList<>();
        try
        {
            List regions = SuggestionQueryHelper.getLandmarkIndexAreas(context.getAdminArea(), request.getUserLat(), request.getUserLon());
            STimer.push("AdminLandmarkSuggestionCommand: search");

            // This list is extended in place by the candidate searches below, so the searcher must
            // return a mutable list.
            List landmarkWithSimilarSpelling = poiSearcher.suggestAdminLandmarkByPrefix(regions, query, null, context.getAdminArea(), context.getLanguages(), RECALL_SIZE);

            STimer.pop();

            for (TaggedCandidates taggedCandidates : context.getTaggedCandidatesList())
            {

                // A candidate qualifies only when all of these hold: it is not premium, it is
                // weak, and it has a non-null admin area whose build-up is blank. Its search uses
                // the candidate's admin area and query but the main context's languages.
                if (!taggedCandidates.isPreimum() && taggedCandidates.isWeakCandidates() &&
                        (null != taggedCandidates.getAdminArea() && StringUtils.isBlank(taggedCandidates.getAdminArea().getBuildUp())))
                {
                    STimer.push("AdminLandmarkSuggestionCommand: search with candidates");

                    landmarkWithFailingSpellingSuggestions = poiSearcher.suggestAdminLandmarkByPrefix(SuggestionQueryHelper.getLandmarkIndexAreas(taggedCandidates.getAdminArea(), request.getUserLat(), request.getUserLon()), taggedCandidates.getCandidateQuery(), null, taggedCandidates.getAdminArea(), context.getLanguages(), RECALL_SIZE);
                    landmarkWithSimilarSpelling.addAll(landmarkWithFailingSpellingSuggestions);

                    STimer.pop();
                }

            }
            STimer.push("AdminLandmarkSuggestionCommand: retrieve with admin");
            places = retrievePlacesSuggestions(request, landmarkWithSimilarSpelling);
            STimer.pop();

            context.putSuggestionsForTaskType(getTaskType(), places);
        } catch (TimeLimitingCollector.TimeExceededException e)
        {
            STimer.pop();
            STimer.push("AdminLandmarkSuggestionCommand query timed out!");
            isTimeOut = true;
            STimer.pop();
        } catch (Exception e)
        {
            // Any other failure is wrapped and propagated, and the skip-cache step below is never
            // reached.
            throw new SearchFlowException(e, e.getMessage());
        }
        // For example, the query "abc" (length 3) in CN with SZM returns here, while "abcd" goes
        // on to setSkipCache. The same early return happens after any timeout.
        if ((Region.is(Region.CN) && context.getLanguages().contains("SZM") && query.length() <= 3) || isTimeOut)
            return;
        // CollectionUtils.size counts a null list as 0, so setSkipCache always receives a count.
        setSkipCache(CollectionUtils.size(places), query, request, context);
    }
}
