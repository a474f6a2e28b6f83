/*
 * Runs a wordgram recall only for queries holding at least one token that maps to category ids,
 * and adds the hits to the context's doc id map. Each recognized token is rewritten into query
 * strings, and every token becomes a required clause: either its wordgram query alone, or that
 * query OR'ed with a category-id query. The combined query is filtered by admin and a geo query
 * and retrieved with the smart recall number. When nothing comes back, the doc id map is empty and
 * the query has no street, admin or brand tag, a radius-extended retry records its hits as
 * WORD_GRAM_POPULAR.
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
import com.fenvovel.onboard.search.places.queryunderstanding.CategoryTokenUnderstander;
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

public class SmartQueryRewriteSearchCommand extends PlaceSearchCommand {

    protected SmartQueryRewriteSearchCommand() {
        super(MatchType.WORDGRAM, false);
    }


    @Override
    protected void doExecute(RequestWrapper<PlaceSearchRequest> requestWrapper, ContextWrapper<PlaceSearchContext> contextWrapper, ResponseWrapper<PlaceSearchResponse> responseWrapper) throws SearchFlowException {
        PlaceSearchRequest request = requestWrapper.getRequest();
        PlaceSearchContext context = contextWrapper.getContext();
        QueryIdentifier queryIdentifier = contextWrapper.getContext().getQueryIdentifier();
        // Recognition uses the raw request query and the context's query languages. The same list
        // drives both the gate below and the clause building.
        List<QueryTokenUnderstanding> queryTokenUnderstandings = CategoryTokenUnderstander.recognizeCategoryToken(request.getQuery(), context.getQueryLangs());
        boolean hasSmartCatToken = false;
        if (CollectionUtils.isNotEmpty(queryTokenUnderstandings)) {
            for (QueryTokenUnderstanding queryTokenUnderstanding : queryTokenUnderstandings) {
                if (CollectionUtils.isNotEmpty(queryTokenUnderstanding.getCategoryIdList())) {
                    // One token with a non-empty category id list is enough; the flag is never
                    // reset once set.
                    hasSmartCatToken = true;
                }
            }
        }
        //only run this command if there's a token can possibly be mapped to a category
        if (!hasSmartCatToken) {
            // Leaves the doc id map unchanged.
            return;
        }
        try {
            // every token should match atleast one category field or category id
            BooleanQuery booleanQuery = new BooleanQuery();
            for (QueryTokenUnderstanding queryTokenUnderstanding : queryTokenUnderstandings) {
                // Each token is rewritten on its own with the context's nearby countries and query
                // languages, and the resulting strings feed one wordgram query for that token.
                Collection<String> queries =
                        QueryRewriter.rewrite(queryTokenUnderstanding.getToken(), context.getNearByCountries(), context.getQueryLangs());
                String authKey = null;

                Query wordGramQuery;
                if (!queryIdentifier.matchExactBrandTag() && context.getDocIdMap().isEmpty()) {
                    // nothing recalled yet and no exact brand match: allow partial wordgram matching
                    wordGramQuery = getSchemaPlaceQueryBuilder().getWordgramPartialQuery(queries, context.getQueryLangs());
                } else {
                    // Once the doc id map holds any ids or an exact brand tag matches, the
                    // non-partial place wordgram query is built from the same rewritten strings.
                    wordGramQuery = getSchemaPlaceQueryBuilder().getPlaceWordGramQuery(queries, context.getQueryLangs());
                }

                if (CollectionUtils.isNotEmpty(queryTokenUnderstanding.getCategoryIdList())) {
                    Query categoryQuery = getSchemaPlaceQueryBuilder().getCategoryIdSearchQuery(queryTokenUnderstanding.getCategoryIdList());
                    BooleanQuery booleanQuery1 = new BooleanQuery();
                    booleanQuery1.add(wordGramQuery, BooleanClause.Occur.SHOULD);
                    booleanQuery1.add(categoryQuery, BooleanClause.Occur.SHOULD);
                    // The inner query holds two SHOULD clauses, so a document satisfies this token
                    // by matching either the wordgram text or one of the token's category ids,
                    // while the outer MUST makes every token required. E.g. tokens cheap and
                    // coffee, with only coffee mapped to a category: a doc needs the cheap
                    // wordgram and either the coffee wordgram or that category.
                    booleanQuery.add(booleanQuery1, BooleanClause.Occur.MUST);
                } else {
                    // A token without category ids must match by wordgram text alone.
                    booleanQuery.add(wordGramQuery, BooleanClause.Occur.MUST);
                }
            }

            // final recall query
            Query geoQuery = context.getSmartGeoQuery();
            // A loose geo query, when present, replaces the smart geo query for this recall.
            if (context.getLooseGeoQuery() != null){
                geoQuery = context.getLooseGeoQuery();
            }
            Query query = getSchemaPlaceQueryBuilder().getLocationFilteredQuery(booleanQuery, request.getAdmin(), geoQuery);

            // Retrieval is capped at the context's smart recall number. The raw List result is
            // handed straight to DocIdMapUtils.
            List result = retriveIndex(new SearchQuery(query, MatchType.WORDGRAM, context.getSmartRecallNumber()),
                    requestWrapper.getRequest(), contextWrapper.getContext());
            if (CollectionUtils.isNotEmpty(result)) {
                // Hits are stored under WORDGRAM, which keeps them apart from the fallback's
                // WORD_GRAM_POPULAR entries.
                DocIdMapUtils.putDocIds(contextWrapper.getContext().getDocIdMap(), result, MatchType.WORDGRAM);
                if (requestWrapper.isDebug()) {
                    contextWrapper.appendDebugInfo("<" + this.getClass().getSimpleName() + " matchType=" + MatchType.WORDGRAM.name() + " docNum=" + result.size() + ">");
                }
            } else {
                // Any earlier hit in the map, a street or admin part, or a brand tag match ends
                // the command here with nothing added.
                if (!context.getDocIdMap().isEmpty() || queryIdentifier.containsStreetOrAdmin() || queryIdentifier.matchBrandTag()) {
                    return;
                }
                // The same token query is reused, but the extended-radius filter takes only that
                // query, so neither the request admin nor the context's geo query applies to this
                // retry.
                Query extendRadiusQuery = getSchemaPlaceQueryBuilder().getExtendRadiusFilteredQuery(booleanQuery);
                result = retriveIndex(new SearchQuery(extendRadiusQuery, MatchType.WORD_GRAM_POPULAR, context.getSmartRecallNumber()),
                        requestWrapper.getRequest(), contextWrapper.getContext());
                if (CollectionUtils.isNotEmpty(result)) {
                    DocIdMapUtils.putDocIds(contextWrapper.getContext().getDocIdMap(), result, MatchType.WORD_GRAM_POPULAR);
                    if (requestWrapper.isDebug()) {
                        contextWrapper.appendDebugInfo("<" + this.getClass().getSimpleName() + " matchType=" + MatchType.WORD_GRAM_POPULAR.name() + " docNum=" + result.size() + ">");
                    }
                }
            }
        } catch (Exception e) {
            // Any exception is printed and ends the command. Doc ids already in the map stay there.
            e.printStackTrace();
            return;
        }
    }

    @Override
    protected List<SearchQuery> buildQuery(PlaceSearchRequest request,
                                           PlaceSearchContext context) throws IOException {
        // Always null; doExecute builds and retrieves its own queries.
        return null;
    }

    @Override
    protected boolean isSkipped(RequestWrapper<PlaceSearchRequest> requestWrapper,
                                ContextWrapper<PlaceSearchContext> contextWrapper,
                                ResponseWrapper<PlaceSearchResponse> responseWrapper) {
        // The checks run in order: the parent's skip, the CN region, requests flagged as good
        // admin queries, and queries the identifier marks as a possible category search. The
        // command runs only when none of these hold.
        if (super.isSkipped(requestWrapper, contextWrapper, responseWrapper)) {
            return true;
        } else if (Region.is(Region.CN)) {
            return true;
        } else if (requestWrapper.getRequest().isGoodAdminQuery()) {
            return true;
        } else if (contextWrapper.getContext().getQueryIdentifier().mightBeCategorySearch()) {
            return true;
        } else {
            return false;
        }
    }

}
