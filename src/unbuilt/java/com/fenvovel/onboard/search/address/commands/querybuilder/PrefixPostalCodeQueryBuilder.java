/*
 * Builds a prefix postal-code query over the admin schema for any request type. It is filtered to
 * postal-code index records and, when the address gives them, to its country and state. The result
 * is null when the address has no postal code or when a component builder throws
 * QueryBuildFaildException.
 */
package com.fenvovel.onboard.search.address.commands.querybuilder;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.NormalizeName;
import com.fenvovel.address.common.datatype.address.PostalCode;
import com.fenvovel.lucene.core.builder.query.CountryQueryBuilder;
import com.fenvovel.lucene.core.builder.query.IndexTypeQueryBuilder;
import com.fenvovel.lucene.core.builder.query.PostalCodeQueryBuilder;
import com.fenvovel.lucene.core.builder.query.StateQueryBuilder;
import com.fenvovel.lucene.core.builder.query.exception.QueryBuildFaildException;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.commons.datatypes.AddressDataSource;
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
 * search postal code field by using prefix query
 * 
 *
 */
public class PrefixPostalCodeQueryBuilder extends QueryBuilder
{

	@Override
	public Query buildQuery(GeoCodingRequest geoCodingRequest, GeoCodingContext context)
	{
		StdAddress stdAddress = geoCodingRequest.getStdAddress();

		NormalizeName state = stdAddress.getState();
		ACCountry acCountry = stdAddress.getCountry();

        PostalCode postalcode = stdAddress.getPostalcode();

        if(postalcode == null){
        	return null;
        }
        
		try
		{
			Query postalcodeQuery;
			
            // A non-empty prefix string selects the prefix query; otherwise a prefix over the
            // original body is used, the same choice PartExactQueryBuildBuilder makes.
            if(!StringUtils.isEmpty(postalcode.getPrefixString()))
            {
            	postalcodeQuery = PostalCodeQueryBuilder.buildPrefixQuery(stdAddress, adminSchemaName);
            }
            else
            {
            	postalcodeQuery = PostalCodeQueryBuilder.buildPrefixOriginalBodyQuery(stdAddress, adminSchemaName);
            }
            
			BooleanQuery filterQuery = new BooleanQuery();
			
			// Plain postal-code records are always accepted; rich postal-code records are added as
			// an alternative type only when the request's data sources include the rich zipcode
			// source.
			BooleanQuery postalcodeIndexeTypeQuery = new BooleanQuery();
			postalcodeIndexeTypeQuery.add(IndexTypeQueryBuilder.buildTermQuery(AddressSchema.STR_TYPE_POSTALCODE, adminSchemaName), BooleanClause.Occur.SHOULD);
			if(geoCodingRequest.getAddressDataSources().contains(AddressDataSource.HERE_RICH_ZIPCODE)){
				postalcodeIndexeTypeQuery.add(IndexTypeQueryBuilder.buildTermQuery(AddressSchema.STR_TYPE_RICH_POSTALCODE, adminSchemaName), BooleanClause.Occur.SHOULD);
			}
			// Required, so each hit must have one of the accepted postal-code index types.
			filterQuery.add(postalcodeIndexeTypeQuery, BooleanClause.Occur.MUST);
			
			if(acCountry != null)
			{
				filterQuery.add(CountryQueryBuilder.buildTermQuery(stdAddress, adminSchemaName), BooleanClause.Occur.MUST);
			}

			if((null != state && StringUtils.isNotBlank(state.getBody())))
			{
				filterQuery.add(StateQueryBuilder.buildExactQuery(stdAddress, adminSchemaName), BooleanClause.Occur.MUST);
			}

			// The filter only restricts matches; ranking comes from the postal-code query alone.
			return new FilteredQuery(postalcodeQuery, new QueryWrapperFilter(filterQuery));
		}
		catch (QueryBuildFaildException e)
		{
			e.printStackTrace();
			return null;
		}

	}

}
