/*
 * For ZIP requests only, builds an exact postal-code query against the admin schema. It is
 * restricted by a filter to records in the address's country, state, city and locality whose index
 * type is city-level or locality-level. Other request types, addresses without a postal code, and
 * addresses with neither city nor locality give null. Any exception during building is printed and
 * also gives null.
 */
package com.fenvovel.onboard.search.address.commands.querybuilder;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.NormalizeName;
import com.fenvovel.address.common.datatype.address.Admin;
import com.fenvovel.lucene.core.builder.query.CityQueryBuilder;
import com.fenvovel.lucene.core.builder.query.CountryQueryBuilder;
import com.fenvovel.lucene.core.builder.query.IndexTypeQueryBuilder;
import com.fenvovel.lucene.core.builder.query.LocalityQueryBuilder;
import com.fenvovel.lucene.core.builder.query.PostalCodeQueryBuilder;
import com.fenvovel.lucene.core.builder.query.StateQueryBuilder;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.StdAddress;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.FilteredQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.QueryWrapperFilter;

/***
 * search postal code field in exact matching mode
 *
 */
public class PostalcodeExactQueryBuilder extends QueryBuilder
{

	@Override
	public Query buildQuery(GeoCodingRequest geoCodingRequest, GeoCodingContext context)
	{
		StdAddress stdAddress = geoCodingRequest.getStdAddress();
		// Only the ZIP type is handled, and the inherited admin schema name is passed in as the
		// schema.
		switch (geoCodingRequest.getType())
		{
			case ZIP:
				return buildZipQuery(stdAddress, geoCodingRequest, context, adminSchemaName);
			default:
				return null;
		}

	}

	private Query buildZipQuery(StdAddress stdAddress, GeoCodingRequest geoCodingRequest, GeoCodingContext context,
			String schemaName)
	{
		NormalizeName state = stdAddress.getState();
		Admin city = stdAddress.getCity();
		Admin locality = stdAddress.getLocality();
		ACCountry acCountry = stdAddress.getCountry();
		if(stdAddress.getPostalcode() == null)
			return null;
		// At least one of city or locality is needed, because the type filter below selects
		// city-level or locality-level records.
		if(null == city &&  null == locality){
			return null;
		}
		try
		{
			// Only this postal-code query contributes to scoring; the filter built below just
			// restricts which documents can match.
			Query geocodingQuery = PostalCodeQueryBuilder.buildTermOriginalQuery(stdAddress, schemaName);
			BooleanQuery filterQuery = new BooleanQuery();

			if(acCountry != null)
			{
				filterQuery.add(CountryQueryBuilder.buildTermQuery(stdAddress, schemaName), BooleanClause.Occur.MUST);
			}

			if((null != state && StringUtils.isNotBlank(state.getBody())))
			{
				filterQuery.add(StateQueryBuilder.buildExactQuery(stdAddress, schemaName), BooleanClause.Occur.MUST);
			}

			if((null != city ))
			{
				filterQuery.add(CityQueryBuilder.buildTermQuery(stdAddress, context.getSearchedACLanguage(), schemaName),
						BooleanClause.Occur.MUST);
			}

			if((null != locality))
			{
				filterQuery.add(LocalityQueryBuilder.buildTermQuery(stdAddress, context.getSearchedACLanguage(), schemaName),
						BooleanClause.Occur.MUST);
			}

			BooleanQuery indexTypeQuery = new BooleanQuery();
			// Example: with no locality, records typed city or salvage city pass; with a locality,
			// records typed locality or salvage locality pass.
			if(null == locality)
			{
				indexTypeQuery.add(IndexTypeQueryBuilder.buildTermQuery(AddressSchema.STR_TYPE_SALVAGE_CITY, adminSchemaName),
						BooleanClause.Occur.SHOULD);
				indexTypeQuery.add(IndexTypeQueryBuilder.buildTermQuery(AddressSchema.STR_TYPE_CITY, adminSchemaName),
						BooleanClause.Occur.SHOULD);
			}
			else
			{
				indexTypeQuery.add(IndexTypeQueryBuilder.buildTermQuery(AddressSchema.STR_TYPE_LOCALITY, adminSchemaName),
						BooleanClause.Occur.SHOULD);
				indexTypeQuery.add(
						IndexTypeQueryBuilder.buildTermQuery(AddressSchema.STR_TYPE_SALVAGE_LOCALITY, adminSchemaName),
						BooleanClause.Occur.SHOULD);
			}
			// The type group is required, so at least one of its two SHOULD types must match.
			filterQuery.add(indexTypeQuery, BooleanClause.Occur.MUST);

			return new FilteredQuery(geocodingQuery, new QueryWrapperFilter(filterQuery));
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}

	}

}
