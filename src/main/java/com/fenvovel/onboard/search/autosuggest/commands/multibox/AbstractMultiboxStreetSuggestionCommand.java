/*
 * Builds the Lucene queries behind multibox street suggestions and retrieves geocoded addresses
 * for the hits. getQuery ANDs up to four clauses. It adds an admin query when admin text is
 * present, and a street query that is exact or prefix, or an exact word-gram query when the street
 * begins with a prefix street type for the country. It also adds a door-number query, and a
 * geohash proximity clause around the user when no admin is given or the admin is being typed.
 * Further helpers build single-field, per-language and admin-from-address queries, and fetch
 * addresses for one index area's document ids.
 */
package com.fenvovel.onboard.search.autosuggest.commands.multibox;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.datatype.address.Admin;
import com.fenvovel.address.common.datatype.address.PostalCode;
import com.fenvovel.lucene.core.builder.query.GeoHashQueryBuilder;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.commons.datatypes.GeoAdminArea;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexArea;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.search.address.commands.querybuilder.LuceneQueryBuilder;
import com.fenvovel.onboard.search.address.datatype.AddressType;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.address.datatype.StdAddress;
import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion;
import com.fenvovel.onboard.search.autosuggest.multibox.datatypes.MultiboxSuggestionContext;
import com.fenvovel.onboard.search.autosuggest.multibox.datatypes.MultiboxSuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.multibox.datatypes.MultiboxSuggestionResponse;
import com.fenvovel.onboard.search.searchers.AreaAddressSearcherFactory;
import com.fenvovel.onboard.search.searchers.AreaStreetSearcher;
import com.fenvovel.query.knowledge.address.street.StreetTypeIdentifier;
import com.fenvovel.search.knowledge.util.KnowledgeUtil;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TimeLimitingCollector;

/**
 * Base command for multibox street suggestions, building queries from the
 * admin, street and door parts of the input.
 */
public abstract class AbstractMultiboxStreetSuggestionCommand extends
        AbstractMultiboxSuggestionCommand {

	/**
	 * Default proximity radius for the geohash clause. getRadius lowers it to
	 * RADIUS_IN_METER_SHORT_INPUT when the street has at most SHORT_INPUT_LENGTH characters.
	 */
	public static final int RADIUS_IN_METER = 80;
	public static final int GEOHASH_LEN_5 = 5;
	public static final int RADIUS_IN_METER_SHORT_INPUT = 16;
	public static final int SHORT_INPUT_LENGTH = 1;
	public static final int MAX_SUGGESTION_CNT = 50;
	public static final int CNT_WORD_CANDIDATES = 10;

	/**
	 * Returns the search radius, smaller for short street input.
	 */
	public int getRadius(String street) {
		int radius = RADIUS_IN_METER;
		// A null street keeps the default: null gives 80, "M" gives 16 and "Ma" gives 80.
		if (street != null && street.length() <= SHORT_INPUT_LENGTH) {
			radius = RADIUS_IN_METER_SHORT_INPUT;
		}
		return radius;
	}

	public AbstractMultiboxStreetSuggestionCommand(
            Collection<MultiboxSuggestionRequest.MultiboxTypeEnum> supportedTrigger) {
		super(supportedTrigger);
	}

	/**
	 * Generate queries according to the types of multibox input.
	 */
	@Override
	protected Query getQuery(
	        RequestWrapper<MultiboxSuggestionRequest> requestWrapper,
	        ContextWrapper<MultiboxSuggestionContext> contextWrapper,
	        ResponseWrapper<MultiboxSuggestionResponse> responseWrapper)
	        throws Exception {

		// Clauses are added only for input parts that are present, and a missing request wrapper
		// or request returns this BooleanQuery empty.
		BooleanQuery mainQuery = new BooleanQuery();
		if (requestWrapper != null && requestWrapper.getRequest() != null) {
			MultiboxSuggestionRequest request = requestWrapper.getRequest();
			MultiboxSuggestionContext context = contextWrapper.getContext();
			boolean isValidateOnly = request.isValidateOnly();
			String admin = request.getAdmin();
			if (StringUtils.isNotEmpty(admin)) {
				boolean isAdminPrefix = (Tag.ADMIN == request.getFtag());
				boolean isQueryAllNumeric = StringUtils.isNumeric(admin);
				boolean isQueryAllAlpha = StringUtils.isAlpha(admin);
				// Mixed admin text is always searched as a prefix. "New York" has a space, so it
				// is neither all letters nor all digits. "10001" is searched as a prefix only when
				// the focus tag is ADMIN.
				if (!isQueryAllNumeric && !isQueryAllAlpha) {
					isAdminPrefix = true;
				}
				String adminStr = request.getAdmin();
				// When the admin text includes a country, the context's modified admin string is
				// searched instead of the raw input.
				if (contextWrapper.getContext().doesAdminContainCountry()) {
					adminStr = contextWrapper.getContext().getMultiboxModifiedAdminString();
				}
				GeoAdminArea geoAdmin = new GeoAdminArea(adminStr, requestWrapper.getRequest().getLocale());
				Query adminQuery = AreaAddressSearcherFactory
						.getStreetSearcher().getAdminAllFieldsSuggestionQuery(
								geoAdmin,
								getSupportedAdminFields(
										geoAdmin.getAdminOneline(),
										Suggestion.SuggestionType.ADDRESS),
								isAdminPrefix);
				mainQuery.add(adminQuery, Occur.MUST);
			}
			
			String street = request.getStreet();
			if (StringUtils.isNotEmpty(street)) {
				// Validation requests never use prefix matching, even while the street is being
				// typed.
				boolean isStreetPrefix = (Tag.STREET == request.getFtag() && !isValidateOnly);
				Query inputQuery;
				ACCountry adminCountry = request.getLocationContext().getAcCountry();
				// A country found inside the admin text replaces the request's location country
				// for the prefix-street-type check.
				if (contextWrapper.getContext().doesAdminContainCountry()) {
					adminCountry = KnowledgeUtil.getInstance().parseACCountry(contextWrapper.getContext().getAdminCountry());
				}
				boolean bStreetPrefix = StreetTypeIdentifier.isPrefixStreetType(adminCountry, street);
				// The word-gram field is always matched exactly, whatever isStreetPrefix says.
				if(bStreetPrefix) {
					inputQuery = buildStreetWordGramQuery(street, false);
				}
				else {
					inputQuery = buildStreetQuery(street, isStreetPrefix);
				}
				mainQuery.add(inputQuery, Occur.MUST);
			}
			
			String doorNum = request.getDoor();
			if (StringUtils.isNotEmpty(doorNum)) {
				Query inputQuery = buildDoorQuery(doorNum);
				mainQuery.add(inputQuery, Occur.MUST);
			}
			//required when there is no admin present
			if(StringUtils.isEmpty(admin) || Tag.ADMIN == request.getFtag()){
				GeoCode userLocation = new GeoCode(requestWrapper.getRequest().getUserLat(), requestWrapper.getRequest().getUserLon());
				mainQuery.add(GeoHashQueryBuilder.buildPrefixTermQuery(
                        AddressSchema.STR_INDEXED_STREET_GEOHASH,
                        userLocation , GEOHASH_LEN_5,
                        getRadius(street), AddressSchema.getStreetSchemaName()), Occur.MUST);
			}
		}
		return mainQuery;
	}

	/**
	 * Generate door query.
	 * 
	 * @param doorStr
	 *            the door string.
	 * @return the lucene BooleanQuery.
	 */
	protected Query buildDoorQuery(String doorStr) {
		// An empty or null range array yields an empty BooleanQuery rather than null, since
		// ArrayUtils.getLength returns 0 for null.
		String[] rangeStrings = AreaStreetSearcher.getDoorRange(doorStr);
		if (ArrayUtils.getLength(rangeStrings) == 0) {
			return new BooleanQuery();
		}
		BooleanQuery query = new BooleanQuery();
		// Each range term is a SHOULD clause, so a document matching any one door term satisfies
		// the query.
		for (String range : rangeStrings) {
            TermQuery tmpQuery = new TermQuery(new Term(AddressSchema.STR_INDEXED_DOORNUM.getField(), range));
            query.add(tmpQuery, Occur.SHOULD);
		}
		return query;
	}

	/**
	 * Generate street query.
	 *
	 * @param street
	 * @param isPrefix
	 * @return the lucene query.
	 */
	protected Query buildStreetQuery(String street, boolean isPrefix) {
		return buildQueryForOneField(street, isPrefix, AddressSchema.STR_INDEXED_STREET_EXACT.getField());

	}

	protected Query buildStreetWordGramQuery(String street, boolean isPrefix) {
		return buildQueryForOneField(street, isPrefix, AddressSchema.STR_INDEXED_STREET_GRAM_EXACT.getField());
	}

	/**
	 * isPrefix chooses between the prefix and exact builders. Both target the given field within
	 * the street schema.
	 */
	private Query buildQueryForOneField(String street, boolean isPrefix, String fieldName) {
		String schemaName = AddressSchema.getStreetSchemaName();
		Query query1;
		if (isPrefix) {
			query1 = LuceneQueryBuilder.prefixBuilder.build(
					fieldName,
					street,
					schemaName);
		} else {
			query1 = LuceneQueryBuilder.exactBuilder.build(
					fieldName,
					street,
					schemaName);
		}
		return query1;
	}

	/**
	 * Retrieval goes through the factory's street searcher and stops after timeOutMs, throwing
	 * TimeExceededException.
	 */
	protected List<Integer> runQuery(IndexSearcher indexSearcher, Query query,
	        int recallSize, long timeOutMs)
	        throws TimeLimitingCollector.TimeExceededException, IOException {
        AreaStreetSearcher areaStreetSearcher = AreaAddressSearcherFactory.getStreetSearcher();
		return areaStreetSearcher.retrieveDocsWithTimeLimit(indexSearcher, query,
		        recallSize, timeOutMs);

	}

	/**
	 * Always an exact match on the street exact field, whereas buildStreetQuery can also build a
	 * prefix query.
	 */
	protected Query buildExactStreetQuery(String street) {
		return LuceneQueryBuilder.exactBuilder.build(
                AddressSchema.STR_INDEXED_STREET_EXACT.getField(), street,
                AddressSchema.getStreetSchemaName());
	}

	protected Query buildStreetQueryByLanguage(String street, String lang) {
        // Resolves the street field name specific to the language, then builds an exact query on
        // that field.
        String STR_INDEXED_STREET_EXACT = AddressSchema.getFieldName(
                AddressSchema.STR_INDEX_STREET, lang);
        return LuceneQueryBuilder.exactBuilder.build(
                STR_INDEXED_STREET_EXACT, street,
                AddressSchema.getStreetSchemaName());
	}

	protected List<GeoCodedAddress> getGeocodedAddresses(IndexArea area,
	        MultiboxSuggestionRequest request,
	        MultiboxSuggestionContext context, List<Integer> docIds)
	        throws Exception {
		// Wraps the ids in a single-area map because retrieval takes document groups keyed by
		// index area. The door and street text are passed along with them.
		Map<IndexArea, List<Integer>> docGroup = new HashMap<IndexArea, List<Integer>>();
		docGroup.put(area, docIds);

		return AreaStreetSearcher.retrieveRichGeocodedAddress(
		        request.getLocale(), request, docGroup, request.getDoor(),
		        request.getStreet());

	}

	protected Query buildAdminQuery(MultiboxSuggestionRequest request,
	        MultiboxSuggestionContext context) {
		// Returns null when no admin is found in the onebox input, so callers must handle a null
		// query as well as an empty one.
		GeoCodedAddress admin = getAdminFromOnebox(request);
		return (null == admin) ? null : buildAdminQueryFromAddress(admin);
	}

	/**
	 * Build admin query with the input geo-coded address
	 *
	 * @param address
	 *            the address will be used for building query
	 * @return lucene query
	 */
	protected Query buildAdminQueryFromAddress(GeoCodedAddress address) {
		BooleanQuery adminQuery = new BooleanQuery();
		StdAddress stdAddress = address.getAddress();
		AddressType adminType = address.getAddressType();
		// A missing address or address type yields an empty query, not null.
		if (stdAddress == null || adminType == null) {
			return adminQuery;
		}
		Query query;
		String schemaName = AddressSchema.getStreetSchemaName();
        // Types are checked in the order city, county, locality, postal code, and the first match
        // decides. A match adds one MUST exact clause on that admin's original name. A matching
        // type whose component is absent, or no matching type at all, yields an empty query.
        if (isCity(adminType)) {
            Admin city = stdAddress.getCity();
            if (null != city) {
                String adminName = city.getOriginalName();
                query = LuceneQueryBuilder.exactBuilder.build(
                        AddressSchema.STR_INDEXED_CITY_EXACT.getField(), adminName, schemaName);
                adminQuery.add(query, Occur.MUST);
            }
            return adminQuery;
        } else if (isCounty(adminType)) {
            Admin county = stdAddress.getCounty();
            if (null != county) {
                String adminName = county.getOriginalName();
                query = LuceneQueryBuilder.exactBuilder.build(
                        AddressSchema.STR_INDEXED_COUNTY_EXACT.getField(), adminName, schemaName);
                adminQuery.add(query, Occur.MUST);
            }
            return adminQuery;
        } else if (isLocality(adminType)) {
            Admin locality = stdAddress.getLocality();
            if (null != locality) {
                String adminName = locality.getOriginalName();
                query = LuceneQueryBuilder.exactBuilder.build(
                        AddressSchema.STR_INDEXED_LOCALITY_EXACT.getField(), adminName, schemaName);
                adminQuery.add(query, Occur.MUST);
            }
            return adminQuery;
        } else if (isZip(adminType)) {
            PostalCode postalcode = stdAddress.getPostalcode();
            if (null != postalcode) {
                String adminName = postalcode.getOriginalName();
                query = LuceneQueryBuilder.exactBuilder.build(
                        AddressSchema.STR_INDEXED_POSTALCODE.getField(),
                                adminName, schemaName);
                adminQuery.add(query, Occur.MUST);
            }
            return adminQuery;
        }
        return adminQuery;
    }
}
