/*
 * Extends keyword wordgram search for expanded queries that contain a recognized category word.
 * For each such query, the last category token is replaced by a space and its category ids are
 * kept as a pair with the remaining text. Keyword queries for each stripped text are built by
 * temporarily narrowing the context's expanded queries to that one text. Each is required to match
 * its category ids, and the results are OR-ed with the parent's base query. When no expanded query
 * holds a category token, the parent's query building is used unchanged.
 */
package com.fenvovel.onboard.search.places.commands;

import com.fenvovel.onboard.commons.query.SearchQuery;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.utils.QueryUtil;
import com.fenvovel.onboard.search.places.PlaceSearchContext;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;
import com.fenvovel.onboard.search.places.queryunderstanding.CategoryTokenUnderstander;
import com.fenvovel.onboard.search.places.queryunderstanding.QueryTokenUnderstanding;
import com.fenvovel.onboard.search.searchers.POISearcher;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.Query;

public class CategoryWordgramCommand extends KeywordWordgramCommand 
{

    @Override
    protected List<SearchQuery> buildQuery(PlaceSearchRequest request, PlaceSearchContext context) throws IOException 
    {
        // This set is replaced after each pairing, so stored entries in catIdList never share a
        // set.
        Set<Integer> catIds = new HashSet<Integer>();
        StringBuilder sb = new StringBuilder();
        List<String> exprandedQueries = new ArrayList<String>(context.getExpendedQueries().size());
        List<Set<Integer>> catIdList = new ArrayList<Set<Integer>>();
        for (String query : context.getExpendedQueries()) 
        {
            List<QueryTokenUnderstanding> tokenUnderstandings = CategoryTokenUnderstander.recognizeCategoryToken(query, context.getQueryLangs());
            // start stays -1 only when no category token is found, and then catIds stays empty and
            // the query is not paired.
            int start = -1;
            int length = 0;
            // The builder is reused, so it is cleared for each expanded query.
            sb.setLength(0);
            for (QueryTokenUnderstanding tokenUnderstanding : tokenUnderstandings)
            {
                if (tokenUnderstanding.isCategory()) 
                {
                    // Clearing keeps only the last category token's ids; start is that token's
                    // offset in the text built so far.
                    catIds.clear();
                    start = sb.length();
                    length = tokenUnderstanding.getToken().length();
                    catIds.addAll(tokenUnderstanding.getCategoryIdList());
                }
                // Every token is appended, category tokens included, so start and length point at
                // the category token: for "a", "cafe", "b" with "cafe" a category, start is 1,
                // length is 4 and the result is "a b".
                sb.append(tokenUnderstanding.getToken());
            }
            if (!catIds.isEmpty()) 
            {
                // ignore the category word in the keyword query.
                exprandedQueries.add(sb.replace(start, start + length, " ").toString().trim());
                // catIdList stays index-aligned with exprandedQueries; the builders below iterate
                // both in step.
                catIdList.add(catIds);
                catIds = new HashSet<Integer>();
            }
        }

        // No category word in any expanded query, so the parent builds the queries as usual.
        if (exprandedQueries.isEmpty()) 
        {
            return super.buildQuery(request, context);
        } 
        else {
            if (context.isBoundingBoxSearch()) 
            {
                return buildSearchByBoundingBoxQuery(request, context,exprandedQueries, catIdList);
            } 
            else 
            {
                return buildSearchByRadiusQuery(request, context, exprandedQueries, catIdList);
            }
        }
    }

    /**
     * Builds the parent's radius queries without the category flag, moves the second one into the
     * OR list as its base, and appends one combined query for the stripped texts.
     */
    private List<SearchQuery> buildSearchByRadiusQuery(PlaceSearchRequest request, PlaceSearchContext context, Collection<String> queries, Collection<Set<Integer>> catIds) throws IOException 
    {
        List<Query> queryList = new ArrayList<Query>(queries.size() + 1);
        List<SearchQuery> superSearchQueryList = super.buildSearchByRadiusSmartGeoQuery(request, context, false);
        // The parent list must have at least two entries; the removed query becomes the first OR
        // clause.
        queryList.add(superSearchQueryList.remove(1).getQuery());
        Set<String> existedQueries = context.getExpendedQueries();
        // Checked only when assertions are enabled; the iterator below assumes texts and id sets
        // come in matching order.
        assert(queries.size() == catIds.size());
        Iterator<Set<Integer>> catIdSetIterator = catIds.iterator();
        for (String query : queries) 
        {
            // The parent reads the context's expanded queries, so they are narrowed to one text
            // per call and must be restored afterwards.
            context.setExpandedQueries(new HashSet<String>(Arrays.asList(query)));
            List<SearchQuery> searchQueryList = super.buildSearchByRadiusSmartGeoQuery(request, context, true);
            // The parent's second query for the stripped text must also match the token's category
            // ids.
            Query categoryQuery = searchQueryList.get(1).getQuery();
            Query catQuery = POISearcher.getSchemaPlaceQueryBuilder().getCategoryIdSearchQuery(catIdSetIterator.next());
            queryList.add(QueryUtil.combineQueryTogether(BooleanClause.Occur.MUST, categoryQuery, catQuery));
        }
        // Restores the original expanded queries; an exception in the loop would leave them
        // narrowed.
        context.setExpandedQueries(existedQueries);
        // The OR of the base and all category-restricted queries is added with the context's smart
        // recall number.
        superSearchQueryList.add(new SearchQuery(QueryUtil.combineQueryTogether(BooleanClause.Occur.SHOULD, queryList), context.getSmartRecallNumber()));

        return superSearchQueryList;

    }

    /**
     * Bounding-box counterpart: uses the parent's first query as the base and returns only the
     * combined query.
     */
    private List<SearchQuery> buildSearchByBoundingBoxQuery(PlaceSearchRequest request,
                                                            PlaceSearchContext context,
                                                            Collection<String> queries,
                                                            Collection<Set<Integer>> catIds) throws IOException {
        List<Query> queryList = new ArrayList<Query>(queries.size() + 1);

        List<SearchQuery> superSearchQueryList = super.buildSearchByBoundingBoxQuery(request, context, false);
        queryList.add(superSearchQueryList.get(0).getQuery());
        Set<String> existedQueries = context.getExpendedQueries();
        assert(queries.size() == catIds.size());
        Iterator<Set<Integer>> catIdSetIterator = catIds.iterator();
        for (String query : queries) {
            context.setExpandedQueries(new HashSet<String>(Arrays.asList(query)));
            // Reassigns the list on each call; only its first query is used.
            superSearchQueryList = super.buildSearchByBoundingBoxQuery(request, context, true);
            Query categoryQuery = superSearchQueryList.get(0).getQuery();
            queryList.add(QueryUtil.combineQueryTogether(BooleanClause.Occur.MUST, categoryQuery, POISearcher.getSchemaPlaceQueryBuilder().getCategoryIdSearchQuery(catIdSetIterator.next())));
        }
        // Restores the original expanded queries after the per-text calls.
        context.setExpandedQueries(existedQueries);

        // Only this single OR query is returned; the parent's other bounding-box queries are
        // dropped.
        return Arrays.asList(new SearchQuery(QueryUtil.combineQueryTogether(BooleanClause.Occur.SHOULD, queryList)));

    }

    @Override
    protected boolean isSkipped(RequestWrapper<PlaceSearchRequest> requestWrapper,
                                ContextWrapper<PlaceSearchContext> contextWrapper,
                                ResponseWrapper<PlaceSearchResponse> responseWrapper) {
        Collection<String> queryLangs = contextWrapper.getContext().getQueryLangs();
        // Runs only when the query languages equal CHI_LANG or CHT_LANG exactly.
        return !(queryLangs.equals(QueryMultiLangIdentifier.CHI_LANG) || queryLangs.equals(QueryMultiLangIdentifier.CHT_LANG));
    }


}
