/*
 * Base class for geocoding query builders. Each subclass turns a GeoCodingRequest and its context
 * into a Lucene Query through buildQuery. The shared helpers here add a type clause, combine a
 * street query with multi-admin alternatives, and remove repeated clauses.
 */
package com.fenvovel.onboard.search.address.commands.querybuilder;

import com.fenvovel.lucene.core.builder.query.exception.QueryBuildFaildException;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.StdAddress;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;

public abstract class QueryBuilder {

    protected static int STREET_GEOHASH_LEN = 4;
    protected AddressSchema geohashFieldName = AddressSchema.STR_INDEXED_STREET_GEOHASH;
    /**
     * Package-visible, so subclasses in this package, such as the postal code builder, can use the
     * admin-center schema name directly.
     */
    String adminSchemaName = AddressSchema.getAdminCenterSchemaName();

    public long getTimeOut() {
        return -1;
    }

    public abstract Query buildQuery(GeoCodingRequest request, GeoCodingContext context) throws QueryBuildFaildException;

    /**
     * Skipped for KOR_OLD_ADDRESS requests. Otherwise the given sub-queries become SHOULD clauses
     * of one group that is added as MUST, so at least one of them must match. The request type
     * must be non-null, since equals is called on it.
     */
    protected void addTypeQuery(GeoCodingRequest request, BooleanQuery firstQuery, Query... subQuery) {
        if (!request.getType().equals(GeoCodingRequest.SearchType.KOR_OLD_ADDRESS)) {
            BooleanQuery typeQuery = new BooleanQuery();
            for (Query query : subQuery)
                typeQuery.add(query, BooleanClause.Occur.SHOULD);
            firstQuery.add(typeQuery, BooleanClause.Occur.MUST);
        }
    }


    /**
     * Returns null when there is no street query or no multi-admins. Otherwise the street query
     * and each non-null admin query from buildAdminQuery are added as SHOULD alternatives.
     */
    protected Query buildMultiAdminQuery(GeoCodingRequest request, GeoCodingContext context, Query streetQuery) {
        if (streetQuery == null || CollectionUtils.isEmpty(request.getStdMultiAdmins()))
            return null;
        BooleanQuery query = new BooleanQuery();
        query.add(streetQuery, BooleanClause.Occur.SHOULD);
        for (StdAddress multiAdmin : request.getStdMultiAdmins()) {
            StdAddress originMultiAdmin = multiAdmin;
            Query adminQuery = buildAdminQuery(request, context, originMultiAdmin);
            if (adminQuery != null) {
                query.add(adminQuery, BooleanClause.Occur.SHOULD);
            }
        }
        return query;
    }

    /**
     * Returns null here, so without an override buildMultiAdminQuery yields a group holding only
     * the street query.
     */
    protected Query buildAdminQuery(GeoCodingRequest request, GeoCodingContext context, StdAddress multiAdmin) {
        return null;
    }

    /**
     * Copies clauses into a new query and keeps only the first of any equal clauses (same query
     * and occur), recursing into nested boolean queries. Nested clauses are replaced in place, so
     * the input query changes too. Only clauses are carried over; no other property of the input
     * query is copied.
     */
    protected Query deduplicateClauses(BooleanQuery query) {
        if (query == null) {
            return query;
        }
        BooleanQuery result = new BooleanQuery();
        Set<BooleanClause> nowClauses = new HashSet<>();
        for (BooleanClause clause : query.clauses()) {
            if (clause != null && !nowClauses.contains(clause)) {
                if (clause.getQuery() instanceof BooleanQuery) {
                    clause.setQuery(deduplicateClauses((BooleanQuery) clause.getQuery()));
                }
                nowClauses.add(clause);
                result.add(clause);
            }
        }
        return result;
    }
}
