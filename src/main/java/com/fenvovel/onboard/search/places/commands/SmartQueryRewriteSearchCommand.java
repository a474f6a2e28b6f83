/*
 * Runs a category-aware keyword search only when at least one query token carries category ids.
 * Each token is rewritten into grams, and its word query, ORed with its category query where it
 * has one, becomes a required clause. The combined query is filtered by the request admin and by a
 * geo query from the context, with the loose one preferred over the smart one. Hits are merged
 * into the context's doc map and doc id list under WORDGRAM. If none come back and no early exit
 * applies, a second pass over an extended radius records hits as WORD_GRAM_POPULAR.
 */
package com.fenvovel.onboard.search.places.commands;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.datatypes.MatchType;
import com.fenvovel.onboard.commons.query.SearchQuery;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.places.PlaceSearchContext;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;
import com.fenvovel.onboard.search.places.commands.utils.DocIdMapUtils;
import com.fenvovel.onboard.search.places.queryunderstanding.QueryIdentifier;
import com.fenvovel.onboard.search.places.queryunderstanding.QueryRewriter;
import com.fenvovel.onboard.search.places.queryunderstanding.QueryTokenUnderstanding;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;

/**
 * a search command for smart query rewriting and matching
 *
 */
public class SmartQueryRewriteSearchCommand extends PlaceSearchCommand {

    protected SmartQueryRewriteSearchCommand() {
        super(MatchType.WORDGRAM, false);
    }

    @Override
    protected void doExecute(RequestWrapper<PlaceSearchRequest> request, ContextWrapper<PlaceSearchContext> contextWrapper,
                             ResponseWrapper<PlaceSearchResponse> response) throws SearchFlowException {
        PlaceSearchRequest placeSearchRequest = request.getRequest();
        PlaceSearchContext context = contextWrapper.getContext();
        QueryIdentifier queryIdentifier = contextWrapper.getContext().getQueryIdentifier();
        List<QueryTokenUnderstanding> tokens = context.getQueryIdentifier().getQueryTokenUnderstanding();
        // Set when any token has a non-empty category id list; a query made only of plain words
        // makes the command return before any query is built.
        boolean mightBeCatSearch = false;
        if(CollectionUtils.isNotEmpty(tokens)){
            for(QueryTokenUnderstanding token : tokens){
                if(CollectionUtils.isNotEmpty(token.getCategoryIdList()))
                    mightBeCatSearch = true;
            }
        }

        if(!mightBeCatSearch)
            return;

        try{

            // Holds one MUST clause per token, so every token has to match through its grams or
            // through its category ids.
            BooleanQuery booleanQuery = new BooleanQuery();

            for(QueryTokenUnderstanding token : tokens) {
                // Each token is rewritten with the context's nearby countries and query languages
                // into the gram collection that its word query matches against.
                Collection<String> qrGrams = QueryRewriter.rewrite(token.getToken(), context.getNearByCountries(), context.getQueryLangs());

                Query wordgramPartQuery = null;

                // The partial wordgram query is used only while no earlier step has put documents
                // in the doc map, the query is not an exact brand-tag match, and this token has
                // categories; otherwise the full place wordgram query is used.
                if(!queryIdentifier.matchExactBrandTag() && context.getDocMap().isEmpty() && !CollectionUtils.isEmpty(token.getCategoryIdList())){
                    wordgramPartQuery = getSchemaPlaceQueryBuilder().getWordgramPartialQuery(qrGrams, context.getQueryLangs());
                }else{
                    wordgramPartQuery = getSchemaPlaceQueryBuilder().getPlaceWordGramQuery(qrGrams, context.getQueryLangs());
                }

                // A token with categories matches either its grams or its category ids (two SHOULD
                // clauses inside one required clause); a token without categories must match its
                // grams.
                if(CollectionUtils.isNotEmpty(token.getCategoryIdList())){
                    Query categoryQuery = getSchemaPlaceQueryBuilder().getCategoryIdSearchQuery(token.getCategoryIdList());
                    BooleanQuery wordOrCategoryQuery = new BooleanQuery();
                    wordOrCategoryQuery.add(wordgramPartQuery, BooleanClause.Occur.SHOULD);
                    wordOrCategoryQuery.add(categoryQuery, BooleanClause.Occur.SHOULD);

                    booleanQuery.add(wordOrCategoryQuery, BooleanClause.Occur.MUST);
                }else{
                    booleanQuery.add(wordgramPartQuery, BooleanClause.Occur.MUST);
                }
            }


            Query geoQuery = context.getSmartGeoQuery();
            if (context.getLooseGeoQuery() != null) {
                //if loose geo query already defined, use it.
                geoQuery = context.getLooseGeoQuery();
            }

            Query searchQuery = getSchemaPlaceQueryBuilder().getLocationFilteredQuery(booleanQuery, placeSearchRequest.getAdmin(), geoQuery);
            // Recall size is the context's smart recall number; the returned list is handed
            // unchanged to DocIdMapUtils.
            List wordgramScoreDocs = retrieveIndex(new SearchQuery(searchQuery, MatchType.WORDGRAM, context.getSmartRecallNumber()), request.getRequest(), contextWrapper.getContext());

            if (CollectionUtils.isNotEmpty(wordgramScoreDocs)) {

                // Hits are recorded under WORDGRAM and the command ends, so the extended-radius
                // pass below runs only when this search finds nothing.
                DocIdMapUtils.putDocs(context.getDocMap(), context.getDocIds(), wordgramScoreDocs, MatchType.WORDGRAM);

                if (request.isDebug()) {
                    contextWrapper.appendDebugInfo("<" + this.getClass().getSimpleName() + " matchType=" + MatchType.WORDGRAM.name() + " docNum=" + wordgramScoreDocs.size() + ">");
                }

                return;
            }

            // The extended pass is skipped when earlier commands already found documents, when the
            // query names a street or admin area, or when it matches a brand tag.
            if (!context.getDocMap().isEmpty() || queryIdentifier.containsStreetOrAdmin()) {
                return;
            }
            if(queryIdentifier.matchBrandTag()){
                return;
            }

            // Built from the per-token clauses alone, without the request admin or the context geo
            // query passed to the first search.
            Query extendQuery = getSchemaPlaceQueryBuilder().getExtendRadiusFilteredQuery(booleanQuery);
            List popularScoreDocs = retrieveIndex(new SearchQuery(extendQuery, MatchType.WORD_GRAM_POPULAR, context.getSmartRecallNumber()), request.getRequest(), contextWrapper.getContext());

            if (!CollectionUtils.isNotEmpty(popularScoreDocs)) {
                return;
            }

            DocIdMapUtils.putDocs(context.getDocMap(), context.getDocIds(), popularScoreDocs, MatchType.WORD_GRAM_POPULAR);

            if (request.isDebug()) {
                contextWrapper.appendDebugInfo("<" + this.getClass().getSimpleName() + " matchType=" + MatchType.WORD_GRAM_POPULAR.name() + " docNum=" + popularScoreDocs.size() + ">");
            }

        }catch(Exception e){
            // Any exception is printed and the command returns normally, so the flow goes on;
            // documents merged before the failure stay in the doc map.
            e.printStackTrace();
            return;
        }
    }

    @Override
    protected List<SearchQuery> buildQuery(PlaceSearchRequest placeSearchRequest, PlaceSearchContext placeSearchContext) throws IOException {
        // doExecute builds and runs its own queries, so this hook supplies none.
        return null;
    }

    @Override
    protected boolean isSkipped(RequestWrapper<PlaceSearchRequest> request, ContextWrapper<PlaceSearchContext> context, ResponseWrapper<PlaceSearchResponse> response) {
        // Besides the base checks, the command is skipped in the CN region, for good admin
        // queries, and whenever the query identifier flags a possible category search.
        if (super.isSkipped(request, context, response)) {
            return true;
        }

        if (Region.is(Region.CN)) {
            return true;
        }

        if (request.getRequest().isGoodAdminQuery()) {
            return true;
        }

        if(context.getContext().getQueryIdentifier().mightBeCategorySearch())
            return true;

        return false;
    }
}
