/*
 * Produces place-name suggestions (cities, city-state and city-country pairs, zips) from an
 * AdminSuggestion built on the request and context. It converts them into Suggestion objects and
 * stores them in the context under the KNOWLEDGE_ADMIN_SUGGESTION task type. doSearch picks one of
 * two branches depending on whether the query has a numeric term, fills in the tag query and label
 * on each result, and marks the local-knowledge command as active. A Lucene time-limit exception
 * keeps whatever was gathered before it but turns off the skip-cache step. Any other exception is
 * rethrown as SearchFlowException before results are stored. isSkipSearch defers entirely to the
 * policy.
 */
package com.fenvovel.onboard.search.autosuggest.commands.search;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.utils.StringFuncs;
import com.fenvovel.onboard.search.autosuggest.KnowledgeSuggestionToAutoSuggestion;
import com.fenvovel.onboard.search.autosuggest.datatypes.AutoSuggestCmdType;
import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.autosuggest.datatypes.TaskType;
import com.fenvovel.query.knowledge.api.autosuggest.AdminSuggestion;
import com.fenvovel.query.knowledge.api.autosuggest.SuggestionQueryHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.lucene.search.TimeLimitingCollector;

/**
 * KnowledgeAdminSuggestionCommand command.
 * <p>
 * search admin and suggest.
 * <p>
 * require from context:
 * <ul>
 * <li>'queryExpansionSetForAddressSearch'</li>
 * <li>'countries'</li>
 * <li>
 * put to context:
 * <ul>
 * <li>put admin suggestions to context</li>
 * <li>set activeCmdType to 'AutoSuggestCmdType.LOCAL_KNOWLEDGE'</li>
 * </ul>
 * </li>
 *
 */
public class KnowledgeAdminSuggestionCommand extends AbstractLocationSpecificSuggestionSearchCommand
{
    /**
     * do things:
     * <ul>
     * <li>do search and retrieval</li>
     * <li>set suggestions to context</li>
     * <li>set cache flag to context</li>
     * <li>set activeCmdType to 'AutoSuggestCmdType.LOCAL_KNOWLEDGE'</li>
     * </ul>
     */
    @Override
    protected void doSearch(final RequestWrapper<SuggestionRequest> requestWrapper,
            final ContextWrapper<SuggestionContext> contextWrapper,
            final ResponseWrapper<SuggestionResponse> responseWrapper)
            throws SearchFlowException
    {
        // init
        SuggestionRequest suggestRequest = requestWrapper.getRequest();
        SuggestionContext suggestContext = contextWrapper.getContext();
        String query = suggestRequest.getQuery();
        // Used only as the prefix of the timeout message.
        String autosuggest = "KnowledgeAdminCommand";
        double userLat = suggestRequest.getUserLat();
        double userLon = suggestRequest.getUserLon();
        // Every suggest call below queries this one object, which carries the query expansion set
        // and the countries from the context together with the request.
        AdminSuggestion suggestion = new AdminSuggestion(suggestContext.getQueryExpansionSetForAddressSearch(), suggestContext.getCountries(), suggestRequest);
        List<Suggestion> suggestions = new ArrayList<>();
        boolean cacheable = true;

        // do search
        try
        {
            // suggest top city, nearby city, or city+state, or city+country when the query doesn't contains number
            boolean isQueryContainsNumber = StringFuncs.hasQueryTermNumeric(query);
            // Non-numeric branch: top city and nearby city are combined, and the two later sources
            // act only as fallbacks.
            if (!isQueryContainsNumber)
            {
                suggestions = KnowledgeSuggestionToAutoSuggestion.toAutoSuggestion(suggestion.suggestTopCity());
                suggestions.addAll(KnowledgeSuggestionToAutoSuggestion.toAutoSuggestion(suggestion.suggestNearbyCity()));
                // City-state is tried only when top city and nearby city both came back empty;
                // with 0 and 0 results it runs, with 0 and 2 it is skipped.
                if (suggestions.size() == 0)
                {
                    suggestions.addAll(KnowledgeSuggestionToAutoSuggestion.toAutoSuggestion(suggestion.suggestCityState()));
                }
                // City-country runs only if city-state also added nothing, so at most one of these
                // two fallbacks contributes.
                if (suggestions.size() == 0)
                {
                    suggestions.addAll(KnowledgeSuggestionToAutoSuggestion.toAutoSuggestion(suggestion.suggestCityCountry()));
                }
            }
            // suggest zip or city with zip when the query contains number
            if (isQueryContainsNumber)
            {
                // Numeric branch: zip and city-with-zip results are both appended, with no
                // fallback between them.
                suggestions.addAll(KnowledgeSuggestionToAutoSuggestion.toAutoSuggestion(suggestion.suggestNearbyZip()));
                suggestions.addAll(KnowledgeSuggestionToAutoSuggestion.toAutoSuggestion(suggestion.suggestNearbyCityWithZip()));
            }
        }
        catch (TimeLimitingCollector.TimeExceededException e)
        {
            System.out.println(autosuggest + " query timed out!");
            // Results added before the timeout stay in the list and are still stored below; only
            // the skip-cache update is dropped.
            cacheable = false;
        }
        catch (Exception e)
        {
            // Once this is thrown, the remaining steps, including storing results, are not
            // reached.
            throw new SearchFlowException(e, e.getMessage());
        }
        // set tag name
        for (Suggestion sug : suggestions)
        {
            // Runs after the try block, so partial results left by a timeout also get a tag query
            // and a label.
            sug.setTagQuery(SuggestionQueryHelper.getTagQuery(sug));
            sug.setLabel(SuggestionQueryHelper.getLabel(suggestRequest, sug));
        }

        // set skip cache and input
        if (cacheable)
        {
            // Passes the result count and the raw query to setSkipCache; this is skipped after a
            // timeout because the list may be incomplete.
            setSkipCache(CollectionUtils.size(suggestions), query, suggestRequest, suggestContext);
        }

        // set result and active suggest type
        suggestContext.putSuggestionsForTaskType(getTaskType(), suggestions);
        // Set even when the list is empty or partial, so this command becomes the active one
        // whenever doSearch ends without a non-timeout exception.
        suggestContext.setActiveCommandType(AutoSuggestCmdType.LOCAL_KNOWLEDGE);
    }

    @Override
    protected TaskType getTaskType()
    {
        // Key under which doSearch stores its list in the context.
        return TaskType.KNOWLEDGE_ADMIN_SUGGESTION;
    }

    @Override
    protected boolean isSkipSearch(final RequestWrapper<SuggestionRequest> requestWrapper,
            final ContextWrapper<SuggestionContext> contextWrapper,
            final ResponseWrapper<SuggestionResponse> responseWrapper)
    {
        SuggestionRequest suggestRequest = requestWrapper.getRequest();
        SuggestionContext autosuggestContext = contextWrapper.getContext();
        // Negates the policy answer: true here means doSearch is skipped for this request.
        return !policy.runKnowledgeAdminCommand(autosuggestContext, suggestRequest);
    }
}
