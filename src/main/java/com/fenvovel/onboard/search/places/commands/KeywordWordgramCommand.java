/*
 * Builds the Lucene queries for the keyword and wordgram place-search step and decides when to
 * skip it. buildQuery sends bounding-box searches to one query per geohash list and all other
 * searches to the radius path. The radius path asks getWhatQuery for the text-match query and
 * returns two SearchQuery entries: the text query with only the admin filter, then a query that is
 * geo-filtered or boost-ranked and carries a recall count. Subclasses can change the match type
 * through the second constructor and the text query by overriding getWhatQuery. isSkipped first
 * applies the parent's rules, then checks how many docs are already found, the query languages in
 * CN and earlier airport hits.
 */
package com.fenvovel.onboard.search.places.commands;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.datatypes.MatchType;
import com.fenvovel.onboard.commons.query.SearchQuery;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.utils.FeatureManager;
import com.fenvovel.onboard.search.places.BoundingBoxSpatial;
import com.fenvovel.onboard.search.places.PlaceSearchContext;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;
import com.fenvovel.onboard.search.places.config.PlaceConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.lucene.document.Document;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;

/**
 * This command is to search keyword and wordgram matches.
 *
 */
public class KeywordWordgramCommand extends PlaceSearchCommand {
    /**
     * Results from this command are tagged as WORDGRAM matches.
     */
    public KeywordWordgramCommand() {
        super(MatchType.WORDGRAM);
    }

    /**
     * Lets subclasses run the same query flow under their own match type, as the spell-check
     * variant does with WORDGRAM_SPELLCHECK.
     */
    public KeywordWordgramCommand(MatchType type) {
        super(type);
    }


    @Override
    protected List<SearchQuery> buildQuery(PlaceSearchRequest request,
                                           PlaceSearchContext context) throws IOException {

        // Bounding-box search takes precedence over the radius path, and considerSubType is always
        // false from here. The bounding-box builder never calls getWhatQuery, so overriding
        // getWhatQuery changes only the radius path.
        if (context.isBoundingBoxSearch()) {
            return buildSearchByBoundingBoxQuery(request, context, false);
        }
        return buildSearchByRadiusSmartGeoQuery(request, context, false);
    }

    protected  Query getWhatQuery(PlaceSearchRequest request,
            PlaceSearchContext context, boolean considerSubType)throws IOException{
        Query whatQuery = null;
        // A brand-tagged query outside strict-admin mode is matched exactly against the raw
        // request string, wrapped as a one-element list. Otherwise the expanded queries are
        // matched as wordgrams in the detected languages.
        if (context.getQueryIdentifier().matchBrandTag() && !FeatureManager.isStrictAdmin()) {
            whatQuery = getSchemaPlaceQueryBuilder().getPlaceWordGramExactQuery(Arrays.asList(request.getQuery()));
        } else {
            whatQuery = getSchemaPlaceQueryBuilder().getPlaceWordGramQuery(context.getExpendedQueries(),
                    context.getQueryLangs(), considerSubType);
        }
        return whatQuery;
    }

    protected List<SearchQuery> buildSearchByRadiusSmartGeoQuery(PlaceSearchRequest request,
                                                    PlaceSearchContext context,
                                                    boolean considerSubType) throws IOException{
        Query whatQuery = getWhatQuery(request, context, considerSubType);

        // With no text query the method returns null rather than an empty list. The spell-check
        // subclass returns null when it has no candidates, and that null ends up here.
        if(whatQuery==null)return null;

        // The admin filter is added only when the request carries admin areas, and the geo
        // argument is null, so this first query is bounded by admin and not by distance.
        Query whatQueryWithAdminFilter = whatQuery;
        //add filter by location
        if (!request.getAdmin().isEmpty()) {
            whatQueryWithAdminFilter = getSchemaPlaceQueryBuilder().getLocationFilteredQuery(whatQuery, request.getAdmin(),
                    null);
        }

        // Wrapped in an ArrayList because Arrays.asList gives a fixed-size list and a second query
        // is appended below.
        List<SearchQuery> queryList = new ArrayList<>(Arrays.asList(new SearchQuery(whatQueryWithAdminFilter, true)));

        Query geoQueryClause = null;

        // The geo restriction applies when the request is nearby-only or the region is not KR. In
        // KR without nearby-only the clause stays null and the boost-only branch runs. The loose
        // geo query is preferred whenever the context has one.
        if (request.isNearbyOnly() || !Region.is(Region.KR)) {
            if(context.getLooseGeoQuery()!=null){
                geoQueryClause = context.getLooseGeoQuery();
            }else{
                geoQueryClause = context.getSmartGeoQuery();
            }
        }

        Query query;
        if (geoQueryClause != null) {
            //Add geo queries if needed
            if(Region.is(Region.CN) && context.getQueryLangs().contains("CHI")){
                //return geo boost query only for wordgram
                BooleanQuery bQueryGeoBoost = new BooleanQuery();
                // For CN queries in Chinese, a doc must match the text and at least one of the
                // inner SHOULD clauses, either geo or the boosted place query. No admin filter is
                // applied in this branch. The true argument on the inner query disables coord
                // scoring.
                bQueryGeoBoost.add(whatQuery, BooleanClause.Occur.MUST);
                BooleanQuery bQuery = new BooleanQuery(true);
                bQuery.add(geoQueryClause,BooleanClause.Occur.SHOULD);

                Query boostQuery = getSchemaPlaceQueryBuilder().getPlaceBoostQuery();
                // A boost of 10 weights the place-boost clause tenfold in scoring.
                boostQuery.setBoost(10);
                bQuery.add(boostQuery, BooleanClause.Occur.SHOULD);
                bQueryGeoBoost.add(bQuery,BooleanClause.Occur.MUST);
                query = bQueryGeoBoost;
            }else {
                // All other cases with a geo clause get the text query filtered by both the admin
                // areas and the geo clause.
                query = getSchemaPlaceQueryBuilder().getLocationFilteredQuery(whatQuery, request.getAdmin(), geoQueryClause);
            }

        } else {
            // With no geo clause the text is required and the boost query is optional, so the
            // boost only reorders matches and never removes any. The filter then applies the admin
            // areas alone.
            BooleanQuery bQuery = new BooleanQuery();
            bQuery.add(whatQuery, BooleanClause.Occur.MUST);
            Query boostQuery = getSchemaPlaceQueryBuilder().getPlaceBoostQuery();
            boostQuery.setBoost(10);
            bQuery.add(boostQuery, BooleanClause.Occur.SHOULD);
            query = getSchemaPlaceQueryBuilder().getLocationFilteredQuery(bQuery, request.getAdmin(), geoQueryClause);
        }

        // Recall comes from the context but is fixed at 20 for queries that contain a street: a
        // context value of 50 becomes 20, and so does a value of 5.
        int smartRecall = context.getSmartRecallNumber();
        if (context.getQueryIdentifier().containsStreet()) {
            smartRecall = 20;
        }
        queryList.add(new SearchQuery(query, smartRecall));
        return queryList;
    }

    protected List<SearchQuery> buildSearchByBoundingBoxQuery(PlaceSearchRequest request,
                                                              PlaceSearchContext context,
                                                              boolean considerSubType) throws IOException{
        BoundingBoxSpatial boundingBoxSpatial = context.getBoundingBoxSpatial();
        List<SearchQuery> list = new ArrayList<>();
        // Builds one query per non-empty geohash list, inner first and then adjacent, each tagged
        // with its own match type. With both lists empty the result is an empty list, not null.
        if (!CollectionUtils.isEmpty(boundingBoxSpatial.getGeohashInnerList())) {
            Query queryInner = getSchemaPlaceQueryBuilder().getPlaceWordGramQuery(context.getExpendedQueries(),
                    context.getQueryLangs(), boundingBoxSpatial.getGeohashInnerList(), null);
            list.add(new SearchQuery(queryInner, MatchType.BOUNDINGBOX_INNER));
        }
        if (!CollectionUtils.isEmpty(boundingBoxSpatial.getGeohashAdjacentList())) {
            Query queryAdjacent = getSchemaPlaceQueryBuilder().getPlaceWordGramQuery(context.getExpendedQueries(),
                    context.getQueryLangs(), boundingBoxSpatial.getGeohashAdjacentList(), null);
            list.add(new SearchQuery(queryAdjacent, MatchType.BOUNDINGBOX_ADJACENT));
        }
        return list;
    }

    @Override
    protected boolean isSkipped(RequestWrapper<PlaceSearchRequest> requestWrapper,
                                ContextWrapper<PlaceSearchContext> contextWrapper,
                                ResponseWrapper<PlaceSearchResponse> responseWrapper) {
        if (super.isSkipped(requestWrapper, contextWrapper, responseWrapper)) {
            return true;
        }

        // When the config flag is on, the step is skipped once the collected doc ids already fill
        // the requested page. For example, number 10 and start index 20 skip the step at 30 or
        // more doc ids.
        if (PlaceConfig.enablePlaceKeywordWordgramSkipLimitCheck() && contextWrapper.getContext().getDocIds().size()>=
                requestWrapper.getRequest().getNumber()+requestWrapper.getRequest().getStartIndex()) {
            return true;
        }
        // In CN the command only runs when English is among the query languages.
        if (Region.is(Region.CN)) {
            if (!contextWrapper.getContext().getQueryLangs().contains("ENG")) {
                return true;
            }
        }

        // always skip if airport match hit before.
        for (Map.Entry<Document, MatchType> entry : contextWrapper.getContext().getDocMap().entrySet()) {
            // Any earlier document tagged AIRPORT skips the step, and the scan stops at the first
            // one.
            if (entry.getValue() == MatchType.AIRPORT) {
                return true;
            }
        }

        return false;
    }
}
