/*
 * Builds a query for an exact street name, optionally with a cross street, confined to the state
 * given by the request's location context rather than by the address. Null is returned outside the
 * North America region, when there is no location context, or when that state is missing, blank or
 * not indexed for the context's country.
 */
package com.fenvovel.onboard.search.address.commands.querybuilder;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.NormalizeName;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.lucene.core.builder.query.StateQueryBuilder;
import com.fenvovel.lucene.core.builder.query.StreetQueryBuilder;
import com.fenvovel.lucene.core.builder.query.XStreetQueryBuilder;
import com.fenvovel.lucene.core.builder.query.exception.QueryBuildFaildException;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.index.address.db.AdminConfigurationHelper;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.StdAddress;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;

public class ExactStreetInStateQueryBuilder extends QueryBuilder {

	@Override
	public Query buildQuery(GeoCodingRequest request, GeoCodingContext context)
			throws QueryBuildFaildException {

		// only used for the North America region
		if (!Region.is(Region.NA)) {
			return null;
		}
		BooleanQuery query = new BooleanQuery();
		StdAddress address = request.getStdAddress();
		List<ACLanguage> filedsLanguage = context.getSearchedACLanguage();
		String streetSchemaName = AddressSchema.getStreetSchemaName();

		// The exact street match is mandatory and is looked up in the street schema rather than
		// the admin schema.
		query.add(StreetQueryBuilder.buildExactQuery(address, filedsLanguage,
				streetSchemaName), BooleanClause.Occur.MUST);

		if (null != address.getXstreet()) {
			BooleanQuery xStreetQuery = new BooleanQuery();
			xStreetQuery.add(XStreetQueryBuilder.buildLanguageQuery(address,
					filedsLanguage, streetSchemaName), BooleanClause.Occur.SHOULD);

			// When Chinese is among the searched languages, an exact szm term is offered as a
			// second way for the cross street to match.
			if (filedsLanguage.contains(ACLanguage.CHINESE)) {
				xStreetQuery.add(XStreetQueryBuilder.buildSzmExactTermQuery(
						address, streetSchemaName), BooleanClause.Occur.SHOULD);
			}

			query.add(xStreetQuery, BooleanClause.Occur.MUST);
		}

		// Without a location context there is no state to confine the street to, so the whole
		// query is dropped.
		if (null == request.getLocationContext()) {
			return null;
		}

		ACCountry acCountry = request.getLocationContext().getAcCountry();
		NormalizeName state = request.getLocationContext().getState();

		if (null != state
				&& StringUtils.isNotBlank(state.getBody())
				&& AdminConfigurationHelper.isEnable(acCountry,
						AddressSchema.STR_INDEXED_STATE.getField())) {

			// A throwaway StdAddress carrying only the context's state lets StateQueryBuilder,
			// which reads the state from an address, use the context state instead of the one on
			// the request's address.
			StdAddress addr = new StdAddress();
			addr.setState(state);

			query.add(
					StateQueryBuilder.buildExactQuery(addr, streetSchemaName),
					BooleanClause.Occur.MUST);
		} else {
			return null;
		}

		return query;
	}

}
