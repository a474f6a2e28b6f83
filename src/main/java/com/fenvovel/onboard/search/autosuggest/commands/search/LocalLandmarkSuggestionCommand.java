/*
 * Suggests landmarks near the user and stores them in the shared context under the nearby-landmark
 * knowledge task type. When the context holds an admin area, doSearch runs a Lucene landmark
 * search in that area and converts the hits with retrievePlacesSuggestions. Without one, it asks
 * PopularPoiSuggestion for nearby landmarks, converts them, and fills in each suggestion's tag
 * query and label. Both paths then go through SuggestionQueryHelper's name-match filter, mark the
 * context as LOCAL_KNOWLEDGE and store the list. A search timeout ends the command without storing
 * anything, and the skip-cache step runs only after a completed search.
 */
package com.fenvovel.onboard.search.autosuggest.commands.search;

import org.apache.lucene.document.Document;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexArea;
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

public class LocalLandmarkSuggestionCommand extends AbstractLocationSpecificSuggestionSearchCommand{
    public LocalLandmarkSuggestionCommand(POISearcher poiSearcher) {
        super(poiSearcher);
    }

    @Override
    protected void doSearch(RequestWrapper<SuggestionRequest> requestWrapper, ContextWrapper<SuggestionContext> contextWrapper, ResponseWrapper<SuggestionResponse> responseWrapper) throws SearchFlowException {
        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();

        String query = request.getQuery();
        List<Suggestion> suggestions = null;
        List<Document> searchDocs = null;
        // Only a search timeout clears this flag, and the flag gates the skip-cache step at the
        // end.
        boolean isSucess = true;

        double lat = request.getUserLat();
        double lon = request.getUserLon();

        try {
            //by knowledge
            PopularPoiSuggestion ps = new PopularPoiSuggestion(context.getQueryExpansionSetForPlacesSearch(),
                    new GeoCode(lat, lon), request.getLocale(), context.getLanguages(), request, context);

            List<IndexArea> indexAreas = SuggestionQueryHelper.getLandmarkIndexAreas(context.getAdminArea(), lat, lon);

            if(context.getAdminArea() != null) {
                // search with admin area
                STimer.push("LocalLandmarkSuggestionCommand: search with admin");
                // The admin-area search matches the raw query text rather than the expansion set.
                // It uses no geohash filter and asks for at most RECALL_SIZE hits.
                searchDocs = poiSearcher.suggestLandmark(indexAreas, query, null, context.getAdminArea(), context.getLanguages(), RECALL_SIZE);
                STimer.pop();

                STimer.push("LocalLandmarkSuggestionCommand: retrieve with admin");
                suggestions = retrievePlacesSuggestions(request, searchDocs);
                STimer.pop();
            } else {
                STimer.push("LocalLandmarkSuggestionCommand: search & retrieve without admin");
                // The knowledge layer does the nearby search and returns its own suggestion type,
                // which is converted to autosuggest Suggestions here.
                suggestions = KnowledgeSuggestionToAutoSuggestion.toAutoSuggestion(ps.suggestNearbyLandmark());
                STimer.pop();
                //post process it
                for(Suggestion sug : suggestions){
                    // The tag query and label are computed per suggestion, from the suggestion and
                    // the request, before the name filter below runs.
                    sug.setTagQuery(SuggestionQueryHelper.getTagQuery(sug));
                    sug.setLabel(SuggestionQueryHelper.getLabel(request, sug));
                }
            }

            // This filter runs for both branches. Its return value, if any, is not used, so it
            // must act on the list that is stored next.
            SuggestionQueryHelper.filterSuggestionsBasedOnNameMatchWithQuery(suggestions, request, context);

            context.setActiveCommandType(AutoSuggestCmdType.LOCAL_KNOWLEDGE);
            context.putSuggestionsForTaskType(getTaskType(), suggestions);
        } catch (TimeLimitingCollector.TimeExceededException te) {
            STimer.push("LocalLandmark query timed out!");
            isSucess = false;
            STimer.pop();
        } catch(Exception e){
            // All other failures are wrapped in SearchFlowException with the original message.
            throw new SearchFlowException(e, e.getMessage());
        }

        // no skip-cache decision for short SZM queries in the CN region
        if ((!Region.is(Region.CN)
                || !context.getLanguages().contains("SZM")
                || query.length()  > 3) && isSucess) {
            // The number of suggestions drives the skip-cache decision; CollectionUtils.size
            // counts a null list as 0.
            setSkipCache(CollectionUtils.size(suggestions), query, request, context);
        }
    }

    @Override
    public TaskType getTaskType() {
        return TaskType.KNOWLEDGE_SUGGESTION_NEARBY_NATIONAL_LANDMARK;
    }

    @Override
    protected boolean isSkipSearch(RequestWrapper<SuggestionRequest> requestWrapper, ContextWrapper<SuggestionContext> contextWrapper, ResponseWrapper<SuggestionResponse> responseWrapper) {
        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();

        // The search is skipped whenever the policy declines to run the landmark command for this
        // context and request.
        if(!policy.runLocalLandmarkSuggestionCommand(context, request)) {
            return true;
        }

        return false;
    }
}
