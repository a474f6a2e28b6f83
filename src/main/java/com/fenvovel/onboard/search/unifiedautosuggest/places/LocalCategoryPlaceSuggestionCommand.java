/*
 * Finds local places in categories that the query matches with high confidence. Categories with a
 * partial confidence of at least 0.75 supply category IDs. These IDs form an exact-match query on
 * CATEGORY_ID, which the inherited adaptive search runs with a recall size of 15. Each raw hit
 * gets the matched field list and the query's terms converted under the BRAND tag, then
 * AdaptivePlaceSugSelector picks the final list for a single CATEGORY_LOCAL group. isSkipSearch
 * uses the same threshold, so the search is skipped when no category qualifies.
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
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionScopeType;
import com.fenvovel.onboard.search.autosuggest.datatypes.TaskType;
import com.fenvovel.onboard.search.places.queryunderstanding.CategoryConfidence;
import com.fenvovel.onboard.search.searchers.SchemaPlaceQueryBuilder;
import com.fenvovel.onboard.search.unifiedautosuggest.commons.AdaptivePlaceSugSelector;
import com.fenvovel.query.knowledge.cqu.TagConverter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TimeLimitingCollector;

public class LocalCategoryPlaceSuggestionCommand extends AdaptivePlaceSuggestionCommand {
    /**
     * The threshold is inclusive: a confidence of exactly 0.75 qualifies, and 0.74 does not.
     */
    private static final double SHOW_POIS_THRESHOLD = 0.75;
    @Override
    public SuggestionCandidates generateSuggestions(RequestWrapper<SuggestionRequest> requestWrapper,
            ContextWrapper<SuggestionContext> contextWrapper, ResponseWrapper<SuggestionResponse> responseWrapper)
            throws SearchFlowException {
        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();
        SuggestionCandidates suggestionCandidates = new SuggestionCandidates();

        try {
            List<Suggestion> rawSugList = new ArrayList<>();
            Query genericQuery = getNameQuery(request, context);
            // A null query returns the shared EMPTY constant rather than the new, groupless
            // candidates object.
            if (genericQuery == null) {
                return SuggestionCandidates.EMPTY;
            }
            // runAdaptiveQuery fills rawSugList, combining the category query with the adaptive
            // query built for this request.
            runAdaptiveQuery(genericQuery, getAdaptiveQuery(request, context), request, context, rawSugList);

            // set filter fields and converted tagged term list
            for (Suggestion suggestion : rawSugList) {
                suggestion.setMatchedFieldList(getMatchedFieldList());
                // The converted term list depends only on the request query, so every suggestion
                // gets the same value.
                suggestion.setUnifiedFieldTaggedTermList(
                        TagConverter.getUnifiedFieldTaggedTermList(request.getQuery(),
                                Tag.BRAND));
            }


            // The selector picks the final list from the enriched raw hits, which is why
            // enrichment must happen first.
            List<Suggestion> derivedList =
                    AdaptivePlaceSugSelector.selectCategoryPlaceSuggestionList(request, context,
                            rawSugList);
            suggestionCandidates.addGroup(new SuggestionGroup(derivedList, getTaskType()));
        } catch (TimeLimitingCollector.TimeExceededException e) {
            STimer.push(getTaskType() + " query timed out!");
            STimer.pop();

            throw e;
        } catch (Exception e) {
            throw new SearchFlowException(e, e.getMessage());
        }
        return suggestionCandidates;
    }

    @Override
    protected Query getNameQuery(SuggestionRequest request, SuggestionContext context)
            throws IOException {
        // getNameQuery is overridden so that the name search becomes a category-ID search over the
        // high-confidence categories.
        return getCategoryIdQuery(getHighConfCatIdList(request, context));
    }

    @Override
    protected Query getQuery(
            RequestWrapper<SuggestionRequest> requestWrapper, ContextWrapper<SuggestionContext> contextWrapper,
            ResponseWrapper<SuggestionResponse> responseWrapper) throws IOException, ParseException {
        // Returns null, because the search for this command goes through getNameQuery.
        return null;
    }

    /**
     * Keeps the confidence list's order and does not remove duplicates. Example: ID 123 at 0.9 and
     * ID 456 at 0.6 give ["123"].
     */
    protected static List<String> getHighConfCatIdList(SuggestionRequest request,
            SuggestionContext context) {
        List<CategoryConfidence> catConfList = context.getPlaceQueryIdentifier()
                .getPartialCategoryConfList();
        List<String> highCatIdList = new ArrayList<>();
        for (CategoryConfidence conf : catConfList) {
            if (conf.getConfidence() >= SHOW_POIS_THRESHOLD) {
                highCatIdList.add(String.valueOf(conf.getCategory().getCategoryId()));
            }
        }
        return highCatIdList;
    }

    @Override
    protected TaskType getTaskType() {
        return TaskType.CATEGORY_LOCAL;
    }

    protected Query getCategoryIdQuery(List<String> catIdList) throws IOException {
        // Matches the string IDs exactly against the CATEGORY_ID field.
        return SchemaPlaceQueryBuilder.getInstance()
                .getExactMatchQuery(catIdList, "CATEGORY_ID");
    }

    @Override
    protected SuggestionScopeType getSuggestionScopeType() {
        return SuggestionScopeType.LOCAL;
    }

    @Override
    protected boolean shouldSkipCache() {
        return false;
    }

    @Override
    protected boolean isSkipSearch(RequestWrapper<SuggestionRequest> requestWrapper,
            ContextWrapper<SuggestionContext> contextWrapper,
            ResponseWrapper<SuggestionResponse> responseWrapper) {
        // The ID list is recomputed here, so an empty result skips the search before
        // generateSuggestions runs.
        return CollectionUtils
                .isEmpty(getHighConfCatIdList(requestWrapper.getRequest(), contextWrapper.getContext()));
    }

    @Override
    protected int getRecallSize(SuggestionRequest request, SuggestionContext context) {
        // Up to 15 hits are recalled before the selector trims them.
        return 15;
    }
}
