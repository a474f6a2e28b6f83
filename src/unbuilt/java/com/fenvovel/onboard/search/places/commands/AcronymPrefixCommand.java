/*
 * Extends the acronym search to partial input: queries shorter than three characters use an
 * acronym word-gram query and longer ones an acronym prefix query, both built from the context's
 * expanded queries. The bounding-box path mirrors the parent's inner and adjacent geohash queries.
 * The radius path combines the acronym query with the geo query and a place boost query boosted to
 * 10. Skipping follows the parent's region and "SZM" rules, and also skips short queries once the
 * context already holds enough documents for the requested page.
 */
package com.fenvovel.onboard.search.places.commands;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.datatypes.MatchType;
import com.fenvovel.onboard.commons.query.SearchQuery;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.search.places.BoundingBoxSpatial;
import com.fenvovel.onboard.search.places.PlaceSearchContext;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;
import com.fenvovel.onboard.search.searchers.SchemaPlaceQueryBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.FilteredQuery;
import org.apache.lucene.search.Query;

public class AcronymPrefixCommand extends AcronymCommand {

    /**
     * Length below which a query is treated as too short for a prefix match; e.g. "bj" (length 2)
     * takes the word-gram query, and "bjd" (length 3) takes the prefix query.
     */
    private static final int PREFIX_LENGTH_THRESHOLD = 3;

    public AcronymPrefixCommand() {
        super(MatchType.ACRONYM_PREFIX);
    }

    /**
     * Repeats the parent's dispatch because the parent's builders are private; this call reaches
     * this class's own versions.
     */
    @Override
    protected List<SearchQuery> buildQuery(PlaceSearchRequest request, PlaceSearchContext context) throws IOException {
        if (context.isBoundingBoxSearch())
            return buildSearchByBoundingBoxQuery(request, context);
        else
            return buildSearchByRadiusSmartGeoQuery(request, context);
    }

    private List<SearchQuery> buildSearchByRadiusSmartGeoQuery(PlaceSearchRequest request,
            PlaceSearchContext context) throws IOException {
        SchemaPlaceQueryBuilder queryBuilder = getSchemaPlaceQueryBuilder();
        Query acronymPrefixQuery;

        if (request.getQuery().length() < PREFIX_LENGTH_THRESHOLD) {
            acronymPrefixQuery = queryBuilder.getPlaceAcronymWordGramQuery(context.getExpendedQueries());
        } else {
            acronymPrefixQuery = queryBuilder.getPlaceAcronymPrefixQuery(context.getExpendedQueries());
        }
        Query smartQuery = context.getLooseGeoQuery() != null ? context.getLooseGeoQuery()
                : context.getSmartGeoQuery();

        // The acronym clause is MUST, so every hit matches the acronym query whichever branch
        // follows.
        BooleanQuery q = new BooleanQuery();
        q.add(acronymPrefixQuery, BooleanClause.Occur.MUST);
        Query query;

        // With a geo query, hits must also match either the geo query or the boosted place query,
        // as one MUST group holding two SHOULD clauses.
        if (smartQuery != null) {
            BooleanQuery b = new BooleanQuery();
            b.add(smartQuery, BooleanClause.Occur.SHOULD);

            Query placeQuery = getSchemaPlaceQueryBuilder().getPlaceBoostQuery();
            placeQuery.setBoost(10f);
            b.add(placeQuery, BooleanClause.Occur.SHOULD);

            q.add(b, BooleanClause.Occur.MUST);
            query = q;
        } else {
            // Reached only when both geo queries are null: the place boost is added as an optional
            // scoring clause, and null goes in as the geo argument of the location filter.
            Query placeQuery = getSchemaPlaceQueryBuilder().getPlaceBoostQuery();
            placeQuery.setBoost(10f);
            q.add(placeQuery, BooleanClause.Occur.SHOULD);

            query = getSchemaPlaceQueryBuilder().getLocationFilteredQuery(q, request.getAdmin(), smartQuery);
        }

        return Arrays.asList(new SearchQuery(query, context.getSmartRecallNumber()));
    }

    private List<SearchQuery> buildSearchByBoundingBoxQuery(PlaceSearchRequest request,
            PlaceSearchContext context) throws IOException {
        SchemaPlaceQueryBuilder queryBuilder = getSchemaPlaceQueryBuilder();
        Query acronymPrefixQuery;

        if (request.getQuery().length() < PREFIX_LENGTH_THRESHOLD) {
            acronymPrefixQuery = queryBuilder.getPlaceAcronymWordGramQuery(context.getExpendedQueries());
        } else {
            acronymPrefixQuery = queryBuilder.getPlaceAcronymPrefixQuery(context.getExpendedQueries());
        }

        BoundingBoxSpatial boundingBoxSpatial = context.getBoundingBoxSpatial();

        List<SearchQuery> searchQueryList = new ArrayList<>();

        // inner search
        if (!CollectionUtils.isEmpty(boundingBoxSpatial.getGeohashInnerList())) {
            FilteredQuery q = queryBuilder.getLocationFilteredQuery(acronymPrefixQuery,
                    boundingBoxSpatial.getGeohashInnerList());
            searchQueryList.add(new SearchQuery(q, MatchType.BOUNDINGBOX_INNER));
        }

        // adjacent search
        if (!CollectionUtils.isEmpty(boundingBoxSpatial.getGeohashAdjacentList())) {
            FilteredQuery q = queryBuilder.getLocationFilteredQuery(acronymPrefixQuery,
                    boundingBoxSpatial.getGeohashAdjacentList());
            searchQueryList.add(new SearchQuery(q, MatchType.BOUNDINGBOX_ADJACENT));
        }

        return searchQueryList;
    }

    @Override
    protected boolean isSkipped(RequestWrapper<PlaceSearchRequest> req, ContextWrapper<PlaceSearchContext> ctx,
            ResponseWrapper<PlaceSearchResponse> resp) {
        // Also skips when a query under three characters already has enough documents. E.g. number
        // 10 and startIndex 20 need 30, so a context docIdMap with 30 or more entries skips this
        // step. The base check runs last, and only if none of these conditions hold.
        return !Region.is(Region.CN)
                || !ctx.getContext().getQueryLangs().contains("SZM")
                || (req.getRequest().getQuery().length() < PREFIX_LENGTH_THRESHOLD && ctx.getContext().getDocIdMap()
                        .size() >= req.getRequest().getNumber() + req.getRequest().getStartIndex())
                || super.isSkipped(req, ctx, resp);
    }
}
