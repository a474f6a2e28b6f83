/*
 * Recalls places by running a name query against a sequence of geographic queries, and stops once
 * enough distinct suggestions are gathered. generateSuggestions asks the subclass for the name
 * query through getNameQuery and gets the geo queries from getAdaptiveQuery. It passes both to
 * runAdaptiveQuery, which fills a shared list. The collected suggestions are tagged with matched
 * fields and brand-tagged terms and returned as one group for this command's task type.
 */
package com.fenvovel.onboard.search.unifiedautosuggest.places;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionCandidates;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionGroup;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.unifiedautosuggest.AbstractPlaceSuggestionCommand;
import com.fenvovel.query.knowledge.cqu.TagConverter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.search.FilteredQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.QueryWrapperFilter;
import org.apache.lucene.search.TimeLimitingCollector;

public abstract class AdaptivePlaceSuggestionCommand extends AbstractPlaceSuggestionCommand {

    /**
     * Overrides the parent so that this command does not skip the cache.
     */
    @Override
    protected boolean shouldSkipCache() {
        return false;
    }

    @Override
    public SuggestionCandidates generateSuggestions(RequestWrapper<SuggestionRequest> requestWrapper,
            ContextWrapper<SuggestionContext> contextWrapper, ResponseWrapper<SuggestionResponse> responseWrapper)
            throws SearchFlowException {

        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();

        SuggestionCandidates candidates = new SuggestionCandidates();

        try {
            List<Suggestion> suggestions = new ArrayList<>();
            Query nameQuery = getNameQuery(request, context);
            // A null name query means there is nothing to match, so the shared empty result is
            // returned without running any geo query.
            if (nameQuery == null) {
                return SuggestionCandidates.EMPTY;
            }
            List<Query> adaptiveQuery = getAdaptiveQuery(request, context);

            runAdaptiveQuery(nameQuery, adaptiveQuery, request, context, suggestions);

            // Each suggestion gets the brand-tagged terms of the full request query, computed
            // again for each one.
            for (Suggestion suggestion : suggestions) {
                suggestion.setMatchedFieldList(getMatchedFieldList());
                suggestion.setUnifiedFieldTaggedTermList(
                        TagConverter.getUnifiedFieldTaggedTermList(request.getQuery(), Tag.BRAND));
            }

            candidates.addGroup(new SuggestionGroup(suggestions, getTaskType()));

        } catch (TimeLimitingCollector.TimeExceededException tle) {
            String message = getTaskType() + " query timed out!";
            STimer.push(message);
            STimer.pop();
            throw tle;

        } catch (Exception e) {
            throw new SearchFlowException(e, e.getMessage());
        }

        return candidates;
    }

    /**
     * Orders the geo queries as the context's tiered place geo queries followed by the nearby geo
     * query. The list is copied, so adding the nearby query leaves the context's list untouched.
     */
    protected List<Query> getAdaptiveQuery(SuggestionRequest request,
            SuggestionContext context) {
        List<Query> queryList = new ArrayList<>(
                context.getPlaceSuggestionGeoQuery().getTierredPlaceGeoQuery());
        queryList.add(context.getPlaceSuggestionGeoQuery().getPlaceNearbyGeoQuery());
        return queryList;
    }

    /**
     * Wraps the name query once as a filter and applies it to each geo query in turn, so each pass
     * returns only places that match the name inside that area.
     */
    protected void runAdaptiveQuery(Query nameQuery, List<Query> adaptiveQuery, SuggestionRequest request,
            SuggestionContext context, List<Suggestion> suggestions) throws Exception {
        QueryWrapperFilter filter = new QueryWrapperFilter(nameQuery);

        for (Query query : adaptiveQuery) {
            List<Suggestion> currentSuggestion = collectPreferredSuggestionList(
                    new FilteredQuery(query, filter), request, context);
            for (Suggestion suggestion : currentSuggestion) {
                // Suggestions already found by an earlier geo query are skipped, with duplicates
                // judged by Suggestion.equals, so each keeps the position where it was first
                // found.
                if (!suggestions.contains(suggestion)) {
                    suggestions.add(suggestion);
                    suggestion.setMatchedFieldList(
                            getMatchedFieldList());
                }
            }
            // The count is checked only after a full pass, so the list can exceed the enough
            // count. For example, with an enough count of 5 and 3 already found, a pass that adds
            // 4 leaves 7 and stops the loop.
            if (suggestions.size() >= placeCommandPolicy.getEnoughResultCount()) {
                break;
            }
        }
    }

    /**
     * Subclasses supply the name-matching query; returning null makes generateSuggestions return
     * empty candidates.
     */
    protected abstract Query getNameQuery(SuggestionRequest request, SuggestionContext context) throws IOException;

}
