/*
 * Serves as the base for place searches that turn a request into a list of queries and run them
 * against the POI searcher. Each query's doc ids are added to the shared doc id map in the
 * context, tagged with a match type. buildQuery is the hook that subclasses fill in.
 * executeSearchQuery walks the queries in order and stops early once one query alone returns
 * enough documents. retriveIndex picks the retrieval mode from each query's limit.
 */
package com.fenvovel.onboard.search.places.commands;

import com.fenvovel.onboard.commons.datatypes.MatchType;
import com.fenvovel.onboard.commons.query.SearchQuery;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.places.PlaceSearchContext;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;
import com.fenvovel.onboard.search.places.commands.utils.DocIdMapUtils;
import com.fenvovel.onboard.search.places.commons.PlaceSearchQueryHelper;
import com.fenvovel.onboard.search.searchers.ChainSearcher;
import com.fenvovel.onboard.search.searchers.POISearcher;
import com.fenvovel.onboard.search.searchers.SchemaPlaceQueryBuilder;
import com.fenvovel.onboard.search.searchers.SearcherFactory;
import com.fenvovel.onboard.search.searchers.SpellCheckSearcher;

import java.io.IOException;
import java.util.List;

import org.apache.lucene.search.Query;

public abstract class PlaceSearchCommand
        extends SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse> {
    static final int GEOHASH_LEN4 = 4;
    static final int GEOHASH_LEN5 = 5;
    static final int GEOHASH_LEN6 = 6;

    /**
     * This field is static but not final, and it is the default cap read through
     * getEnoughResultNumber. Subclasses may override that method to use a different cap.
     */
    static int ENOUGH_RESULT_NUM = 200;
    public static final double STOPPED_RADIUS = 80.0D;

    /**
     * This is the default match type, used for any query whose own match type is null.
     */
    protected MatchType matchType;
    /**
     * When true, the command is skipped once any document has already been found in the context.
     */
    protected boolean skipExecutionIfDocumentExist;

    protected PlaceSearchCommand(MatchType matchType) {
        this(matchType, false);
    }

    protected PlaceSearchCommand(MatchType matchType, boolean skipExecutionIfDocumentExist) {
        this.matchType = matchType;
        this.skipExecutionIfDocumentExist = skipExecutionIfDocumentExist;
    }

    @Override
    protected void doExecute(
            RequestWrapper<PlaceSearchRequest> request, ContextWrapper<PlaceSearchContext> context,
            ResponseWrapper<PlaceSearchResponse> response)
            throws SearchFlowException {
        PlaceSearchContext placeSearchContext = context.getContext();
        try {
            List<SearchQuery> searchQueries = buildQuery(request.getRequest(), placeSearchContext);
            // A null or empty query list ends the step quietly and leaves the context unchanged.
            if (searchQueries == null || searchQueries.isEmpty()) {
                return;
            }

            executeSearchQuery(searchQueries, request, context, response);
        } catch (Exception e) {
            e.printStackTrace();
            throw new SearchFlowException(e, "SEARCH_ERROR");
        }
    }

    protected void executeSearchQuery(
            List<SearchQuery> searchQueries, RequestWrapper<PlaceSearchRequest> request, ContextWrapper<PlaceSearchContext> context,
            ResponseWrapper<PlaceSearchResponse> response)
            throws IOException {
        for (SearchQuery searchQuery : searchQueries) {
            List<Integer> docIds = retriveIndex(searchQuery, request.getRequest(), context.getContext());
            // A query with no hits adds nothing, and it also never triggers the early stop.
            if (docIds == null || docIds.isEmpty()) {
                continue;
            }

            MatchType realMatch = searchQuery.getMatchType() == null ? matchType : searchQuery.getMatchType();
            DocIdMapUtils.putDocIds(context.getContext().getDocIdMap(), docIds, realMatch);

            if (request.isDebug()) {
                context.appendDebugInfo("<" + this.getClass().getSimpleName() + " matchType=" + realMatch.name() + " docNum="
                        + docIds.size() + ">");
            }
            
            // The early stop counts the hits of this query alone, not a running total. With a cap
            // of 200, two queries returning 150 hits each both run, while one returning 200 ends
            // the loop.
            if (docIds.size() >= getEnoughResultNumber()) {
                break;
            }
        }
    }

    protected int getEnoughResultNumber() {
        return ENOUGH_RESULT_NUM;
    }

    protected abstract List<SearchQuery> buildQuery(PlaceSearchRequest request, PlaceSearchContext placeSearchContext)
            throws IOException;

    public List<Integer> retriveIndex(
            SearchQuery subQuery, PlaceSearchRequest request, PlaceSearchContext placeSearchContext)
            throws IOException {
        // The limit selects the retrieval mode. A positive limit caps the results, and a positive
        // time limit is added when one is set. A limit of 0 retrieves every match. A negative
        // limit falls back to getEnoughResultNumber, which is 200 by default.
        int maxNumResult = subQuery.getLimit();
        // The raw query is passed through PlaceSearchQueryHelper.getFilterQuery with the request,
        // and all three retrieval paths use that result.
        Query filterQuery = PlaceSearchQueryHelper.getFilterQuery(subQuery.getQuery(), request);
        if (maxNumResult > 0) {
            final long timeLimit = subQuery.getTimeLimit();
            if (timeLimit > 0) {
                return getSearcher().retrieveDocsWithTimeLimit(filterQuery, maxNumResult, timeLimit);
            }
            return getSearcher().retrieveDocs(filterQuery, maxNumResult);
        } 
        if (maxNumResult == 0) {
            return getSearcher().retrieveAllDocs(filterQuery);
        }
        
        return getSearcher().retrieveDocs(filterQuery, getEnoughResultNumber());
    }

    @Override
    protected boolean isSkipped(
            RequestWrapper<PlaceSearchRequest> request, ContextWrapper<PlaceSearchContext> context, ResponseWrapper<PlaceSearchResponse> response) {
        // The invalid-address check runs before the document check, so it skips the command even
        // when skipExecutionIfDocumentExist is false.
        if (context.getContext().isInvalidAddressTag()) {
            return true;
        }

        if (!skipExecutionIfDocumentExist) {
            return false;
        }

        return !context.getContext().getDocIdMap().isEmpty();
    }

    /**
     * These accessors are protected, so subclasses can override them to supply different searchers
     * or a different query builder.
     */
    protected POISearcher getSearcher() {
        return SearcherFactory.getPoiSearcher();
    }

    protected ChainSearcher getChainSearcher() {
        return SearcherFactory.getChainSearcher();
    }

    protected SpellCheckSearcher getSpellChecker() {
        return SearcherFactory.getSpellChecker();
    }

    protected SchemaPlaceQueryBuilder getSchemaPlaceQueryBuilder() {
        return POISearcher.getSchemaPlaceQueryBuilder();
    }
}
