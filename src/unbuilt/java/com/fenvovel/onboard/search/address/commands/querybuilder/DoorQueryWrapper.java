/*
 * Decorates another QueryBuilder by adding a required door-number clause to its query, so only
 * results that also match the address's door are kept.
 */
package com.fenvovel.onboard.search.address.commands.querybuilder;

import com.fenvovel.address.common.datatype.address.Door;
import com.fenvovel.lucene.core.builder.query.DoorNumberQueryBuilder;
import com.fenvovel.lucene.core.builder.query.exception.QueryBuildFaildException;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.StdAddress;

import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;

public class DoorQueryWrapper extends QueryBuilder {
    /**
     * The wrapped builder, set in the constructor, whose query receives the door clause.
     */
    private QueryBuilder queryBuilder;

    public DoorQueryWrapper(QueryBuilder queryBuilder) {
        this.queryBuilder = queryBuilder;
    }

    /**
     * The wrapped builder must return a BooleanQuery or null; any other Query type makes the cast
     * throw ClassCastException. The result is the wrapped query modified in place. A missing door,
     * or a null door query, discards it and returns null.
     */
    @Override
    public Query buildQuery(GeoCodingRequest request, GeoCodingContext context) throws QueryBuildFaildException {
        // adds a mandatory door number clause to the wrapped builder's query
        BooleanQuery response = (BooleanQuery) queryBuilder.buildQuery(request, context);
        if (response == null) {
            return null;
        }
        StdAddress address = request.getStdAddress();
        Door door = address.getDoor();
        if (door == null) {
            return null;
        }
        Query doorQuery = DoorNumberQueryBuilder.buildDoorQuery(door);
        if (doorQuery == null) {
            return null;
        }
        response.add(doorQuery, BooleanClause.Occur.MUST);

        return response;
    }

}
