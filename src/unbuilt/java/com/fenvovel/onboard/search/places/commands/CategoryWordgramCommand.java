/*
 * Builds place queries for Chinese-language requests in the CN region that contain a recognized
 * category word. buildQuery scans the expanded queries for category tokens; the first query that
 * has one yields a set of category IDs and the query text with that token cut out. The radius or
 * bounding-box builder then asks the parent KeywordWordgramCommand for two queries, one for the
 * original text and one for the stripped text. It ORs the original query with the stripped-text
 * query ANDed to a category-ID query. Without a category token, the parent's query is returned
 * unchanged.
 */
package com.fenvovel.onboard.search.places.commands;

import com.fenvovel.address.common.datatype.Region;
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
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.Query;

/**
 * <code>CategoryWordgramCommand</code> is to build query based on each
 * wordgram of the query keyword. It is based on
 * KeywordWordgramCommand and add category id search capability.
 *
 */
public class CategoryWordgramCommand extends KeywordWordgramCommand {

    @Override
    protected List<SearchQuery> buildQuery(PlaceSearchRequest request, PlaceSearchContext context) throws IOException {
        final Set<Integer> categoryIds = new HashSet<>();
        StringBuilder sb = new StringBuilder();

        // first recognize category tokens in the expanded queries
        for (String queryTerm : context.getExpendedQueries()) {
            List<QueryTokenUnderstanding> understandings = CategoryTokenUnderstander.recognizeCategoryToken(queryTerm, context.getQueryLangs());

            // pos and len track where the category token sits in sb, which rebuilds the expanded
            // query by joining its tokens with no separators.
            int pos = -1;
            int len = 0;
            sb.setLength(0);

            for (QueryTokenUnderstanding understanding : understandings) {
                if (understanding.isCategory()) {
                    // The ids are cleared on every category token, so they belong to the last
                    // category token of this expanded query, the one cut out below.
                    categoryIds.clear();
                    pos = sb.length();
                    len = understanding.getToken().length();
                    categoryIds.addAll(understanding.getCategoryIdList());
                }
                sb.append(understanding.getToken());
            }

            if (!categoryIds.isEmpty()) {
                // Example: tokens "tokyo", "ramen", "shop" with "ramen" a category give sb
                // "tokyoramenshop", pos 5 and len 5, so the text becomes "tokyo shop".
                sb.replace(pos, pos + len, " ");  // this is to make sure each token is separated.
                // Only the first expanded query with a category token is used; later ones are not
                // scanned.
                break;
            }
        }

        if (categoryIds.isEmpty()) {
            // return KeywordWordgramCommand if category is not recognized
            return super.buildQuery(request, context);
        }

        if (context.isBoundingBoxSearch()) {
            return buildSearchByBoundingBoxQuery(request, context, sb.toString().trim(), categoryIds);
        }
        return buildSearchByRadiusQuery(request, context, sb.toString().trim(), categoryIds);
    }


    private List<SearchQuery> buildSearchByRadiusQuery(PlaceSearchRequest request, PlaceSearchContext context, String query, Collection<Integer> categoryIds) throws IOException {
        // The first parent call, with the flag false, builds its query from the untouched request
        // text and expanded queries.
        Query orgQuery = super.buildSearchByRadiusSmartGeoQuery(request, context, false).get(0).getQuery();
        String oriQueryTerm = request.getQuery();
        Set<String> oriExpandedQueries = context.getExpendedQueries();

        // The parent builds from the request and context, so both are switched to the stripped
        // text for the second call; they must be restored afterwards because the same objects stay
        // with the caller.
        request.setQuery(query);
        context.setExpandedQueries(new HashSet<String>(Arrays.asList(query))); // remove category logic

        Query updateQuery = super.buildSearchByRadiusSmartGeoQuery(request, context, true).get(0).getQuery();

        // reset
        request.setQuery(oriQueryTerm);
        context.setExpandedQueries(oriExpandedQueries);
        Query otherCatQuery = QueryUtil.combineQueryTogether(BooleanClause.Occur.MUST, updateQuery, POISearcher.getSchemaPlaceQueryBuilder().getCategoryIdSearchQuery(categoryIds));
        // A document matches if it matches the original query, or if it matches the stripped-text
        // query and one of the category IDs.
        Query catQuery = QueryUtil.combineQueryTogether(BooleanClause.Occur.SHOULD, orgQuery, otherCatQuery);
        // Unlike the bounding-box variant, the radius query carries the context's smart recall
        // number.
        return Arrays.asList(new SearchQuery(catQuery, context.getSmartRecallNumber()));
    }


    private List<SearchQuery> buildSearchByBoundingBoxQuery(PlaceSearchRequest request, PlaceSearchContext context, String query, Collection<Integer> categoryIds) throws IOException {
        Query orgQuery = super.buildSearchByBoundingBoxQuery(request, context, false).get(0).getQuery();
        String oriQueryTerm = request.getQuery();
        Set<String> oriExpandedQueries = context.getExpendedQueries();

        request.setQuery(query);
        context.setExpandedQueries(new HashSet<String>(Arrays.asList(query)));

        Query updateQuery = super.buildSearchByBoundingBoxQuery(request, context, true).get(0).getQuery();


        // reset
        request.setQuery(oriQueryTerm);
        context.setExpandedQueries(oriExpandedQueries);
        Query otherCatQuery = QueryUtil.combineQueryTogether(BooleanClause.Occur.MUST, updateQuery, POISearcher.getSchemaPlaceQueryBuilder().getCategoryIdSearchQuery(categoryIds));
        Query catQuery = QueryUtil.combineQueryTogether(BooleanClause.Occur.SHOULD, orgQuery, otherCatQuery);
        return Arrays.asList(new SearchQuery(catQuery));
    }

    @Override
    protected boolean isSkipped(RequestWrapper<PlaceSearchRequest> request,
            ContextWrapper<PlaceSearchContext> context,
            ResponseWrapper<PlaceSearchResponse> response) {
        // The parent's skip check is not consulted; the command runs only in the CN region when
        // CHI is among the query languages.
        if (Region.is(Region.CN) && context.getContext().getQueryLangs().contains("CHI")) {
            return false;
        }
        return true;
    }
}
