/*
 * Keyword prefix search for places. It is active only in the KR region, for the KEYWORD search
 * type, and for queries of at least two characters. The prefix query over the expanded queries is
 * location-filtered only for nearby-only requests or a non-empty admin area. That query is then
 * required in a Boolean query that also carries an optional place boost query.
 */
package com.fenvovel.onboard.search.places.commands;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.datatypes.MatchType;
import com.fenvovel.onboard.commons.query.SearchQuery;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.search.places.PlaceSearchContext;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;
import com.fenvovel.onboard.search.searchers.SchemaPlaceQueryBuilder;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;

/**
 * Implements prefix query type.
 */
public class KeywordPrefixCommand extends PlaceSearchCommand {
    /**
     * Queries shorter than this, meaning a single character or an empty string, are skipped.
     */
    private static final int PREFIX_LENGTH_THRESHOLD = 2;

    protected KeywordPrefixCommand() {
        super(MatchType.KEYWORD_PREFIX);
    }

    @Override
    protected List<SearchQuery> buildQuery(PlaceSearchRequest request, PlaceSearchContext context)
            throws IOException {
        SchemaPlaceQueryBuilder schemaPlaceQueryBuilder = getSchemaPlaceQueryBuilder();
        Query prefixQuery =
                schemaPlaceQueryBuilder.getPlaceKeywordPrefixQuery(context.getExpendedQueries());

        // Without nearby-only or an admin area, the prefix query is not restricted by location.
        if (meetAddLocationFilterCondition(request)) {
            // The loose geo query takes precedence over the smart geo query.
            if(context.getLooseGeoQuery() != null){
                prefixQuery = getSchemaPlaceQueryBuilder().getLocationFilteredQuery(prefixQuery, request.getAdmin(), context.getLooseGeoQuery());
            }
            else{
                prefixQuery = getSchemaPlaceQueryBuilder().getLocationFilteredQuery(prefixQuery, request.getAdmin(), context.getSmartGeoQuery());
            }
        }

        Query boostQuery = schemaPlaceQueryBuilder.getPlaceBoostQuery();
        // The boost of 10 is set on the query returned by the builder before it is added.
        boostQuery.setBoost(10.0f);

        BooleanQuery query = new BooleanQuery();
        query.add(prefixQuery, BooleanClause.Occur.MUST);
        // The SHOULD clause only adds to the score; whether a document matches depends solely on
        // the MUST prefix clause.
        query.add(boostQuery, BooleanClause.Occur.SHOULD);

        return Arrays.asList(new SearchQuery(query, context.getSmartRecallNumber()));
    }

    /**
     * Indicates whether the request should add location filter to the query or not.
     */
    private boolean meetAddLocationFilterCondition(PlaceSearchRequest request) {
        // A null admin counts as no admin, so in that case only nearby-only can turn on the
        // filter.
        if(request.isNearbyOnly()){
            return true;
        }
        if(request.getAdmin() != null && !request.getAdmin().isEmpty()){
            return true;
        }
        return false;
    }

    @Override
    protected boolean isSkipped(RequestWrapper<PlaceSearchRequest> requestWrapper,
                                ContextWrapper<PlaceSearchContext> contextWrapper,
                                ResponseWrapper<PlaceSearchResponse> responseWrapper) {
        // The checks run in order: region, query length, then search type. Any failing check skips
        // the command.
        if(!Region.is(Region.KR)){
            return true;
        }
        if(requestWrapper.getRequest().getQuery().length() < PREFIX_LENGTH_THRESHOLD){//to omit redundant search.
            return true;
        }
        return  contextWrapper.getContext().getPlaceSearchType() != PlaceSearchContext.PlaceSearchType.KEYWORD;
    }
}
