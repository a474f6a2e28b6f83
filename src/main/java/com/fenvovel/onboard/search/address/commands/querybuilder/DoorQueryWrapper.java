/*
 * Decorates another query builder: it runs the wrapped builder, builds a door-number query from
 * the request's standardized address, and stores that door query on the context instead of merging
 * it into the returned query. A null from any of these steps makes the whole result null.
 */
package com.fenvovel.onboard.search.address.commands.querybuilder;

import com.fenvovel.address.common.datatype.address.Door;
import com.fenvovel.lucene.core.builder.query.DoorNumberQueryBuilder;
import com.fenvovel.lucene.core.builder.query.exception.QueryBuildFaildException;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;

import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;

/**
 * A query wrapper will add door # to query.
 *
 */
public class DoorQueryWrapper extends QueryBuilder {

	private QueryBuilder queryBuilder;
	
	public DoorQueryWrapper(QueryBuilder queryBuilder) {
		this.queryBuilder = queryBuilder;
	}

	@Override
	public Query buildQuery(GeoCodingRequest request, GeoCodingContext context) throws QueryBuildFaildException {
		// The wrapped builder's result must be a BooleanQuery or the cast throws
		// ClassCastException; a null result passes the cast and is handled next.
		BooleanQuery clauseQuery = (BooleanQuery) this.queryBuilder.buildQuery(request, context);
		if (clauseQuery == null)
			return null;
		
		Door door = request.getStdAddress().getDoor();

		if (door == null)
			return null;

		Query doorQuery = DoorNumberQueryBuilder.buildDoorQuery(door);
		
		if(doorQuery == null)
			return null;
		
		// The door query is only recorded on the context's address search query, and the clause
		// query is returned unchanged.
		context.getAddressSearchQuery().setDoorQuery(doorQuery);

		return clauseQuery;
	}

}
