/*
 * Builds a street search query that requires the street terms together with area constraints taken
 * from the standardized address. Locality, city, postal code, county and state are each considered
 * only when present and enabled for the country. An enabled component goes into a required group,
 * or into an optional group when it is configured as ignored for the country. The optional group
 * is then required as a whole, so at least one of its clauses must match. The result is null when
 * there is no street or no area constraint remains. The overridden street and cross-street hooks
 * return null; buildQuery calls StreetQueryBuilder directly.
 */
package com.fenvovel.onboard.search.address.commands.querybuilder;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.NormalizeName;
import com.fenvovel.address.common.datatype.address.Admin;
import com.fenvovel.address.common.datatype.address.PostalCode;
import com.fenvovel.address.common.datatype.address.Street;
import com.fenvovel.lucene.core.builder.query.CityQueryBuilder;
import com.fenvovel.lucene.core.builder.query.CountyQueryBuilder;
import com.fenvovel.lucene.core.builder.query.LocalityQueryBuilder;
import com.fenvovel.lucene.core.builder.query.PostalCodeQueryBuilder;
import com.fenvovel.lucene.core.builder.query.StateQueryBuilder;
import com.fenvovel.lucene.core.builder.query.StreetQueryBuilder;
import com.fenvovel.lucene.core.builder.query.XStreetQueryBuilder;
import com.fenvovel.lucene.core.builder.query.exception.QueryBuildFaildException;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.index.address.db.AdminConfigurationHelper;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.StdAddress;
import com.fenvovel.onboard.search.address.helper.GeocodingConfigHelper;
import com.fenvovel.onboard.search.address.helper.StreetRegionConfigHelper;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;

public class PartExactQueryBuildBuilder extends AbstractStreetQueryBuilder
{

	@Override
	public Query buildQuery(GeoCodingRequest geoCodingRequest, GeoCodingContext context) throws QueryBuildFaildException
	{
		StdAddress stdAddress = geoCodingRequest.getStdAddress();
    	// All component clauses target the street schema, unlike the postal-code builders, which
    	// use the admin schema.
    	String schemaName = AddressSchema.getStreetSchemaName();
    	
		ACCountry acCountry = stdAddress.getCountry();
		Admin locality = stdAddress.getLocality();
		Admin city = stdAddress.getCity();
		Street street = stdAddress.getStreet();
		Street xstreet = stdAddress.getXstreet();
		PostalCode postalcode = stdAddress.getPostalcode();
		Admin county = stdAddress.getCounty();
		NormalizeName state = stdAddress.getState();
		
		// Without a street, null is returned before any clause is built.
		if(street == null){
			return null;
		}

		// The context's searched languages are passed to every language-aware component builder
		// below.
		List<ACLanguage> searchedACLanguages = context.getSearchedACLanguage();
		
		Query streetQuery = StreetQueryBuilder.buildTermQuery(stdAddress, searchedACLanguages, schemaName);
		
		BooleanQuery mustQuery = new BooleanQuery();
		BooleanQuery shouldQuery = new BooleanQuery();
		
		// A present cross-street is always required, and on its own it is enough to make mustQuery
		// non-empty.
		if(null != xstreet)
		{
			mustQuery.add(XStreetQueryBuilder.buildLanguageQuery(stdAddress, searchedACLanguages, schemaName), BooleanClause.Occur.MUST);	
		}
		
		// Stays false when the raw request has no locality-or-city text, even if the parsed
		// locality and city are equal.
		boolean isEqualLocalityAndCity = false; 
		if(StringUtils.isNotBlank(geoCodingRequest.getAddress().getLocalityOrCity()) )
		{
			/* if city and locality are the same, neither of them is required;
			 * both are only added as optional clauses.
			 */
			if(locality != null && locality.equals(city)){
				isEqualLocalityAndCity = true;
			}
		}
		
        // Each component follows the same rule: it must be non-null and enabled for the country;
        // it then goes to the optional group if the country ignores it (or, for locality and city,
        // if they are equal), and otherwise to the required group.
        if( ( locality != null ) && AdminConfigurationHelper.isEnable(acCountry , AddressSchema.STR_INDEXED_LOCALITY.getField()) )
        {
        	if(GeocodingConfigHelper.isIgnore(acCountry,AddressSchema.STR_INDEXED_LOCALITY.getField())
        			|| isEqualLocalityAndCity)
        	{
        		shouldQuery.add(LocalityQueryBuilder.buildTermQuery(stdAddress, searchedACLanguages, schemaName), BooleanClause.Occur.SHOULD);
        	}
        	else
        	{
        		mustQuery.add(LocalityQueryBuilder.buildTermQuery(stdAddress, searchedACLanguages, schemaName), BooleanClause.Occur.MUST);
        	}	
        }
        
        // Example: locality and city are both the same parsed value and the request has
        // locality-or-city text, so both go in as SHOULD clauses and a match on either one
        // satisfies the group.
        if( ( city != null ) && AdminConfigurationHelper.isEnable(acCountry , AddressSchema.STR_INDEXED_CITY.getField()) )
        {	
        	if(GeocodingConfigHelper.isIgnore(acCountry, AddressSchema.STR_INDEXED_CITY.getField())
        			|| isEqualLocalityAndCity)
        	{
        		shouldQuery.add(CityQueryBuilder.buildTermQuery(stdAddress, searchedACLanguages, schemaName), BooleanClause.Occur.SHOULD);
        	}
        	else 
        	{
        		mustQuery.add(CityQueryBuilder.buildTermQuery(stdAddress, searchedACLanguages, schemaName), BooleanClause.Occur.MUST);
        	}
        }
           
        if( ( postalcode != null ) && AdminConfigurationHelper.isEnable(acCountry , AddressSchema.STR_INDEXED_POSTALCODE.getField()) )
        {	
        	// The postal code does not look at the locality/city equality flag; only the country's
        	// ignore setting decides where it goes.
        	if(GeocodingConfigHelper.isIgnore(acCountry, AddressSchema.STR_INDEXED_POSTALCODE.getField()))
        	{
        		// A non-empty prefix string selects the prefix query; otherwise a prefix query
        		// over the original body is used. The same choice is made on the required side.
        		if(StringUtils.isNotEmpty(postalcode.getPrefixString()))
            	{
            		shouldQuery.add(PostalCodeQueryBuilder.buildPrefixQuery(stdAddress, schemaName), BooleanClause.Occur.SHOULD);
            	}
            	else
            	{
            		shouldQuery.add(PostalCodeQueryBuilder.buildPrefixOriginalBodyQuery(stdAddress, schemaName), BooleanClause.Occur.SHOULD);
            	}
        	}
        	else 
        	{
            	if(StringUtils.isNotEmpty(postalcode.getPrefixString()))
            	{
            		mustQuery.add(PostalCodeQueryBuilder.buildPrefixQuery(stdAddress, schemaName), BooleanClause.Occur.MUST);
            	}
            	else
            	{
            		mustQuery.add(PostalCodeQueryBuilder.buildPrefixOriginalBodyQuery(stdAddress, schemaName), BooleanClause.Occur.MUST);
            	}
			}
        }
        
        if( ( null != county
        		&&  AdminConfigurationHelper.isEnable(acCountry , AddressSchema.STR_INDEXED_COUNTY.getField()) ) )
        {
        	if(GeocodingConfigHelper.isIgnore(acCountry, AddressSchema.STR_INDEXED_COUNTY.getField()))
        	{
        		shouldQuery.add(CountyQueryBuilder.buildTermQuery(stdAddress, searchedACLanguages, schemaName), BooleanClause.Occur.SHOULD);
        	}
			else
			{
				mustQuery.add(CountyQueryBuilder.buildTermQuery(stdAddress, searchedACLanguages, schemaName), BooleanClause.Occur.MUST);
			}
        	
        }
        
        // The state also needs a non-blank body and a country that StreetRegionConfigHelper treats
        // as having sub-regions, and it uses an exact query that takes no languages.
        if( ( null != state
        		&& StringUtils.isNotBlank(state.getBody())
        		&&  AdminConfigurationHelper.isEnable(acCountry , AddressSchema.STR_INDEXED_STATE.getField()) 
        			&&  StreetRegionConfigHelper.isCountrySubRegion(acCountry.getIso2Name())) )
        {
        	if(GeocodingConfigHelper.isIgnore(acCountry, AddressSchema.STR_INDEXED_STATE.getField()))
        	{
        		shouldQuery.add(StateQueryBuilder.buildExactQuery(stdAddress, schemaName), BooleanClause.Occur.SHOULD);
        	}
        	else
        	{
        		mustQuery.add(StateQueryBuilder.buildExactQuery(stdAddress, schemaName), BooleanClause.Occur.MUST);
        	}	
        }
        
        // Optional clauses are grouped, and the group is required, so at least one of them must
        // match. The group is dropped when it holds no clauses, or when it holds exactly one
        // clause and postal code is ignored for the country.
        if( !shouldQuery.clauses().isEmpty()
        		&& ( 1 != shouldQuery.clauses().size() || !GeocodingConfigHelper.isIgnore(acCountry, AddressSchema.STR_INDEXED_POSTALCODE.getField()) ) )
        {
    	    // Example: the country ignores both postal code and county, and county is the only
    	    // optional clause, so the group is dropped and county adds no constraint. With two
    	    // optional clauses the group is kept, and one of them must match.
    	    mustQuery.add(shouldQuery, BooleanClause.Occur.MUST);
        }

        // The optional group is never added without clauses. So this fires only when the
        // group was dropped and no component was required.
        if(mustQuery.clauses().isEmpty()){
			return null;
		}
		
		// Final shape: street terms AND (required components, including the optional group when it
		// is kept).
		BooleanQuery finalQuery = new BooleanQuery();
        finalQuery.add(streetQuery, BooleanClause.Occur.MUST);
        finalQuery.add(mustQuery, BooleanClause.Occur.MUST);

		return finalQuery;
	}

	/**
	 * Returns null; buildQuery builds the street clause through StreetQueryBuilder and does not
	 * call this hook.
	 */
	@Override
	protected Query buildStreetQuery(StdAddress stdAddress, String schemaName, List<ACLanguage> searchedACLanguages)
			throws QueryBuildFaildException {
		return null;
	}

	/**
	 * Returns null; buildQuery adds the cross-street through XStreetQueryBuilder and does not call
	 * this hook.
	 */
	@Override
	protected Query buildXstreetQuery(StdAddress stdAddress, String schemaName, List<ACLanguage> searchedACLanguages)
			throws QueryBuildFaildException {
		return null;
	}

	/**
	 * Chooses between the two postal-code prefix forms with the same test buildQuery uses; the
	 * address must carry a postal code, because it is dereferenced without a check.
	 */
	@Override
	protected Query buildPostalCodeQuery(StdAddress stdAddr, String schemaName) throws QueryBuildFaildException {
		
		PostalCode postalcode = stdAddr.getPostalcode();
		Query streetAdminzone = null;

        // StringUtils.isEmpty treats a null and an empty prefix string alike, so both fall through
        // to the original-body form.
        if(!StringUtils.isEmpty(postalcode.getPrefixString()))
        {
        	streetAdminzone = PostalCodeQueryBuilder.buildPrefixQuery(stdAddr, schemaName);
        }
        else
        {
        	streetAdminzone = PostalCodeQueryBuilder.buildPrefixOriginalBodyQuery(stdAddr, schemaName);
        }

        return streetAdminzone;
	}

	
}
