/*
 * Builds acronym place queries, choosing between a word-gram query for short inputs and a prefix
 * query otherwise. buildQuery branches on the context's bounding-box flag. The radius path returns
 * an admin-filtered query followed by a geo-disambiguating query that also boosts confident
 * places, and it lowers the context's smart recall number on the way, which later readers of the
 * context will see. The bounding-box path returns one query per non-empty geohash list. isSkipped
 * limits the command to CN SZM or KR CONSONANT queries and skips short CN queries once enough
 * documents are collected.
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
import com.fenvovel.query.knowledge.queryidentifier.QueryIdentifierHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.FilteredQuery;
import org.apache.lucene.search.Query;

/**
 * It builds the search by acronym query and prefix query, by radius/smartgeo or by bounding box.
 */
public class AcronymPrefixCommand extends AcronymCommand {

    /**
     * Query length below which the word-gram query replaces the prefix query. It is 3 in CN and 0
     * elsewhere, so outside CN no length is below it: the prefix query is always used and the
     * short-query skip rule in isSkipped never fires. In CN a 2-character query uses word grams
     * and a 3-character one uses prefixes.
     */
    private static final int PREFIX_LENGTH_THRESHOLD = Region.is(Region.CN) ? 3 : 0;

    /** Constructor method for AcronymPrefixCommand. */
    public AcronymPrefixCommand() {
        super(MatchType.ACRONYM_PREFIX);
    }

    /**
     * Build searchQueryList for search by acronym word gram or acronym prefix query, either by
     * bounding box or by radius/smartgeo.
     * 
     * @param request request instance containing searching inputs
     * @param context search context
     * @return search queries
     * @throws IOException
     */
    @SuppressWarnings("deprecation")
    @Override
    protected List<SearchQuery> buildQuery(PlaceSearchRequest request, PlaceSearchContext context)
                    throws IOException {

        // These calls resolve to this class's own private builders, because the parent's private
        // methods of the same names are not inherited.
        if (context.isBoundingBoxSearch()) {
            return buildSearchByBoundingBoxQuery(request, context);
        }
        return buildSearchByRadiusSmartGeoQuery(request, context);
    }

    /**
     * Make search query list for Search By RadiusSmartGeo.
     * 
     * @param request request instance containing searching inputs
     * @param context search context
     * @return search queries
     * @throws IOException
     */
    private List<SearchQuery> buildSearchByRadiusSmartGeoQuery(PlaceSearchRequest request,
                    PlaceSearchContext context) throws IOException {

        SchemaPlaceQueryBuilder schemaPlaceQueryBuilder = getSchemaPlaceQueryBuilder();

        Query acronymQuery;
        // The choice reads the raw request query length, not the expanded queries that are then
        // searched.
        if (request.getQuery().length() < PREFIX_LENGTH_THRESHOLD) {
            acronymQuery = schemaPlaceQueryBuilder
                            .getPlaceAcronymWordGramQuery(context.getExpendedQueries());
        } else {
            acronymQuery = schemaPlaceQueryBuilder.getPlaceAcronymPrefixQuery(context.getExpendedQueries());
        }

        // With no admin the first query is the bare acronym query; otherwise it is restricted to
        // the admin area with no geo query.
        Query withAdminQuery = request.getAdmin().isEmpty() ? acronymQuery
                        : schemaPlaceQueryBuilder.getLocationFilteredQuery(acronymQuery,
                                        request.getAdmin(), null);
        List<SearchQuery> searchQueryList =
                        new ArrayList<>(Arrays.asList(new SearchQuery(withAdminQuery, true)));


        Query query = null;
        // The loose geo query takes priority over the smart geo one; both may be null, which
        // selects the second branch below.
        if (context.getLooseGeoQuery() != null) {
            query = context.getLooseGeoQuery();
        } else {
            query = context.getSmartGeoQuery();
        }
        BooleanQuery disambiguousQuery = new BooleanQuery();
        disambiguousQuery.add(acronymQuery, BooleanClause.Occur.MUST);
        Query disambuousFilterQuery = null;
        if (query != null) {
            // Hits must match the acronym and, through this all-SHOULD inner query, at least one
            // of the geo query or the confident-place query, whose boost of 10 lifts confident
            // places in the score.
            BooleanQuery geoQueryWithConfidentPlace = new BooleanQuery();
            geoQueryWithConfidentPlace.add(query, BooleanClause.Occur.SHOULD);
            Query confidentPlace = getSchemaPlaceQueryBuilder().getPlaceBoostQuery();
            confidentPlace.setBoost(10);
            geoQueryWithConfidentPlace.add(confidentPlace, BooleanClause.Occur.SHOULD);
            disambiguousQuery.add(geoQueryWithConfidentPlace, BooleanClause.Occur.MUST);
            // This branch uses the boolean query as it is, with no admin filter.
            disambuousFilterQuery = disambiguousQuery;
        } else {
            // add query to boost confident places
            Query confidentPlace = getSchemaPlaceQueryBuilder().getPlaceBoostQuery();
            confidentPlace.setBoost(10);
            // Next to the MUST acronym clause this SHOULD clause is optional, so it only raises
            // the scores of confident places instead of narrowing the hits.
            disambiguousQuery.add(confidentPlace, BooleanClause.Occur.SHOULD);
            // Here query is null, so the filter restricts only by the request's admin.
            disambuousFilterQuery = getSchemaPlaceQueryBuilder().getLocationFilteredQuery(
                                            disambiguousQuery, request.getAdmin(), query);
        }
        // When documents are already collected and isDenali holds, the recall budget shrinks by
        // the number already mapped, floored at 10, and is stored back in the context: with 50 and
        // 15 mapped it becomes 35; with 50 and 45 mapped it becomes 10.
        if (!context.getDocIds().isEmpty() && QueryIdentifierHelper.isDenali()) {
            context.setSmartRecallNumber(Math.max(10,
                            context.getSmartRecallNumber() - context.getDocMap().size()));
        }
        searchQueryList.add(new SearchQuery(disambuousFilterQuery, context.getSmartRecallNumber()));

        return searchQueryList;
    }

    /**
     * Make searchQueryList for Search By Bounding Box
     * 
     * @param request request instance containing searching inputs
     * @param context search context
     * @return search queries
     * @throws IOException
     */
    private List<SearchQuery> buildSearchByBoundingBoxQuery(PlaceSearchRequest request,
                    PlaceSearchContext context) throws IOException {

        SchemaPlaceQueryBuilder schemaPlaceQueryBuilder = getSchemaPlaceQueryBuilder();

        Query acronymQuery;
        if (request.getQuery().length() < PREFIX_LENGTH_THRESHOLD) {
            acronymQuery = schemaPlaceQueryBuilder
                            .getPlaceAcronymWordGramQuery(context.getExpendedQueries());
        } else {
            acronymQuery = schemaPlaceQueryBuilder
                            .getPlaceAcronymPrefixQuery(context.getExpendedQueries());
        }

        BoundingBoxSpatial boundingBoxSpatial = context.getBoundingBoxSpatial();
        List<SearchQuery> searchQueries = new ArrayList<>();

        // Inner and adjacent geohash cells each get their own query tagged with its match type; an
        // empty or null list adds nothing, so the result can be an empty list.
        if (!CollectionUtils.isEmpty(boundingBoxSpatial.getGeohashInnerList())) {
            FilteredQuery innerQuery = schemaPlaceQueryBuilder.getLocationFilteredQuery(acronymQuery,
                            boundingBoxSpatial.getGeohashInnerList(), null);
            searchQueries.add(new SearchQuery(innerQuery, MatchType.BOUNDINGBOX_INNER));
        }

        if (!CollectionUtils.isEmpty(boundingBoxSpatial.getGeohashAdjacentList())) {
            FilteredQuery adjacentQuery =
                            schemaPlaceQueryBuilder.getLocationFilteredQuery(acronymQuery,
                                            boundingBoxSpatial.getGeohashAdjacentList(), null);
            searchQueries.add(new SearchQuery(adjacentQuery, MatchType.BOUNDINGBOX_ADJACENT));
        }
        return searchQueries;
    }

    /**
     * This is used to control the SZM/CONSONANT only
     * 
     * @param requestWrapper request wrapper
     * @param contextWrapper context wrapper
     * @param responseWrapper response wrapper
     */
    @Override
    protected boolean isSkipped(RequestWrapper<PlaceSearchRequest> requestWrapper,
                    ContextWrapper<PlaceSearchContext> contextWrapper,
                    ResponseWrapper<PlaceSearchResponse> responseWrapper) {
        // Skips unless the region is CN with SZM or KR with CONSONANT among the query languages. A
        // short query (possible only in CN) is also skipped when the collected ids already cover
        // the requested page: with number 10 and startIndex 20, thirty or more ids skip it.
        // Otherwise the parent's rule decides.
        return !((Region.is(Region.CN) && contextWrapper.getContext().getQueryLangs().contains("SZM"))
                        || (Region.is(Region.KR)
                                        && contextWrapper.getContext().getQueryLangs().contains("CONSONANT")))
                        || (requestWrapper.getRequest().getQuery().length() < PREFIX_LENGTH_THRESHOLD
                                        && contextWrapper.getContext().getDocIds().size() >= requestWrapper.getRequest()
                                                        .getNumber() + requestWrapper.getRequest().getStartIndex())
                        || super.isSkipped(requestWrapper, contextWrapper, responseWrapper);
    }
}
