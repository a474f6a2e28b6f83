/*
 * Suggests popular airports far from the user, through the knowledge API's PopularPoiSuggestion.
 * It is built from the query, the user's coordinates, the locale and the context languages. Its
 * results are converted to autosuggest suggestions, then each gets a tag query and a label from
 * SuggestionQueryHelper. The list is stored under KNOWLEDGE_SUGGESTION_FARAWAY_NATIONAL_AIRPORT,
 * and the active command type is set to GLOBAL_KNOWLEDGE. A Lucene time-limit overrun is absorbed
 * rather than failing the flow, and it also suppresses the cache decision.
 */
package com.fenvovel.onboard.search.autosuggest.commands.search;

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

public class GlobalAirportSuggestionCommand extends AbstractSuggestionSearchCommand {
    public GlobalAirportSuggestionCommand(POISearcher poiSearcher) {
        super(poiSearcher);
    }

    @Override
    protected void doSearch(RequestWrapper<SuggestionRequest> requestWrapper,
                            ContextWrapper<SuggestionContext> contextWrapper,
                            ResponseWrapper<SuggestionResponse> responseWrapper) throws SearchFlowException {
        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext suggestContext = contextWrapper.getContext();
        String query = request.getQuery();
        // This stays true unless the search times out, and it gates the setSkipCache call after
        // the try block.
        boolean isAllowSkipCache = true;
        List<Suggestion> suggestions = null;
        try {
            double myLat = request.getUserLat();
            double myLon = request.getUserLon();
            PopularPoiSuggestion popularPoiSuggestion = new PopularPoiSuggestion(query, new GeoCode(myLat, myLon),
                    request.getLocale(), suggestContext.getLanguages());
            // The timer entry is popped in the finally block, so push and pop stay paired even
            // when the search throws.
            STimer.push("GlobalAirportSuggestionCommand: search & retrieve");
            try {
                suggestions = KnowledgeSuggestionToAutoSuggestion
                        .toAutoSuggestion(popularPoiSuggestion.suggestFarawayAirport());
            } finally {
                STimer.pop();
            }

            // Tag query and label are both derived from the converted suggestion; the label also
            // depends on the request.
            for (Suggestion suggestion : suggestions) {
                suggestion.setTagQuery(SuggestionQueryHelper.getTagQuery(suggestion));
                suggestion.setLabel(SuggestionQueryHelper.getLabel(request,suggestion));
            }

            // The active command type is only set on success. A timeout leaves both it and the
            // stored suggestions unchanged.
            suggestContext.setActiveCommandType(AutoSuggestCmdType.GLOBAL_KNOWLEDGE);
            suggestContext.putSuggestionsForTaskType(getTaskType(), suggestions);
        } catch (TimeLimitingCollector.TimeExceededException e) {

            STimer.push("GlobalAirport query timed out!");
            // After a timeout the result count is not meaningful, so no cache decision is made
            // from it.
            isAllowSkipCache = false;
            STimer.pop();

        } catch (Exception e) {
            throw new SearchFlowException(e, e.getMessage());
        }
        // Short CN queries also skip the cache decision. For example, "bj" (length 2) in the CN
        // region never reaches setSkipCache, while "beij" does.
        boolean isCnPinyinQuery = Region.is(Region.CN) && query.length() <= 3;
        if (!isCnPinyinQuery && isAllowSkipCache) {
            // This runs outside the try, so a failure here is not wrapped in SearchFlowException.
            setSkipCache(CollectionUtils.size(suggestions), query, request, suggestContext);
        }
    }

    @Override
    protected String getBrandName(Suggestion knowledgeSuggestion, String suggestFromCrd) {
        // Delegates unchanged to the parent implementation.
        return super.getBrandName(knowledgeSuggestion, suggestFromCrd);
    }

    @Override
    public TaskType getTaskType() {
        return TaskType.KNOWLEDGE_SUGGESTION_FARAWAY_NATIONAL_AIRPORT;
    }

    @Override
    protected boolean isSkipSearch(RequestWrapper<SuggestionRequest> requestWrapper,
                                   ContextWrapper<SuggestionContext> contextWrapper,
                                   ResponseWrapper<SuggestionResponse> respWrapper) {
        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();
        // Whether this command runs is decided entirely by the policy's airport rule.
        return !policy.runGlobalAirportSuggestionCommand(context, request);
    }
}
