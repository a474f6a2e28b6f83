/*
 * Decorates another query builder by requiring the indexed id to equal the request address id,
 * combined with the wrapped query as two MUST clauses. A null from the wrapped builder or an empty
 * id yields null.
 */
package com.fenvovel.onboard.search.address.commands.querybuilder;

import com.fenvovel.lucene.core.builder.query.exception.QueryBuildFaildException;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;

/**
 * A query wrapper will add the address id to query.
 * 
 */
public class IdQueryWrapper extends QueryBuilder {

	private QueryBuilder queryBuilder;

	public IdQueryWrapper(QueryBuilder queryBuilder) {
		this.queryBuilder = queryBuilder;
	}

	@Override
	public Query buildQuery(GeoCodingRequest request, GeoCodingContext context) throws QueryBuildFaildException {
		Query placeQuery = this.queryBuilder.buildQuery(request, context);

		if (placeQuery == null) {
			return null;
		}

		String id = request.getAddress().getId();

		// StringUtils.isEmpty treats both null and "" as empty, so a request without an id
		// produces no query at all rather than an unrestricted one.
		if (StringUtils.isEmpty(id)) {
			return null;
		}
		
		// A TermQuery matches the id only as an exact indexed term, with no analysis of the id
		// string.
		TermQuery idQuery = new TermQuery(new Term(AddressSchema.STR_INDEXED_ID.getField(), id));

		BooleanQuery query = new BooleanQuery();
		// Both clauses are MUST, so a hit has to match the id and the wrapped place query.
		query.add(idQuery, BooleanClause.Occur.MUST);
		query.add(placeQuery, BooleanClause.Occur.MUST);

		return query;
	}
}
