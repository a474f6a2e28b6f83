/*
 * Builds Lucene queries that look up one administrative area exactly, picking the level from a
 * standardized address by the most specific part that is present and that the request's search
 * type allows. buildQuery asks buildAdminQuery for that single-level query, then passes it to the
 * inherited buildMultiAdminQuery, and a non-null result from that call wins. Each level builder
 * follows one pattern: a scored query on the level's own name, sometimes joined with parent names,
 * is wrapped in a FilteredQuery whose non-scoring filter requires index type, country, state or
 * county as known. Whether a city, locality or county term is added depends on
 * AdminConfigurationHelper's per-country flag for that indexed field.
 */
package com.fenvovel.onboard.search.address.commands.querybuilder;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.NormalizeName;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.address.common.datatype.address.Admin;
import com.fenvovel.lucene.core.builder.query.CityQueryBuilder;
import com.fenvovel.lucene.core.builder.query.CountryQueryBuilder;
import com.fenvovel.lucene.core.builder.query.CountyQueryBuilder;
import com.fenvovel.lucene.core.builder.query.IndexTypeQueryBuilder;
import com.fenvovel.lucene.core.builder.query.LocalityQueryBuilder;
import com.fenvovel.lucene.core.builder.query.NeighbourhoodQueryBuilder;
import com.fenvovel.lucene.core.builder.query.PostalCodeQueryBuilder;
import com.fenvovel.lucene.core.builder.query.StateQueryBuilder;
import com.fenvovel.lucene.core.builder.query.SubLocalityQueryBuilder;
import com.fenvovel.lucene.core.builder.query.exception.QueryBuildFaildException;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.commons.datatypes.AddressDataSource;
import com.fenvovel.onboard.index.address.db.AdminConfigurationHelper;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.StdAddress;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.FilteredQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.QueryWrapperFilter;

/**
 * Every level query built through buildAdminQuery uses the inherited adminSchemaName as its index
 * type.
 */
public class AdminExactQueryBuilder extends QueryBuilder {
	@Override
	public Query buildQuery(GeoCodingRequest request, GeoCodingContext context){

		// This may be null when no level applies or when a level builder threw.
		Query adminQuery = buildAdminQuery(request,context, request.getStdAddress());

		Query specialQuery = buildMultiAdminQuery(request, context, adminQuery);
		
		// A non-null multi-admin query takes precedence; otherwise the single-level query is
		// returned, even when it is null.
		if (specialQuery != null) {
			return specialQuery;
		}
		
		return adminQuery;
	}

	/**
	 * Chooses exactly one level, testing postal code, neighbourhood, locality, city, county and
	 * state in that order; the first level that is set on the address and allowed by the search
	 * type wins. A null type allows every level, and KOR_OLD_ADDRESS allows every level except
	 * neighbourhood. Example: type CITY with postal code, locality and city all set fails the
	 * first three tests and builds the city query.
	 */
	@Override
	protected Query buildAdminQuery(GeoCodingRequest request,GeoCodingContext context,StdAddress address) {
		Query query = null;
		try {
			if(address.getPostalcode()!=null&&(request.getType()==null ||
					request.getType()==GeoCodingRequest.SearchType.ZIP ||
					request.getType()==GeoCodingRequest.SearchType.KOR_OLD_ADDRESS)){
				query = buildZipQuery(address,request,context,adminSchemaName);
			}
			else if(address.getNeighbourhood()!=null && (request.getType()==null ||
					request.getType()==GeoCodingRequest.SearchType.NEIGHBOURHOOD)){
				query = buildNeighbourhoodQuery(address,request,context,adminSchemaName);
			}else if(address.getLocality()!=null && (request.getType()==null ||
					request.getType()==GeoCodingRequest.SearchType.LOCALITY||request.getType()==GeoCodingRequest.SearchType.KOR_OLD_ADDRESS)){
				query = buildLocalityQuery(address,request,context,adminSchemaName);
			}else if(address.getCity()!=null && (request.getType()==null ||
					request.getType()==GeoCodingRequest.SearchType.CITY||request.getType()==GeoCodingRequest.SearchType.KOR_OLD_ADDRESS)){
				query = buildCityQuery(address,request,context,adminSchemaName);
			}else if(address.getCounty()!=null && (request.getType()==null ||
					request.getType()==GeoCodingRequest.SearchType.COUNTY ||request.getType()==GeoCodingRequest.SearchType.KOR_OLD_ADDRESS)){
				// The county builder takes only the language list, not the request or context.
				query = buildCountyQuery(address,context.getSearchedACLanguage(),adminSchemaName);
			}else if(address.getState()!=null && (request.getType()==null ||
					request.getType()==GeoCodingRequest.SearchType.STATE||request.getType()==GeoCodingRequest.SearchType.KOR_OLD_ADDRESS)){
				// The state builder needs no language list and always adds a country term.
				query = buildStateQuery(address,adminSchemaName);
			}
		} catch (QueryBuildFaildException e) {
			// A failure is only printed; query keeps its earlier null because the assignment never
			// completed, so the caller receives null.
			e.printStackTrace();
		}

		return query;
	}

	/**
	 * Scores the sub-locality name, plus the city when enabled, and filters on country (KR region
	 * only), state and enabled county. Returns null when the address has no sub-locality.
	 */
	private Query buildSubLocalityQuery(StdAddress address,GeoCodingRequest request,GeoCodingContext context,String indexType) throws QueryBuildFaildException {
		 Admin subLocality = address.getSubLocality();
		 Admin city = address.getCity();
		 NormalizeName state = address.getState();
		 ACCountry country = address.getCountry();
		 Admin county = address.getCounty();
		 List<ACLanguage> searchedACLanguage = context.getSearchedACLanguage();
		if(subLocality==null)
			return null;
		//build subLocalityQuery;
		BooleanQuery subLocalityTypeQuery = new BooleanQuery();
		subLocalityTypeQuery.add(SubLocalityQueryBuilder.buildTermQuery(address,searchedACLanguage,indexType), BooleanClause.Occur.MUST);
		// City goes into the scored part, not the filter, and only when the address has one and
		// the country enables the indexed-city field.
		if(null!=city&&AdminConfigurationHelper.getInstance().isEnable(country,AddressSchema.STR_INDEXED_CITY.getField()))
		    subLocalityTypeQuery.add(CityQueryBuilder.buildTermQuery(address,searchedACLanguage,indexType), BooleanClause.Occur.MUST);
        BooleanQuery queryStreet = new BooleanQuery();
        // In the KR region a missing country is written onto the caller's address as South Korea
        // before the country term is built, so the change outlives this call.
        if (Region.is(Region.KR)) {
            if (country == null) {
                address.setCountry(ACCountry.SOUTH_KOREA);
            }
            queryStreet.add(CountryQueryBuilder.buildTermQuery(address, indexType), BooleanClause.Occur.MUST);
        }
		// State is filtered only when its body has non-whitespace text; a null, empty or blank
		// body is not matched at all.
		if(null!=state&& StringUtils.isNotBlank(state.getBody()))
			queryStreet.add(StateQueryBuilder.buildExactQuery(address,indexType),BooleanClause.Occur.MUST);
		if(null!=county&&AdminConfigurationHelper.getInstance().isEnable(country,AddressSchema.STR_INDEXED_COUNTY.getField()))
			queryStreet.add(CountyQueryBuilder.buildTermQuery(address,searchedACLanguage,indexType), BooleanClause.Occur.MUST);
		
		// The filter restricts matches without adding score, so ranking comes only from the
		// sub-locality and city terms.
		return new FilteredQuery(subLocalityTypeQuery,new QueryWrapperFilter(queryStreet));
	}
	/**
	 * Scores the locality name, plus the city when enabled, and filters on the locality type,
	 * country, state and enabled county. Returns null without a locality.
	 */
	private Query buildLocalityQuery(StdAddress address,GeoCodingRequest request, GeoCodingContext context,String indexType) throws QueryBuildFaildException {
		 Admin locality = address.getLocality();
		 Admin city = address.getCity();
		 NormalizeName state = address.getState();
		 ACCountry country = address.getCountry();
		 Admin county = address.getCounty();
		 List<ACLanguage> searchedACLanguage = context.getSearchedACLanguage();
		if(locality==null)
			return null;
		//build localityQuery;
		BooleanQuery localityTypeQuery = new BooleanQuery();
		localityTypeQuery.add(LocalityQueryBuilder.buildTermQuery(address,searchedACLanguage,indexType), BooleanClause.Occur.MUST);
		if(null!=city&&AdminConfigurationHelper.getInstance().isEnable(country,AddressSchema.STR_INDEXED_CITY.getField()))
		    localityTypeQuery.add(CityQueryBuilder.buildTermQuery(address,searchedACLanguage,indexType), BooleanClause.Occur.MUST);
		BooleanQuery queryStreet = new BooleanQuery();
		// The locality type term is handed to addTypeQuery with the request instead of being added
		// here as a MUST clause.
		addTypeQuery(request, queryStreet, IndexTypeQueryBuilder.buildTermQuery(AddressSchema.STR_TYPE_LOCALITY, indexType));
		// Unlike the sub-locality builder, a missing country is left unset and simply not
		// filtered.
		if(country!=null)
			queryStreet.add(CountryQueryBuilder.buildTermQuery(address,indexType),BooleanClause.Occur.MUST);
		if(null!=state&& StringUtils.isNotBlank(state.getBody()))
			queryStreet.add(StateQueryBuilder.buildExactQuery(address,indexType),BooleanClause.Occur.MUST);
		if(null!=county&&AdminConfigurationHelper.getInstance().isEnable(country,AddressSchema.STR_INDEXED_COUNTY.getField()))
			queryStreet.add(CountyQueryBuilder.buildTermQuery(address,searchedACLanguage,indexType), BooleanClause.Occur.MUST);
		
		return new FilteredQuery(localityTypeQuery,new QueryWrapperFilter(queryStreet));
	}


	/**
	 * Accepts a document through any of up to three SHOULD alternatives: indexed as a city,
	 * indexed as a same-named locality, or indexed as a locality whose city and locality both
	 * carry the city name. The filter adds country, state and enabled county. Returns null without
	 * a city.
	 */
	private Query buildCityQuery(StdAddress address,GeoCodingRequest request, GeoCodingContext context,String indexType) throws QueryBuildFaildException {
		 Admin city = address.getCity();
		 NormalizeName state = address.getState();
		 ACCountry country = address.getCountry();
		 Admin county = address.getCounty();
		 List<ACLanguage> searchedACLanguage = context.getSearchedACLanguage();
		if(city==null)
			return null;
		//build cityQuery;
		BooleanQuery cityTypeQuery = new BooleanQuery();
		BooleanQuery cityCityTypeQuery = new BooleanQuery();
		// KOR_OLD_ADDRESS requests skip the type check, so any record whose city term matches can
		// qualify; other types need the city or salvage-city type.
		if(request.getType() != GeoCodingRequest.SearchType.KOR_OLD_ADDRESS) {
			BooleanQuery cityAndSalve = new BooleanQuery();
			cityAndSalve.add(IndexTypeQueryBuilder.buildTermQuery(AddressSchema.STR_TYPE_CITY, indexType), BooleanClause.Occur.SHOULD);
			cityAndSalve.add(IndexTypeQueryBuilder.buildTermQuery(AddressSchema.STR_TYPE_SALVAGE_CITY, indexType), BooleanClause.Occur.SHOULD);
			cityCityTypeQuery.add(cityAndSalve, BooleanClause.Occur.MUST);
		}
		cityCityTypeQuery.add(CityQueryBuilder.buildTermQuery(address,context.getSearchedACLanguage(),indexType), BooleanClause.Occur.MUST);
		// Each alternative is a SHOULD clause of cityTypeQuery, so a document matching any one
		// qualifies and matching more raises its score.
		cityTypeQuery.add(cityCityTypeQuery, BooleanClause.Occur.SHOULD);
		//locality 
		Admin locality = address.getLocality();
		// When locality and city share the same original name, records of the locality or
		// salvage-locality type for that name are also accepted.
		if(locality!=null&&city.getOriginalName().equals(locality.getOriginalName())){
			BooleanQuery cityLocalityQuery = new BooleanQuery();
			cityLocalityQuery.add(LocalityQueryBuilder.buildTermQuery(address,searchedACLanguage,indexType), BooleanClause.Occur.MUST);
			addTypeQuery(request,cityLocalityQuery,
					IndexTypeQueryBuilder.buildTermQuery(AddressSchema.STR_TYPE_LOCALITY, indexType),
					IndexTypeQueryBuilder.buildTermQuery(AddressSchema.STR_TYPE_SALVAGE_LOCALITY, indexType));
			cityTypeQuery.add(cityLocalityQuery,BooleanClause.Occur.SHOULD);
		}
		//city as city , city as locality
		BooleanQuery cityAsLocality = new BooleanQuery();
		// With no locality, a copy of the address gets the city as its locality, so the city name
		// can match a locality record; the caller's address is left unchanged.
		if(locality==null){
			StdAddress redifineAddress = new StdAddress(address);
			redifineAddress.setLocality(redifineAddress.getCity());
			cityAsLocality.add(CityQueryBuilder.buildTermQuery(redifineAddress,searchedACLanguage,indexType), BooleanClause.Occur.MUST);
			cityAsLocality.add(LocalityQueryBuilder.buildTermQuery(redifineAddress,searchedACLanguage,indexType), BooleanClause.Occur.MUST);
			// As with the first alternative, KOR_OLD_ADDRESS drops the type requirement here.
			if(request.getType() != GeoCodingRequest.SearchType.KOR_OLD_ADDRESS)
				cityAsLocality.add(IndexTypeQueryBuilder.buildTermQuery(AddressSchema.STR_TYPE_LOCALITY, indexType), BooleanClause.Occur.MUST);
			cityTypeQuery.add(cityAsLocality, BooleanClause.Occur.SHOULD);
		}
		// Country, state and county here only filter; none of them affects the score.
		BooleanQuery queryStreet = new BooleanQuery();
		if(country!=null)
			queryStreet.add(CountryQueryBuilder.buildTermQuery(address,indexType),BooleanClause.Occur.MUST);
		if(null!=state&& StringUtils.isNotBlank(state.getBody()))
			queryStreet.add(StateQueryBuilder.buildExactQuery(address,indexType),BooleanClause.Occur.MUST);
		if(null!=county&&AdminConfigurationHelper.getInstance().isEnable(country,AddressSchema.STR_INDEXED_COUNTY.getField()))
			queryStreet.add(CountyQueryBuilder.buildTermQuery(address,searchedACLanguage,indexType), BooleanClause.Occur.MUST);
		
		return new FilteredQuery(cityTypeQuery,new QueryWrapperFilter(queryStreet));
	}
	
	
	/**
	 * Scores the county name alone and filters on the county type, country and state. Returns null
	 * when the address has no county.
	 */
	public Query buildCountyQuery(StdAddress address,List<ACLanguage> searchedACLanguage,String indexType) throws QueryBuildFaildException {
		Admin county = address.getCounty();
		NormalizeName state = address.getState();
		ACCountry country = address.getCountry();
		if(county==null)
			return null;
		Query countyTypeQuery = CountyQueryBuilder.buildTermQuery(address,searchedACLanguage,indexType);
		BooleanQuery queryStreet = new BooleanQuery();
		// The county type is added directly as MUST, not through addTypeQuery, so only county-type
		// records pass.
		queryStreet.add(IndexTypeQueryBuilder.buildTermQuery(AddressSchema.STR_TYPE_COUNTY, indexType),BooleanClause.Occur.MUST);
		if(country!=null)
			queryStreet.add(CountryQueryBuilder.buildTermQuery(address,indexType),BooleanClause.Occur.MUST);
		if(null!=state&& StringUtils.isNotBlank(state.getBody()))
			queryStreet.add(StateQueryBuilder.buildExactQuery(address,indexType),BooleanClause.Occur.MUST);
		
		return new FilteredQuery(countyTypeQuery,new QueryWrapperFilter(queryStreet));
	}

	/**
	 * Matches the original postal-code term and filters on postal-code types, country and state.
	 * Any exception is printed and yields null, so unlike the other builders it declares no
	 * checked exception.
	 */
	private Query buildZipQuery(StdAddress address,GeoCodingRequest request, GeoCodingContext context,String indexType) {
		NormalizeName state = address.getState();
		ACCountry country = address.getCountry();
		if(address.getPostalcode()==null)
			return null;
		try {
			//build zipQuery;
			Query zipTypeQuery = PostalCodeQueryBuilder.buildTermOriginalQuery(address,indexType);
			BooleanQuery queryStreet = new BooleanQuery();
			BooleanQuery queryZipIndexType = new BooleanQuery();
			// The type terms use the inherited adminSchemaName rather than indexType; the only
			// caller here passes that same field, so both agree. The plain postal-code type is
			// always allowed.
			queryZipIndexType.add(IndexTypeQueryBuilder.buildTermQuery(AddressSchema.STR_TYPE_POSTALCODE, adminSchemaName), BooleanClause.Occur.SHOULD);
			// Rich postal-code types join as further SHOULD alternatives only when the request
			// lists the matching data source.
			if(request.getAddressDataSources().contains(AddressDataSource.HERE_RICH_ZIPCODE))
			    queryZipIndexType.add(IndexTypeQueryBuilder.buildTermQuery(AddressSchema.STR_TYPE_RICH_POSTALCODE, adminSchemaName), BooleanClause.Occur.SHOULD);
			if(request.getAddressDataSources().contains(AddressDataSource.HERE_RICH_ZIPCODE_LAT))
				queryZipIndexType.add(IndexTypeQueryBuilder.buildTermQuery(AddressSchema.STR_TYPE_RICH_POSTALCODE_LAT, adminSchemaName), BooleanClause.Occur.SHOULD);
			// The type alternatives form one MUST group, so at least one of them must match.
			queryStreet.add(queryZipIndexType, BooleanClause.Occur.MUST);
			if(country!=null)
				queryStreet.add(CountryQueryBuilder.buildTermQuery(address,indexType),BooleanClause.Occur.MUST);
			if(null!=state&& StringUtils.isNotBlank(state.getBody()))
				queryStreet.add(StateQueryBuilder.buildExactQuery(address,indexType),BooleanClause.Occur.MUST);
			
			return new FilteredQuery(zipTypeQuery,new QueryWrapperFilter(queryStreet));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
		
	}
	
	/**
	 * Returns null for a null address or a null state. Unlike the other builders, the country term
	 * is added with no check on whether the address has a country.
	 */
	public  Query buildStateQuery(StdAddress address,String indexType) throws QueryBuildFaildException {
		if(null==address||null==address.getState())
			return null;
		
		Query stateTypeQuery = StateQueryBuilder.buildExactQuery(address,indexType);
		
		BooleanQuery queryStreet = new BooleanQuery();
		//state type
		queryStreet.add(IndexTypeQueryBuilder.buildTermQuery(AddressSchema.STR_TYPE_STATE, indexType), BooleanClause.Occur.MUST);
		//country
		queryStreet.add(CountryQueryBuilder.buildTermQuery(address,indexType), BooleanClause.Occur.MUST);
		
		return new FilteredQuery(stateTypeQuery,new QueryWrapperFilter(queryStreet));
	}
	
	/**
	 * Scores the neighbourhood name, plus the locality when enabled, and filters on the
	 * neighbourhood type, enabled city and county, state and country. Returns null without a
	 * neighbourhood.
	 */
	public Query buildNeighbourhoodQuery(StdAddress address,GeoCodingRequest request, GeoCodingContext context,String indexType) throws QueryBuildFaildException {
		 Admin neighbourhood = address.getNeighbourhood();
		 Admin locality = address.getLocality();
		 Admin city = address.getCity();
		 NormalizeName state = address.getState();
		 Admin county = address.getCounty();
		 ACCountry country = address.getCountry();
		 List<ACLanguage> searchedACLanguage = context.getSearchedACLanguage();
		if(neighbourhood==null)
			return null;
		//build neighbourhoodQuery;
		BooleanQuery neighbourhoodrQuery = new BooleanQuery();
		neighbourhoodrQuery.add(NeighbourhoodQueryBuilder.buildTermQuery(address,searchedACLanguage,indexType), BooleanClause.Occur.MUST);
		
		BooleanQuery queryStreet = new BooleanQuery();
		addTypeQuery(request, queryStreet, IndexTypeQueryBuilder.buildTermQuery(AddressSchema.STR_TYPE_NEIGHBOURHOOD, indexType));
		// Locality goes into the scored query while city, county, state and country go into the
		// filter, so only neighbourhood and locality names affect ranking.
		if(null!=locality&&AdminConfigurationHelper.getInstance().isEnable(country,AddressSchema.STR_INDEXED_LOCALITY.getField()))
			neighbourhoodrQuery.add(LocalityQueryBuilder.buildTermQuery(address,searchedACLanguage,indexType),BooleanClause.Occur.MUST);
		if(null!=city&&AdminConfigurationHelper.getInstance().isEnable(country,AddressSchema.STR_INDEXED_CITY.getField()))
			queryStreet.add(CityQueryBuilder.buildTermQuery(address,searchedACLanguage,indexType), BooleanClause.Occur.MUST);

		if(null!=county&&AdminConfigurationHelper.getInstance().isEnable(country,AddressSchema.STR_INDEXED_COUNTY.getField()))
			queryStreet.add(CountyQueryBuilder.buildTermQuery(address,searchedACLanguage,indexType), BooleanClause.Occur.MUST);

		if(null!=state&& StringUtils.isNotBlank(state.getBody()))
			queryStreet.add(StateQueryBuilder.buildExactQuery(address,indexType),BooleanClause.Occur.MUST);
		if(null!=country)
			queryStreet.add(CountryQueryBuilder.buildTermQuery(address,indexType),BooleanClause.Occur.MUST);
		// Country is checked last, but clause order in a BooleanQuery of MUST clauses does not
		// change which documents pass.
		return new FilteredQuery(neighbourhoodrQuery,new QueryWrapperFilter(queryStreet));
	}
}
