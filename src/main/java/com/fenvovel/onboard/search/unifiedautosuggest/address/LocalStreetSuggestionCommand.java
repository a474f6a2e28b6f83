/*
 * Finds street suggestions near the user across the index areas the request covers.
 * generateSuggestions builds a Lucene query with getQuery and searches the street index of each
 * area. If an area has at most MAX_DOC_COLLECT_NUM hits, all of them are converted; if it has
 * more, the search is rerun with a geographic restriction. Suggestions from all areas are then
 * filtered to the nearby radius, sorted by distance and returned as one group with task type
 * STREET_LOCAL. Timeouts and other exceptions are logged and not rethrown, so the caller gets a
 * candidates object without that group.
 */
package com.fenvovel.onboard.search.unifiedautosuggest.address;

import com.fenvovel.lucene.core.builder.query.exception.QueryBuildFaildException;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexArea;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionCandidates;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionGroup;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionScopeType;
import com.fenvovel.onboard.search.autosuggest.datatypes.TaskType;
import com.fenvovel.onboard.search.searchers.AreaStreetSearcher;
import com.fenvovel.onboard.search.unifiedautosuggest.AbstractAddressSuggestionCommand;
import com.fenvovel.onboard.search.unifiedautosuggest.commons.SuggestionSorter;
import com.fenvovel.onboard.search.unifiedautosuggest.config.GeocodingSuggestionRadiusConfig;
import com.fenvovel.onboard.search.unifiedautosuggest.config.GeocodingSuggestionRecallSizeConfig;
import com.fenvovel.query.knowledge.querypredictor.PredictQuery;
import com.fenvovel.search.commons.logging.SLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TimeLimitingCollector;

public class LocalStreetSuggestionCommand extends AbstractAddressSuggestionCommand {


    @Override
    public SuggestionCandidates generateSuggestions(RequestWrapper<SuggestionRequest> requestWrapper,
                                                    ContextWrapper<SuggestionContext> contextWrapper,
                                                    ResponseWrapper<SuggestionResponse> responseWrapper)
        throws SearchFlowException {

        // Declared outside the try block so the timeout handler can include it in the trace
        // message.
        Query query = null;
        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();
        SuggestionCandidates suggestionCandidates = new SuggestionCandidates();

        try {

            // Suggestions from every area are pooled here before radius filtering and sorting.
            List suggestionList = new ArrayList<>();
            List<IndexArea> intersectedAreas = getIndexAreas(requestWrapper, contextWrapper, responseWrapper);

            query = getQuery(requestWrapper, contextWrapper, responseWrapper);

            // A null query returns the shared EMPTY constant rather than the fresh candidates
            // object.
            if (query == null) {
                return SuggestionCandidates.EMPTY;
            }

            // A null or empty area list skips the search but still reaches the filtering below.
            // The result then holds one empty STREET_LOCAL group, unlike the null-query return.
            if (intersectedAreas != null && !intersectedAreas.isEmpty()) {

                for (IndexArea indexArea : intersectedAreas) {
                    IndexSearcher searcher = AreaStreetSearcher.getSearcher(indexArea);
                    // The limit is one more than the cap, so a result longer than
                    // MAX_DOC_COLLECT_NUM shows that the area has too many hits without collecting
                    // them all.
                    List items = collectAllDocument(searcher, query, MAX_DOC_COLLECT_NUM + 1);

                    // An area with no hits adds nothing and needs no geographic query.
                    if (CollectionUtils.isEmpty(items))
                        continue;

                    BooleanQuery preferQuery;
                    // A hit count equal to the cap still takes this path, where every hit is
                    // converted. Only a count of cap plus one switches to the preferred search.
                    if (items.size() <= MAX_DOC_COLLECT_NUM) {
                        suggestionList.addAll(collectAllSuggestionList(indexArea, searcher, items, request, context));
                    } else {
                        // too many hits: restrict to the ones near the current location
                        preferQuery = new BooleanQuery();
                        // Both clauses are MUST, so the geo query narrows the original match
                        // instead of replacing it. The rerun ignores the items collected above.
                        preferQuery.add(query, BooleanClause.Occur.MUST);
                        preferQuery.add(getGeoQuery(request, context), BooleanClause.Occur.MUST);
                        suggestionList.addAll(collectPreferredSuggestionList(indexArea, searcher, preferQuery, request, context));
                    }
                }

            }

            // Only suggestions within the configured nearby radius are kept, whichever path
            // produced them.
            List validSuggestions = getLocalSuggestionList(suggestionList, GeocodingSuggestionRadiusConfig.getNearByRadius());
            // Sorting happens after all areas are merged, so the group is ordered by
            // DISTANCE_COMPARATOR across areas, not per area.
            Collections.sort(validSuggestions, SuggestionSorter.DISTANCE_COMPARATOR);
            suggestionCandidates.addGroup(new SuggestionGroup(validSuggestions, getTaskType()));

        }
        catch (TimeLimitingCollector.TimeExceededException te) {
            // The trace entry is pushed and popped at once, so the timeout appears in the trace
            // with the query text that was being run.
            STimer.push(this.getTaskType() + " query timed out!  " + query);
            STimer.pop();
            SLog.logger.error("timeout :" + te.getMessage());
        }
        catch (Exception e) {
            // Any other failure is logged with its message only, and the candidates built so far
            // are returned. Because addGroup is the last step in the try block, those candidates
            // hold no group.
            SLog.logger.error(e.getMessage());
        }
        return suggestionCandidates;
    }

    @Override
    protected Query getQuery(RequestWrapper<SuggestionRequest> requestWrapper,
                             ContextWrapper<SuggestionContext> contextWrapper,
                             ResponseWrapper<SuggestionResponse> responseWrapper)
        throws QueryBuildFaildException, ParseException, IOException {


        SuggestionContext context = contextWrapper.getContext();
        Query query;
        BooleanQuery finalQuery = new BooleanQuery();

        // Street predictions, when present, take the place of the raw query text entirely. This
        // assumes getSuggestionPredictQuery is non-null.
        List<PredictQuery> predicatedWord = context.getSuggestionPredictQuery().getStreetPredictQuery();
        if (CollectionUtils.isNotEmpty(predicatedWord)) {
            List<String> predictedQueryList = new ArrayList<>();
            for (PredictQuery predictQuery : predicatedWord) {
                predictedQueryList.add(predictQuery.getQuery());
            }
            // Only the query strings of the predictions are used; any other data they carry is
            // dropped before the word-gram query is built.
            query = GeocoderSuggestionQueryHelper.buildStreetWordGramQuery(predictedQueryList, context.getLanguages(),
                AddressSchema.getStreetSchemaName());
        } else {
            // Without predictions, the original text is always searched as a SHOULD clause, so a
            // match on either clause is enough.
            BooleanQuery originalQuery = new BooleanQuery();
            originalQuery.add(GeocoderSuggestionQueryHelper.buildStreetQuery(context.getQueryRepository().getOriginalQuery(), context.getLanguages(),
                AddressSchema.getStreetSchemaName()), BooleanClause.Occur.SHOULD);
            // The normalized text is added as a second clause only when it differs from the
            // original; equal strings give a single clause.
            if (context.getQueryRepository().isDiff()) {
                originalQuery.add(GeocoderSuggestionQueryHelper.buildStreetQuery(context.getQueryRepository().getNormalizedQuery(), context.getLanguages(),
                    AddressSchema.getStreetSchemaName()), BooleanClause.Occur.SHOULD);
            }
            query = originalQuery;
        }

        // Wrapping the query in a single MUST clause keeps the shape fixed whichever branch built
        // it, and generateSuggestions can then AND it with the geo query.
        finalQuery.add(query, BooleanClause.Occur.MUST);

        return finalQuery;
    }

    /**
     * Builds an OR of exact term matches on one field, one SHOULD clause per string. An empty
     * collection gives a BooleanQuery with no clauses.
     */
    protected Query createTermQuery(Collection<String> strings, String field) throws IOException {

        BooleanQuery booleanQuery = new BooleanQuery();
        for (String string : strings) {
            TermQuery termQuery = new TermQuery(new Term(field, string));
            booleanQuery.add(termQuery, BooleanClause.Occur.SHOULD);
        }
        return booleanQuery;
    }

    @Override
    protected TaskType getTaskType() {
        return TaskType.STREET_LOCAL;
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
    protected List<Tag> getMatchedFieldList() {
        return Arrays.asList(Tag.STREET);
    }

    @Override
    protected int getRecallSize(SuggestionRequest request, SuggestionContext context) {
        // The recall size comes from configuration and depends on the request's search mode.
        return GeocodingSuggestionRecallSizeConfig.getStreetRecallSize(request.getSearchMode());
    }


    @Override
    protected boolean isSkipSearch(RequestWrapper<SuggestionRequest> requestWrapper,
                                   ContextWrapper<SuggestionContext> contextWrapper,
                                   ResponseWrapper<SuggestionResponse> responseWrapper) {
        // The search is never skipped here, so every call goes on to build and run the query.
        return false;
    }

}
