/*
 * Answers administrative lookups for countries, states, cities, localities and postal codes
 * against one Lucene index of admin documents, which initialize opens into the inherited
 * indexSearcher. Most public lookups build a BooleanQuery through the private builders, which AND
 * a name clause, a lowercased ISO2 country term and a restriction on the indexed type field. They
 * then run it and return either doc ids or stored fields read from the hits, such as the short
 * state name, the country or the packed lat/lon. Coordinate lookups turn a point into geohash
 * prefixes, or into the cells covering circles of fixed radius, and widen from finer to coarser
 * until something matches. getNearByCountries keeps its results per GeoCode in a bounded
 * concurrent map shared by all callers, and most IOExceptions are swallowed, so callers get empty
 * collections, null or false instead of exceptions.
 */
package com.fenvovel.onboard.search.searchers;

import com.googlecode.concurrentlinkedhashmap.ConcurrentLinkedHashMap;
import com.spatial4j.core.distance.DistanceUtils;
import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.Continent;
import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.address.common.helper.GisHelper;
import com.fenvovel.address.common.helper.LanguageConfigHelper;
import com.fenvovel.address.common.standardization.RegionStdCache;
import com.fenvovel.address.common.standardization.StdCacheManager;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.commons.analyzers.langs.ChineseEntityAnalyzer;
import com.fenvovel.onboard.commons.analyzers.region.UnifiedAnalyzerHelper;
import com.fenvovel.onboard.commons.datatypes.GeoAdminArea;
import com.fenvovel.onboard.commons.datatypes.State;
import com.fenvovel.onboard.commons.request.ServiceRequest;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.commons.utils.Doc2GeocodedAddressHelper;
import com.fenvovel.onboard.commons.utils.Doc2RichAddressHelper;
import com.fenvovel.onboard.commons.utils.GeohashHelper;
import com.fenvovel.onboard.commons.utils.LuceneDocHelper;
import com.fenvovel.onboard.commons.utils.LuceneQueryHelper;
import com.fenvovel.onboard.commons.utils.TokenUtility;
import com.fenvovel.onboard.commons.utils.UnPacker;
import com.fenvovel.onboard.commons.utils.UnifiedLuceneQueryHelper;
import com.fenvovel.onboard.index.address.helper.OfficialLanguageHelper;
import com.fenvovel.onboard.search.address.datatype.AddressType;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.rich.RichState;
import com.fenvovel.onboard.search.address.helper.StreetRegion;
import com.fenvovel.onboard.search.rgc.datatype.RGCSearchQuery;
import com.fenvovel.search.cose.common.utils.lucene.DocIdsCollector;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.queries.TermFilter;
import org.apache.lucene.queries.TermsFilter;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.FilteredQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.spatial.prefix.tree.Cell;
import org.apache.lucene.store.FSDirectory;

public class AddressAdminSearcher extends AbstractSearcher
{
	/**
	 * Geohash lengths tried from STATE_GEOHASH_MAX down to STATE_GEOHASH_MIN (5, 4, 3) by the
	 * coordinate-only state lookups. Each shorter geohash covers a larger cell, so every step
	 * widens the area searched until some admin document is found.
	 */
	private static int STATE_GEOHASH_MIN = 3;
	private static int STATE_GEOHASH_MAX = 5;

	/**
	 * Caps how many states or city centers the request-based getStatesByCity and getCityCenters
	 * return, and also decides whether their candidates get sorted at all.
	 */
	private static int ADMIN_LIMIT_NUM = 3;
	/**
	 * Hit limit for each radius tried in getNearbyCityDocIds.
	 */
	private static int QUERY_NEARBY_CITY_NUM = 250;
	/**
	 * Threshold used by the state comparator in getStatesByCity, compared directly against
	 * GisHelper.distance values; candidates below it are ranked by distance, the rest by
	 * population.
	 */
	private static int CITY_CENTER_RADIUS_IN_METER = 50000;
	/**
	 * Paired by index with NEARBY_STATE_GEOHASH: the first pass covers a 50 km circle with
	 * length-4 cells, the second a 100 km circle with coarser length-3 cells. The radii are
	 * kilometers because they go to dist2Degrees together with EARTH_MEAN_RADIUS_KM.
	 */
	private static double[] NEARBY_STATE_RADIUS = { 50.0, 100.0 };
	private static int[] NEARBY_STATE_GEOHASH = { 4, 3 };
	

	/**
	 * Type values that getTypesFilteredQuery ORs together, so the getStates overloads accept
	 * state, city, locality and postal code documents alike.
	 */
	private static String[] ADMIN_TYPE_FIELDS = new String[] { AddressSchema.STR_TYPE_STATE.getField(),
			AddressSchema.STR_TYPE_CITY.getField(), AddressSchema.STR_TYPE_LOCALITY.getField(),AddressSchema.STR_TYPE_POSTALCODE.getField() };

	/**
	 * Schema name passed to every query helper so that fields are analyzed the way the admin index
	 * expects; set once in the constructor.
	 */
	private String schemaName = null;
	/**
	 * Built once in the constructor and reused as a MUST clause by the country lookups. It holds a
	 * single SHOULD term on the country type; a BooleanQuery whose only clauses are SHOULD needs
	 * one of them to match, so it acts as a required type filter. Because it is a shared instance,
	 * callers add it to queries but never change it.
	 */
	private BooleanQuery RGC_COUNTRY_TYPE_QUERY = null;

	/**
	 * Caches the supported nearby countries per center point for getNearByCountries. Keys are
	 * GeoCode instances, so hits depend on GeoCode equality. The builder bounds the weighted
	 * capacity at 200; with the default weigher that is 200 entries, and older entries are evicted
	 * in least-recently-used order. Only non-empty results are stored.
	 */
	private ConcurrentMap<GeoCode,Collection<ACCountry>> nearByCountriesCache = new ConcurrentLinkedHashMap.Builder<GeoCode, Collection<ACCountry>>().maximumWeightedCapacity(200).build();


	/**
	 * Returns every hit of the RGC query, up to maxDoc, as one entry keyed by a new empty
	 * StreetRegion. The TreeSet keeps the doc ids in ascending order and drops duplicates. If the
	 * search throws an IOException, the entry is still returned, holding an empty set.
	 */
	public Map<StreetRegion, Set<Integer>> search(RGCSearchQuery query)
	{
		Set<Integer> docIds = new TreeSet<Integer>();
		try
		{
			TopDocs topDocs = this.indexSearcher.search(query.getLuceneQuery(), this.maxDoc);
			if (topDocs.totalHits > 0)
			{
				ScoreDoc[] scores = topDocs.scoreDocs;
				for (ScoreDoc scoreDoc : scores)
					docIds.add(scoreDoc.doc);
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		Map<StreetRegion, Set<Integer>> regions = new HashMap<StreetRegion, Set<Integer>>();
		regions.put(new StreetRegion(), docIds);
		return regions;
	}

	/**
	 * Loads the stored fields of one document by internal id; returns null instead of throwing
	 * when the read fails.
	 */
	public Document getDocument(int docId)
	{
		try
		{
			return indexSearcher.doc(docId);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The constructor only stores the index location and prepares the shared queries. No search
	 * works until initialize has opened the index.
	 */
	public AddressAdminSearcher(File indexFile)
	{
		super(indexFile);
		this.schemaName = AddressSchema.getAdminSchemaName();
		this.RGC_COUNTRY_TYPE_QUERY = new BooleanQuery();
		this.RGC_COUNTRY_TYPE_QUERY.add(
				new TermQuery(new Term(AddressSchema.STR_INDEXED_TYPE.getField(),
						AddressSchema.STR_TYPE_COUNTRY.getField())), Occur.SHOULD);
	}

	/**
	 * Runs an arbitrary query with maxDoc as the limit and unpacks the center of each hit that has
	 * a stored lat/lon; hits without it are skipped. An IOException ends the loop and returns the
	 * centers collected up to that point.
	 */
	public List<GeoCode> getCenters(Query query)
	{
		List<GeoCode> centers = new ArrayList<GeoCode>();
		try
		{
			TopDocs topDocs = this.indexSearcher.search(query, this.maxDoc);
			for (ScoreDoc sd : topDocs.scoreDocs)
			{
				Document doc = this.indexSearcher.getIndexReader().document(sd.doc);
				if (doc.getBinaryValue(AddressSchema.STR_STORED_LATLON.getField()) != null)
					centers.add(UnPacker.unpack_geocode(doc));
			}
		}
		catch (IOException e)
		{
			// TODO put log there
		}
		return centers;
	}

	/**
	 * Passes an empty state, which buildExactCityQuery skips as blank, so only city and country
	 * constrain the match; salvage cities are included.
	 */
	public List<GeoCode> getCityCenters(String city, ACCountry country)
	{
		return getCityCenters(city, "", country);
	}

	/**
	 * Returns the centers of the cities matching the given city, state and country.
	 * 
	 * @param city
	 * @param state
	 * @param country
	 * @param includeSalvage also match salvage cities
	 * @return
	 */
	public List<GeoCode> getCityCenters(String city, String state, ACCountry country,
			boolean includeSalvage)
	{
		List<GeoCode> centers = new ArrayList<GeoCode>();
		try
		{
			// An empty city returns before any query is built, so the query below always has a
			// city clause whenever the city helper produces one.
			if(StringUtils.isEmpty(city))
				return centers;
			
			Query query = buildExactCityQuery(city, state, country, includeSalvage);
			TopDocs topDocs = this.indexSearcher.search(query, this.maxDoc);
			for (ScoreDoc sd : topDocs.scoreDocs)
			{
				Document doc = this.indexSearcher.getIndexReader().document(sd.doc);
				if (doc.getBinaryValue(AddressSchema.STR_STORED_LATLON.getField()) != null)
					centers.add(UnPacker.unpack_geocode(doc));
			}
		}
		catch (IOException e)
		{
			// TODO put log there
		}
		return centers;
	}

	/**
	 * Defaults to including salvage cities.
	 */
	public List<GeoCode> getCityCenters(String city, String state, ACCountry country)
	{
		return getCityCenters(city, state, country, true);
	}

	/**
	 * Uses the same center-collecting loop as getCenters. buildZipQuery adds no type clause, so
	 * any document type carrying the postal code, state and country contributes its center.
	 */
	public List<GeoCode> getZipCenters(String zip, String state, ACCountry country)
	{
		List<GeoCode> centers = new ArrayList<GeoCode>();
		try
		{
			Query query = buildZipQuery(zip, state, country);
			TopDocs topDocs = this.indexSearcher.search(query, this.maxDoc);
			for (ScoreDoc sd : topDocs.scoreDocs)
			{
				Document doc = this.indexSearcher.getIndexReader().document(sd.doc);
				if (doc.getBinaryValue(AddressSchema.STR_STORED_LATLON.getField()) != null)
					centers.add(UnPacker.unpack_geocode(doc));
			}
		}
		catch (IOException e)
		{
			// TODO put log there
			e.printStackTrace();
		}
		return centers;
	}

	/**
	 * The empty state is blank, so buildZipQuery adds no state clause.
	 */
	public List<GeoCode> getZipCenters(String zip, ACCountry country)
	{
		return getZipCenters(zip, "", country);
	}

	/**
	 * Shorthand that always includes salvage cities in the type filter.
	 */
	private Query buildExactCityQuery(String city, String state, ACCountry country)
	{
		return buildExactCityQuery(city, state, country, true);

	}

	/**
	 * Each part that is present becomes a MUST clause: city and state through the exact helpers
	 * (after trimming), country as the lowercased ISO2 name. A helper that returns null just drops
	 * its clause. If all three parts are missing, the BooleanQuery has no clauses and matches
	 * nothing.
	 */
	private Query buildExactCityQuery(String city, String state, ACCountry country,
			boolean includeSalvage)
	{
		BooleanQuery query = new BooleanQuery();
		if (StringUtils.isNotBlank(city))
		{
			Query cityQuery = LuceneQueryHelper.buildExactCityQuery(StringUtils.trim(city),
					this.schemaName);
			if (cityQuery != null)
				query.add(cityQuery, Occur.MUST);
		}
		if (StringUtils.isNotBlank(state))
		{
			Query stateQuery = LuceneQueryHelper.buildExactStateQuery(StringUtils.trim(state),
					this.schemaName);
			if (stateQuery != null)
				query.add(stateQuery, Occur.MUST);
		}

		if (null != country)
		{
			TermQuery countyFilter = new TermQuery(new Term(
					AddressSchema.STR_INDEXED_COUNTRY.getField(), country.getIso2Name()
							.toLowerCase()));
			query.add(countyFilter, Occur.MUST);
		}
		// The type restriction is applied as a FilteredQuery, so it limits which documents match
		// without changing their scores. With includeSalvage, city and salvage-city documents both
		// pass the TermsFilter; without it, only city documents pass.
		return includeSalvage ? new FilteredQuery(query, new TermsFilter(new Term[] {
				new Term(AddressSchema.STR_INDEXED_TYPE.getField(),
						AddressSchema.STR_TYPE_CITY.getField()),
				new Term(AddressSchema.STR_INDEXED_TYPE.getField(),
						AddressSchema.STR_TYPE_SALVAGE_CITY.getField()) }))
				: new FilteredQuery(
						query,
						new TermFilter(new Term(AddressSchema.STR_INDEXED_TYPE.getField(),
								AddressSchema.STR_TYPE_CITY.getField())));
	}

	/**
	 * Same shape as buildExactCityQuery but with the prefix helpers for city and state. The result
	 * is limited to the city type through getTypeFilteredQuery, which adds a scoring MUST clause
	 * instead of a filter, and salvage cities are not accepted.
	 */
	private Query buildPrefixCityQuery(String city, String state, ACCountry country)
			throws IOException
	{
		BooleanQuery query = new BooleanQuery();
		if (StringUtils.isNotBlank(city))
		{
			Query prefixCityQuery = LuceneQueryHelper.buildPrefixCityQueryExact(
					StringUtils.trim(city), this.schemaName);
			if (prefixCityQuery != null)
				query.add(prefixCityQuery, Occur.MUST);
		}
		if (StringUtils.isNotBlank(state))
		{
			Query prefixStateQuery = LuceneQueryHelper.buildPrefixStateQueryExact(
					StringUtils.trim(state), this.schemaName);
			if (prefixStateQuery != null)
				query.add(prefixStateQuery, Occur.MUST);
		}

		if (null != country)
		{
			TermQuery countyFilter = new TermQuery(new Term(
					AddressSchema.STR_INDEXED_COUNTRY.getField(), country.getIso2Name()
							.toLowerCase()));
			query.add(countyFilter, Occur.MUST);
		}
		return getTypeFilteredQuery(query, AddressSchema.STR_TYPE_CITY.getField());
	}

	/**
	 * Delegates with no geohash constraint.
	 */
	public List<Integer> getCitiesByPrefix(String city, int limit, ACCountry country)
			throws IOException
	{
		return getCitiesByPrefix(city, null, limit, country);
	}
	
	
	/**
	 * Delegates with no geohash constraint, allowing several countries.
	 */
	public List<Integer> getCitiesByPrefix(String city, int limit, List<ACCountry> countries)
			throws IOException
	{
		return getCitiesByPrefix(city, null, limit, countries);
	}

	/**
	 * A null country becomes an empty list, and the four-argument overload then adds no country
	 * clause at all.
	 */
	public List<Integer> getCitiesByPrefix(String city, List<String> geocodeStr, int limit,
			ACCountry country) throws IOException
	{
		List<ACCountry> countries = new ArrayList<ACCountry>();
		if (null != country)
			countries.add(country);
		return getCitiesByPrefix(city, geocodeStr, limit, countries);

	}

	/**
	 * Returns the ids of the top limit hits among city and salvage-city documents. The city clause
	 * accepts a prefix match or an exact match; the exact one is boosted 2.0, so full-name matches
	 * outrank prefix-only matches in the limited result. The geohash prefixes and the countries
	 * are each ORed inside their own required clause, so a hit must lie under one of the given
	 * prefixes and belong to one of the countries.
	 */
	public List<Integer> getCitiesByPrefix(String city, List<String> geocodeStr, int limit,
			List<ACCountry> countries) throws IOException
	{
		BooleanQuery query = new BooleanQuery();
		if (StringUtils.isNotEmpty(city))
		{
			BooleanQuery cityQuery = new BooleanQuery();
			Query prefixCityQuery = LuceneQueryHelper.buildPrefixCityQueryExact(
					StringUtils.trim(city), this.schemaName);
			if (prefixCityQuery != null)
				cityQuery.add(prefixCityQuery, Occur.SHOULD);

			Query exctCityQuery = LuceneQueryHelper.buildExactCityQuery(StringUtils.trim(city),
					this.schemaName);
			if (exctCityQuery != null)
			{
				// With the boost, a city matching both the prefix and the exact clause scores well
				// above one that only shares a prefix, e.g. "spring" exactly rather than
				// "springfield".
				exctCityQuery.setBoost(2.0f);
				cityQuery.add(exctCityQuery, Occur.SHOULD);
			}
			query.add(cityQuery, Occur.MUST);
		}
		// Each string is a geohash prefix; a document qualifies when its admin geohash starts with
		// any of them, so shorter strings admit larger areas.
		if (geocodeStr != null && !geocodeStr.isEmpty())
		{
			BooleanQuery geohashQuery = new BooleanQuery();
			for (String s : geocodeStr)
			{
				Query q = new PrefixQuery(new Term(
						AddressSchema.STR_INDEXED_ADMIN_GEOHASH.getField(), s));
				geohashQuery.add(q, Occur.SHOULD);
			}
			query.add(geohashQuery, Occur.MUST);
		}
		if (CollectionUtils.isNotEmpty(countries))
			query.add(buildCountriesQuery(countries), Occur.MUST);
		Query filteredQuery = new FilteredQuery(query, new TermsFilter(new Term[] {
				new Term(AddressSchema.STR_INDEXED_TYPE.getField(),
						AddressSchema.STR_TYPE_CITY.getField()),
				new Term(AddressSchema.STR_INDEXED_TYPE.getField(),
						AddressSchema.STR_TYPE_SALVAGE_CITY.getField()) }));
		return LuceneDocHelper.getDocIds(indexSearcher.search(filteredQuery, limit));
	}

	/**
	 * Splits on whitespace and treats the last token as the state and the rest, joined with single
	 * spaces, as the city: "San Jose CA" gives city "San Jose" and state "CA". Input with fewer
	 * than two tokens, including null, returns an empty list without searching. Salvage cities are
	 * included.
	 */
	public List<Integer> getExactCityState(String cityWithState, int limit, ACCountry ac)
			throws IOException
	{
		List<Integer> docIds = new ArrayList<Integer>();
		String[] tokens = StringUtils.split(cityWithState);
		if (tokens != null && tokens.length > 1)
		{
			String city = StringUtils.join(tokens, ' ', 0, tokens.length - 1);
			String state = tokens[tokens.length - 1];
			Query query = buildExactCityQuery(city, state, ac);
			return LuceneDocHelper.getDocIds(indexSearcher.search(query, limit));
		}
		return docIds;
	}

	/**
	 * Same split, but the exact city/state query is built once per country and the results are
	 * ORed, so a hit in any listed country qualifies. An empty country list leaves the
	 * BooleanQuery without clauses, which matches nothing.
	 */
	public List<Integer> getExactCityState(String cityWithState, int limit, List<ACCountry> country)
			throws IOException
	{
		List<Integer> docIds = new ArrayList<Integer>();
		String[] tokens = StringUtils.split(cityWithState);
		if (tokens != null && tokens.length > 1)
		{
			String city = StringUtils.join(tokens, ' ', 0, tokens.length - 1);
			String state = tokens[tokens.length - 1];
			BooleanQuery booleanQuery = new BooleanQuery();
			for (ACCountry singleCountry : country)
			{
				Query query = buildExactCityQuery(city, state, singleCountry);
				booleanQuery.add(query, Occur.SHOULD);
			}

			return LuceneDocHelper.getDocIds(indexSearcher.search(booleanQuery, limit));
		}
		return docIds;
	}

	/**
	 * Splits the input the same way as getExactCityState but matches city and state by prefix, and
	 * restricts each per-country subquery to the city type. The optional geohash prefixes form a
	 * second required clause.
	 */
	public List<Integer> getPrefixCityState(String cityWithState, List<String> geocodeStr,
			int limit, List<ACCountry> country) throws IOException
	{
		List<Integer> docIds = new ArrayList<Integer>();
		String[] tokens = StringUtils.split(cityWithState);
		if (tokens != null && tokens.length > 1)
		{
			String city = StringUtils.join(tokens, ' ', 0, tokens.length - 1);
			String state = tokens[tokens.length - 1];

			BooleanQuery query = new BooleanQuery();
			// The per-country subqueries are SHOULD inside one required clause, so a match in any
			// listed country qualifies, as in getExactCityState.
			BooleanQuery countryQuery = new BooleanQuery();
			for (ACCountry ac : country)
			{
				Query subQuery = buildPrefixCityQuery(city, state, ac);
				countryQuery.add(subQuery, Occur.SHOULD);
			}
			// Without countries, no country clause is added; the query then has only the geohash
			// clause, or no clause at all when no geohash is given, in which case nothing matches.
			if (!country.isEmpty())
				query.add(countryQuery, Occur.MUST);

			if (geocodeStr != null && !geocodeStr.isEmpty())
			{
				BooleanQuery geohashQuery = new BooleanQuery();
				for (String s : geocodeStr)
				{
					Query q = new PrefixQuery(new Term(
							AddressSchema.STR_INDEXED_ADMIN_GEOHASH.getField(), s));
					geohashQuery.add(q, Occur.SHOULD);
				}
				query.add(geohashQuery, Occur.MUST);
			}

			return LuceneDocHelper.getDocIds(indexSearcher.search(query, limit));
		}
		return docIds;
	}

	/**
	 * Returns at most ADMIN_LIMIT_NUM short state names of the cities matching the request's city
	 * in the given country, preferring the state of the location context and nearby or top cities.
	 * 
	 * @param requestParam
	 * @param country
	 * @return
	 */
	public Collection<String> getStatesByCity(GeoCodingRequest requestParam, ACCountry country)
	{
		Set<String> states = new HashSet<String>();
		// Without a standardized city there is nothing to look up, so the result is an empty set.
		if (null == requestParam.getStdAddress().getCity())
			return states;

		// locationState is the short state name of the request's location context, found only when
		// that context is in the same country. The loop keeps the name from the last hit. Any
		// exception here, including a missing context, is swallowed and leaves locationState null,
		// which later matches no candidate state.
		String locationState = null;
		try
		{
			if (country.equals(requestParam.getLocationContext().getAcCountry()))
			{
				Query query = buildStateQuery(requestParam.getLocationContext().getState()
						.getOriginalName(), country);
				ScoreDoc[] scoreDocs = indexSearcher.search(query, this.maxDoc).scoreDocs;
				for (ScoreDoc sd : scoreDocs)
				{
					Document doc = indexSearcher.getIndexReader().document(sd.doc);
					locationState = Doc2GeocodedAddressHelper.getShortStateName(doc, null);
				}
			}
		}
		catch (Exception e)
		{
		}

		// One candidate per matching city document: its short state name, its adjusted distance
		// from the anchor point, and its stored priority read as a population figure.
		class StateWithDistancePopulation implements Comparable<StateWithDistancePopulation>
		{
			public double distance;
			public String state;
			public int population;

			public String toString()
			{
				return this.state + "\t" + this.distance + "\t" + this.population;
			}

			public StateWithDistancePopulation(double distance, int population, String state)
			{
				this.distance = distance;
				this.state = state;
				this.population = population;
			}

			@Override
			public int compareTo(StateWithDistancePopulation that)
			{
				// Ordering rule: entries closer than CITY_CENTER_RADIUS_IN_METER come first and
				// sort by distance among themselves. When neither is inside the radius, the larger
				// population comes first.
				boolean thisInside = this.distance < CITY_CENTER_RADIUS_IN_METER;
				boolean thatInside = that.distance < CITY_CENTER_RADIUS_IN_METER;
				if (thisInside && thatInside)
					return Double.compare(this.distance, that.distance);
				if (thisInside)
					return -1;
				if (thatInside)
					return 1;
				// Subtracting populations orders them from largest to smallest: 500 against 2000
				// returns 1500, so the 2000 entry sorts first.
				return that.population - this.population;
			}
		}
		List<StateWithDistancePopulation> stateDistances = new ArrayList<StateWithDistancePopulation>();
		// Looks up every city and salvage-city document whose name matches the standardized city
		// body in the given country.
		Query query = buildCityQuery(requestParam.getStdAddress().getCity().getBody(), country);
		try
		{
			ScoreDoc[] scoreDocs = indexSearcher.search(query, this.maxDoc).scoreDocs;
			for (ScoreDoc sd : scoreDocs)
			{
				Document doc = indexSearcher.getIndexReader().document(sd.doc);
				String state = Doc2GeocodedAddressHelper.getShortStateName(doc, null);
				GeoCode cityCenter = UnPacker.unpack_geocode(doc);
				// A top city, or a city in the location context's state, gets distance 0. This
				// puts it inside the radius group and ahead of every other candidate when sorting.
				double distance = GisHelper.distance(cityCenter, requestParam.getAnchorpoint());
				String top = doc.get(AddressSchema.STR_STORED_TOP.getField());
				if (StringUtils.isNotBlank(top) && top.equalsIgnoreCase("Y"))
					distance = 0;
				if (state.equalsIgnoreCase(locationState))
					distance = 0.0;
				// NumberUtils.toInt turns a missing or unparsable priority into 0, so such cities
				// rank last among candidates outside the radius.
				String populationStr = doc.get(AddressSchema.STR_STORED_PRIORITY.getField());
				int population = NumberUtils.toInt(populationStr);
				stateDistances.add(new StateWithDistancePopulation(distance, population, state));
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		// Sorting only matters when there are more candidates than the limit; with three or fewer
		// every distinct state is taken, and the HashSet result has no order anyway. For example,
		// with A at 0, A at 1000, B at 20000, C at 90000 with population 10 and D at 120000 with
		// population 500, the sorted order is A, A, B, D, C and the result is {A, B, D}.
		if (stateDistances.size() > ADMIN_LIMIT_NUM)
			Collections.sort(stateDistances);
		// Walks the sorted candidates and keeps distinct, non-blank state names until
		// ADMIN_LIMIT_NUM are collected.
		for (int i = 0; i < stateDistances.size() && states.size() < ADMIN_LIMIT_NUM; ++i)
		{
			if (StringUtils.isNotBlank(stateDistances.get(i).state)
					&& !states.contains(stateDistances.get(i).state))
			{
				states.add(stateDistances.get(i).state);
			}
		}
		return states;
	}

	/**
	 * Limit to return at most 3 city centers, which is ordered by distance.
	 * 
	 * @param requestParam
	 * @param country
	 * @return
	 */
	public List<GeoCode> getCityCenters(GeoCodingRequest requestParam, ACCountry country)
	{

		List<GeoCode> centers = new ArrayList<GeoCode>();
		// Reads the raw address, not the standardized one used by getStatesByCity, and returns an
		// empty list when it has no city.
		if (null == requestParam.getAddress().getCity())
			return centers;

		// Holds one city center with its adjusted distance; compareTo returns -1 only when this
		// entry is strictly closer and 1 otherwise, which orders ascending by distance.
		class LocationWithDistance implements Comparable<LocationWithDistance>
		{
			public LocationWithDistance(double distance, GeoCode location)
			{
				this.distance = distance;
				this.location = location;
			}

			public double distance;
			public GeoCode location;

			@Override
			public int compareTo(LocationWithDistance that)
			{
				if (this.distance < that.distance)
					return -1;

				return 1;
			}
		}

		List<LocationWithDistance> stateDistances = new ArrayList<LocationWithDistance>();
		// Uses the exact city and state of the address, with salvage cities included, restricted
		// to the given country.
		Query query = buildExactCityQuery(requestParam.getAddress().getCity(), requestParam
				.getAddress().getState(), country);
		try
		{
			ScoreDoc[] scoreDocs = indexSearcher.search(query, this.maxDoc).scoreDocs;
			for (ScoreDoc sd : scoreDocs)
			{
				Document doc = indexSearcher.getIndexReader().document(sd.doc);
				GeoCode cityCenter = UnPacker.unpack_geocode(doc);
				double distance = GisHelper.distance(cityCenter, requestParam.getAnchorpoint());
				// A city stored as top gets distance 0, so it sorts ahead of all non-top centers.
				String top = doc.get(AddressSchema.STR_STORED_TOP.getField());
				if (StringUtils.isNotBlank(top) && top.equalsIgnoreCase("Y"))
					distance = 0;
				stateDistances.add(new LocationWithDistance(distance, cityCenter));
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		// With three or fewer hits no sort happens and the centers keep the search's hit order.
		// With more, only the three nearest (top cities counted as distance 0) are returned.
		if (stateDistances.size() > ADMIN_LIMIT_NUM)
			Collections.sort(stateDistances);
		for (int i = 0; i < stateDistances.size() && centers.size() < ADMIN_LIMIT_NUM; ++i)
		{
			centers.add(stateDistances.get(i).location);
		}
		return centers;
	}

	/**
	 * Returns the short state names of the cities matching the given city in the given country.
	 * 
	 * @param city
	 * @param country
	 * @return
	 */
	public Collection<String> getStatesByCity(String city, ACCountry country)
	{
		Query query = buildCityQuery(city, country);
		Set<String> states = new HashSet<String>();
		try
		{
			// Collects the distinct, non-blank short state names of every city or salvage-city
			// hit, up to maxDoc, in any order. An IOException returns what was gathered so far.
			ScoreDoc[] scoreDocs = indexSearcher.search(query, this.maxDoc).scoreDocs;
			for (ScoreDoc sd : scoreDocs)
			{
				Document doc = indexSearcher.getIndexReader().document(sd.doc);
				String state = Doc2GeocodedAddressHelper.getShortStateName(doc, null);
				if (StringUtils.isNotBlank(state) && !states.contains(state))
					states.add(state);
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return states;
	}

	/**
	 * Returns the short state names of the localities matching the given locality in the given
	 * country.
	 * 
	 * @param locality
	 * @param country
	 * @return
	 */
	public Collection<String> getStatesByLocality(String locality, ACCountry country)
	{
		Query query = buildLocalityQuery(locality, country);
		Set<String> states = new HashSet<String>();
		try
		{
			// Same collection as getStatesByCity, but over locality and salvage-locality documents
			// found through the multi-language locality field.
			ScoreDoc[] scoreDocs = indexSearcher.search(query, this.maxDoc).scoreDocs;
			for (ScoreDoc sd : scoreDocs)
			{
				Document doc = indexSearcher.getIndexReader().document(sd.doc);
				String state = Doc2GeocodedAddressHelper.getShortStateName(doc, null);
				if (StringUtils.isNotBlank(state) && !states.contains(state))
					states.add(state);
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return states;
	}

	/**
	 * Returns the short state names of the documents matching both the given locality and city
	 * in the given country.
	 * 
	 * @param locality
	 * @param city
	 * @param country
	 * @return
	 */
	public Collection<String> getStatesByLocalityAndCity(String locality, String city,
			ACCountry country)
	{
		// Both subqueries carry their own type filter and country clause, and both are required. A
		// hit must therefore match the locality name, the city name and both type filters.
		Query localityQuery = buildLocalityQuery(locality, country);
		Query cityQuery = buildCityQuery(city, country);
		BooleanQuery finalQuery = new BooleanQuery();
		finalQuery.add(localityQuery,Occur.MUST);
		finalQuery.add(cityQuery,Occur.MUST);
		Set<String> states = new HashSet<String>();
		try
		{
			ScoreDoc[] scoreDocs = indexSearcher.search(finalQuery, this.maxDoc).scoreDocs;
			for (ScoreDoc sd : scoreDocs)
			{
				Document doc = indexSearcher.getIndexReader().document(sd.doc);
				String state = Doc2GeocodedAddressHelper.getShortStateName(doc, null);
				if (StringUtils.isNotBlank(state) && !states.contains(state))
					states.add(state);
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return states;
	}
	
	/**
	 * Returns the short state name of the best-scoring hit only. Null means no hit or an
	 * IOException. The zip query has no type clause, so the first hit may be any kind of admin
	 * document with that postal code.
	 */
	public String getStateByPostalCode(String postalCode, ACCountry country)
	{
		try
		{
			Query query = buildZipQuery(postalCode, null, country);
			if(null == query)
				return null;
			ScoreDoc[] scoreDocs = indexSearcher.search(query, this.maxDoc).scoreDocs;
			for (ScoreDoc sd : scoreDocs)
			{
				Document doc = indexSearcher.getIndexReader().document(sd.doc);
				return Doc2GeocodedAddressHelper.getShortStateName(doc, null);
			}
		}
		catch (IOException e)
		{
		}
		return null;
	}

	/**
	 * Returns the short state name of the best-scoring document matching the state string, or
	 * null. Outside the NA region buildStateQuery adds no type clause, so that document need not
	 * be a state document.
	 */
	public String getStateByStateString(String state,ACCountry country)
	{
		try
		{
			Query query = buildStateQuery(state, country);
			if(null == query)
				return null;
			ScoreDoc[] scoreDocs = indexSearcher.search(query, this.maxDoc).scoreDocs;
			for (ScoreDoc sd : scoreDocs)
			{
				Document doc = indexSearcher.getIndexReader().document(sd.doc);
				return Doc2GeocodedAddressHelper.getShortStateName(doc, null);
			}
		}
		catch (IOException e)
		{
		}
		return null;
	}

	
	/**
	 * if you already get the geocode of a search and want to know which state that search
	 * is located in, please use this method
	 * @return
	 */
	public List<String> getStateStrings(GeoCode coord )
	{
		// Tries geohash lengths 5, 4 and 3 and returns the names from the first length that yields
		// any state. A point whose length-5 cell holds no admin document falls back to the wider
		// length-4 cell, and so on; null when even length 3 finds nothing.
		if (this.indexSearcher == null)
			return null;
		for (int len = STATE_GEOHASH_MAX; len >= STATE_GEOHASH_MIN; --len)
		{
			List<String> stateList = getStateStrings(coord, len);
			if (stateList != null && stateList.size() > 0)
				return stateList;
		}
		return null;
	}

	/**
	 * Maps the states found for one geohash length to their names; null when there are none.
	 */
	public List<String> getStateStrings(GeoCode coord, int geohashLength)
	{
		if (this.indexSearcher == null)
			return null;
		Collection<State> states = getStates(coord, geohashLength);
		if (null == states || states.isEmpty())
			return null;
		List<String> stateList = new ArrayList<String>();
		for (State state : states)
			stateList.add(state.getName());
		return stateList;
	}

	/**
	 * if you already get the geocode of a search and want to know which state that search
	 * is located in, please use this method
	 * @param coord
	 * @return
	 */
	public List<State> getStates( GeoCode coord )
	{
		// Same widening over lengths 5 to 3 as getStateStrings, returning the State objects
		// instead of their names.
		if (this.indexSearcher == null)
			return null;
		for (int len = STATE_GEOHASH_MAX; len >= STATE_GEOHASH_MIN; --len)
		{
			List<State> stateList = getStates(coord, len);
			if (stateList != null && stateList.size() > 0)
				return stateList;
		}
		return null;
	}

	public List<State> getStates(GeoAdminArea adminArea) throws ParseException, IOException
	{
		// Matches the admin area text against the admin fields and keeps only state, city,
		// locality and postal code documents, as listed in ADMIN_TYPE_FIELDS.
		Query baseQuery = getAdminAllFieldQuery(adminArea);
		Query query = getTypesFilteredQuery(baseQuery, ADMIN_TYPE_FIELDS );
		try
		{
			TopDocs docs = this.indexSearcher.search(query, this.maxDoc);
			
			if(docs==null || docs.totalHits<=0)
				return null;
			// States are deduplicated through a HashSet before being copied into a list, so the
			// list order is not defined. Unlike getStates(GeoCode, int), states with a blank short
			// name are kept. Null means no hits or an IOException; a ParseException from building
			// the query propagates.
			Set<State> states = new HashSet<State>();
			for(ScoreDoc doc: docs.scoreDocs) {
				Document d = this.indexSearcher.getIndexReader().document(doc.doc);
				String na = d.get(AddressSchema.STR_INDEXED_COUNTRY.getField());			
				State state = new State(na,Doc2GeocodedAddressHelper.getShortStateName(d,null),Doc2RichAddressHelper.getState(d, null));
				states.add(state);
			}
			List<State> tmpStates = new ArrayList<State>();
			tmpStates.addAll(states);
			
			return tmpStates;
		}
		catch (IOException e1)
		{
			e1.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Builds the text query for getStates(GeoAdminArea). A null area yields an empty BooleanQuery,
	 * which matches nothing.
	 */
	private Query getAdminAllFieldQuery(GeoAdminArea adminArea) throws ParseException, IOException {
		
		BooleanQuery allAdminFieldQuery = new BooleanQuery();
		Analyzer analyzer = UnifiedAnalyzerHelper.getQueryAnalyzer(this.schemaName);
		if (adminArea != null)
		{
			// In the CN and TW regions: when adminArea.isEmpty() is true, the one-line admin
			// string is tokenized with the Chinese name analyzer, and every token must match at
			// least one of the exact city, state, postal code or locality fields. Otherwise the
			// structured state, city and build-up parts that are non-empty each become a required
			// should-match clause on their own exact field.
			if(Region.is(Region.CN)||Region.is(Region.TW)){
				if (adminArea.isEmpty()) {
					String adnubs = adminArea.getAdminOneline();
					Collection<String> tokens = TokenUtility.getTokens(AddressSchema.STR_INDEXED_CITY_EXACT.getField(), adnubs, ChineseEntityAnalyzer.getChineseNameAnalyzer(true, true));
		
					for(String token : tokens){
						Query allFieldQuery = LuceneQueryHelper.createAllFieldQuery(token, new String[]{
								AddressSchema.STR_INDEXED_CITY_EXACT.getField(),
								AddressSchema.STR_INDEXED_STATE_EXACT.getField(),
								AddressSchema.STR_INDEXED_POSTALCODE.getField(),
								AddressSchema.STR_INDEXED_LOCALITY_EXACT.getField()
						}, analyzer);
						allAdminFieldQuery.add(allFieldQuery, Occur.MUST);
					}
					return allAdminFieldQuery;
				}
				if (!adminArea.getState().isEmpty()){
					allAdminFieldQuery.add(UnifiedLuceneQueryHelper.getQueryShouldMatch(adminArea.getState(), AddressSchema.STR_INDEXED_STATE_EXACT.getField(), schemaName), Occur.MUST);
				}
				if (!adminArea.getCity().isEmpty()){
					allAdminFieldQuery.add(UnifiedLuceneQueryHelper.getQueryShouldMatch(adminArea.getCity(), AddressSchema.STR_INDEXED_CITY_EXACT.getField(), schemaName), Occur.MUST);
				}
				if (!adminArea.getBuildUp().isEmpty()){
					allAdminFieldQuery.add(UnifiedLuceneQueryHelper.getQueryShouldMatch(adminArea.getBuildUp(), AddressSchema.STR_INDEXED_LOCALITY_EXACT.getField(), schemaName), Occur.MUST);
				}
				return allAdminFieldQuery;
			}
			else{
				// In other regions the whole one-line string goes to one all-field query over the
				// gram-exact city, state and locality fields plus the postal code field.
				String adnubs = adminArea.getAdminOneline();
				Query allFieldQuery = LuceneQueryHelper.createAllFieldQuery(adnubs, new String[]{
						AddressSchema.STR_INDEXED_CITY_GRAM_EXACT.getField(),
						AddressSchema.STR_INDEXED_STATE_GRAM_EXACT.getField(),
						AddressSchema.STR_INDEXED_POSTALCODE.getField(),
						AddressSchema.STR_INDEXED_LOCALITY_GRAM_EXACT.getField()
				}, analyzer);
				allAdminFieldQuery.add(allFieldQuery, Occur.MUST);
			}
		}
		return allAdminFieldQuery;
	}

	/**
	 * Encodes the point as a geohash of the given length and matches admin documents whose indexed
	 * geohash starts with it, meaning documents located inside that cell. Results are limited to
	 * the ADMIN_TYPE_FIELDS types, skip blank short state names, and are deduplicated. Null means
	 * no hits or an IOException.
	 */
	public List<State> getStates(GeoCode coord, int geohashLength)
	{
		if (this.indexSearcher == null)
			return null;
		String geohash = GeohashHelper.getGeohash(coord.getLatitude(), coord.getLongitude(),
				geohashLength);
		Query baseQuery = new PrefixQuery(new Term(
				AddressSchema.STR_INDEXED_ADMIN_GEOHASH.getField(), geohash));
		Query query = getTypesFilteredQuery(baseQuery,
				ADMIN_TYPE_FIELDS);
		try
		{
			TopDocs docs = this.indexSearcher.search(query, this.maxDoc);
			
			if(docs==null || docs.totalHits<=0)
				return null;
			Set<State> states = new HashSet<State>();
			for(ScoreDoc doc: docs.scoreDocs) {
				Document d = this.indexSearcher.getIndexReader().document(doc.doc);
				String na = d.get(AddressSchema.STR_INDEXED_COUNTRY.getField());	
				String stateName = Doc2GeocodedAddressHelper.getShortStateName(d,null);
				if(StringUtils.isNotEmpty(stateName)){
					State state = new State(na,stateName,Doc2RichAddressHelper.getState(d, null));
					states.add(state);
				}
			}
			List<State> tmpStates = new ArrayList<State>();
			tmpStates.addAll(states);
			
			return tmpStates;
		}
		catch (IOException e1)
		{
			e1.printStackTrace();
		}
		return null;
	}

	/**
	 * Both clauses are required, so the type term narrows the matches and also adds to the score,
	 * unlike the FilteredQuery used by the city builders.
	 */
	public static Query getTypeFilteredQuery(Query baseQuery, String typeField)
	{
		BooleanQuery query = new BooleanQuery();
		query.add(baseQuery, Occur.MUST);
		TermQuery typeQuery = new TermQuery(new Term(AddressSchema.STR_INDEXED_TYPE.getField(),
				typeField));
		query.add(typeQuery, Occur.MUST);
		return query;
	}
	
	/**
	 * The type alternatives are SHOULD inside one required clause, so a document must carry at
	 * least one of the given types. An empty array leaves that required clause empty, and then
	 * nothing matches.
	 */
	public static Query getTypesFilteredQuery(Query baseQuery, String[] typeFields)
	{
		BooleanQuery query = new BooleanQuery();
		query.add(baseQuery, Occur.MUST);
		BooleanQuery typeQuery = new BooleanQuery();
		for(String typeField : typeFields) {
			TermQuery tmp = new TermQuery(new Term(AddressSchema.STR_INDEXED_TYPE.getField(),
					typeField));
			typeQuery.add(tmp, Occur.SHOULD);
		}
		query.add(typeQuery, Occur.MUST);
		return query;
	}

	/**
	 * A single hit is enough to answer, so the search asks for only one document. In the NA region
	 * a match must also be a state document, because buildStateQuery adds that restriction there.
	 */
	public boolean isState(String state, ACCountry ac)
	{
		if (this.indexSearcher == null)
			return false;
		Query query = buildStateQuery(state, ac);
		try
		{
			TopDocs docs = this.indexSearcher.search(query, 1);
			return docs.totalHits > 0;
		}
		catch (IOException e1)
		{
			e1.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Matches the input as one raw term on the combined city-state field, with no analysis or case
	 * change, so it must equal the indexed token exactly. Only the best-scoring document is
	 * returned; null means no match, a blank input or an IOException.
	 */
	public Document getDocumentByCombinedCityState(String cityState)
	{
		Document doc = null;
        try
        {
        	Query q = buildCombinedCityStateQuery(cityState);
        	TopDocs topDocs =indexSearcher.search(q, this.maxDoc);
        	ScoreDoc[] topdocs = topDocs.scoreDocs;
        	for(ScoreDoc scoreDoc: topdocs) {
        		doc  = this.indexSearcher.getIndexReader().document(scoreDoc.doc);
        		break;
        	}
        }
        catch (IOException e1)
        {
    		e1.printStackTrace();
        }
		return doc;
	}
	
	/**
	 * Returns the best-scoring document whose city body matches in one of the country's searched
	 * languages. The knowledge query has no type clause, so any document type may be returned.
	 */
	public Document getDocumentByCityForKnowledge(String city, ACCountry country)
	{
		Document doc = null;
		try
		{
			Query q = buildCityQueryForKnowledge(city, country);
			TopDocs topDocs =indexSearcher.search(q, this.maxDoc);
			ScoreDoc[] topdocs = topDocs.scoreDocs;
			for(ScoreDoc scoreDoc: topdocs) {
				doc  = this.indexSearcher.getIndexReader().document(scoreDoc.doc);
				break;
			}
		}
		catch (IOException e1)
		{
			e1.printStackTrace();
		}
		return doc;
	}
	
	/**
	 * Returns the best-scoring document matching the state within the country, or null.
	 */
	public Document getDocumentByState(String state,ACCountry country)
	{
		Document doc = null;
        try
        {
        	Query q = buildStateQuery(state, country);
        	TopDocs topDocs =indexSearcher.search(q, this.maxDoc);
        	ScoreDoc[] topdocs = topDocs.scoreDocs;
        	for(ScoreDoc scoreDoc: topdocs) {
        		doc  = this.indexSearcher.getIndexReader().document(scoreDoc.doc);
        		break;
        	}
        }
        catch (IOException e1)
        {
    		e1.printStackTrace();
        }
		return doc;
	}
	
	/**
	 * Collects the stored centers of every document matching the given city, state, postal code
	 * and country; blank parts are left out of the query.
	 */
	public List<GeoCode> getCenters(String city, String state, String zip, ACCountry country)
	{
		List<GeoCode> centers = new ArrayList<GeoCode>();
		try
		{
			Query query = buildExactCityStateZipQuery(city, state, zip, country);
			TopDocs topDocs = this.indexSearcher.search(query, this.maxDoc);
			for (ScoreDoc sd : topDocs.scoreDocs)
			{
				Document doc = this.indexSearcher.getIndexReader().document(sd.doc);
				if (doc.getBinaryValue(AddressSchema.STR_STORED_LATLON.getField()) != null)
					centers.add(UnPacker.unpack_geocode(doc));
			}
		}
		catch (IOException e)
		{
			// TODO put log there
			e.printStackTrace();
		}
		return centers;
	}
	/**
	 * Each non-blank part is required. A failing postal-code helper silently drops the zip clause.
	 * The state is lowercased before the exact state helper, whereas buildExactCityStateZipQuery
	 * passes it unchanged. There is no type clause.
	 */
	private Query buildZipQuery(String zip, String state,
			ACCountry country)
	{
		BooleanQuery query = new BooleanQuery();
		if(StringUtils.isNotBlank(zip)){
			try
			{
				Query q = UnifiedLuceneQueryHelper.getQueryMustMatch(zip, AddressSchema.STR_INDEXED_POSTALCODE.getField(), this.schemaName);
				if(null != q)
					query.add(q, Occur.MUST);
			}
			catch (IOException e)
			{
				
			}
		}
		
		if(StringUtils.isNotBlank(state)){
			Query stateQuery = LuceneQueryHelper.buildExactStateQuery(state.toLowerCase(), this.schemaName);
			query.add(stateQuery, Occur.MUST);
		}
		
		
		if(null != country){
			TermQuery countyFilter = new TermQuery(new Term(
					AddressSchema.STR_INDEXED_COUNTRY.getField(), country.getIso2Name()
							.toLowerCase()));
			query.add(countyFilter, Occur.MUST);
		}
		return query;
	}
	
	/**
	 * The city is lowercased and matched exactly in each language LanguageConfigHelper lists for
	 * the country. The FilteredQuery admits city and salvage-city documents without affecting
	 * their scores.
	 */
	private Query buildCityQuery(String city, ACCountry country)
	{
		BooleanQuery query = new BooleanQuery();
		List<Locale> languages = LanguageConfigHelper.getSearchedLanguage(country);
		
		if (StringUtils.isNotBlank(city))
		{
			Query toBeSearched = LuceneQueryHelper.buildExactQueryInMultiLang(
					AddressSchema.STR_INDEXED_CITY.getField(), city.toLowerCase(), languages,
					this.schemaName);
			query.add(toBeSearched, Occur.MUST);
		}

		if (null != country)
		{
			TermQuery countyFilter = new TermQuery(new Term(
					AddressSchema.STR_INDEXED_COUNTRY.getField(), country.getIso2Name()
							.toLowerCase()));
			query.add(countyFilter, Occur.MUST);
		}

		return new FilteredQuery(query, new TermsFilter(new Term[] {
				new Term(AddressSchema.STR_INDEXED_TYPE.getField(),
						AddressSchema.STR_TYPE_CITY.getField()),
				new Term(AddressSchema.STR_INDEXED_TYPE.getField(),
						AddressSchema.STR_TYPE_SALVAGE_CITY.getField()) }));
	}
	
	/**
	 * Mirrors buildCityQuery on the locality field, admitting locality and salvage-locality
	 * documents.
	 */
	private Query buildLocalityQuery(String locality, ACCountry country)
	{
		BooleanQuery query = new BooleanQuery();
		List<Locale> languages = LanguageConfigHelper.getSearchedLanguage(country);
		
		if (StringUtils.isNotBlank(locality))
		{
			Query toBeSearched = LuceneQueryHelper.buildExactQueryInMultiLang(
					AddressSchema.STR_INDEXED_LOCALITY.getField(), locality.toLowerCase(), languages,
					this.schemaName);
			query.add(toBeSearched, Occur.MUST);
		}

		if (null != country)
		{
			TermQuery countyFilter = new TermQuery(new Term(
					AddressSchema.STR_INDEXED_COUNTRY.getField(), country.getIso2Name()
							.toLowerCase()));
			query.add(countyFilter, Occur.MUST);
		}

		return new FilteredQuery(query, new TermsFilter(new Term[] {
				new Term(AddressSchema.STR_INDEXED_TYPE.getField(),
						AddressSchema.STR_TYPE_LOCALITY.getField()),
				new Term(AddressSchema.STR_INDEXED_TYPE.getField(),
						AddressSchema.STR_TYPE_SALVAGE_LOCALITY.getField()) }));
	}
	
	/**
	 * Matches the city body field, not the full city field, and applies no type filter.
	 */
	private Query buildCityQueryForKnowledge(String city, ACCountry country)
	{
		BooleanQuery query = new BooleanQuery();
		List<Locale> languages = LanguageConfigHelper.getSearchedLanguage(country);
		
		if (StringUtils.isNotBlank(city))
		{
			Query toBeSearched = LuceneQueryHelper.buildExactQueryInMultiLang(
					AddressSchema.STR_INDEXED_CITY_BODY.getField(), city.toLowerCase(), languages,
					this.schemaName);
			query.add(toBeSearched, Occur.MUST);
		}

		if (null != country)
		{
			TermQuery countyFilter = new TermQuery(new Term(
					AddressSchema.STR_INDEXED_COUNTRY.getField(), country.getIso2Name()
							.toLowerCase()));
			query.add(countyFilter, Occur.MUST);
		}

		return query;
	}
	
	/**
	 * The state is lowercased for the exact state helper and scoped to the country when one is
	 * given. With a blank state and no country the query has no clauses and matches nothing.
	 */
	private Query buildStateQuery(String state, ACCountry country)
	{
		BooleanQuery query = new BooleanQuery();

		if (StringUtils.isNotBlank(state))
		{
			Query toBeSearched = LuceneQueryHelper.buildExactStateQuery(state.toLowerCase(),
					this.schemaName);
			query.add(toBeSearched, Occur.MUST);
		}

		if (null != country)
		{
			TermQuery countyFilter = new TermQuery(new Term(
					AddressSchema.STR_INDEXED_COUNTRY.getField(), country.getIso2Name()
							.toLowerCase()));
			query.add(countyFilter, Occur.MUST);
		}

		// Only in the NA region must hits also be state documents; in other regions any document
		// type with a matching state field qualifies.
		if (Region.getCurrentRegion() == Region.NA)
		{
			query.add(new TermQuery(new Term(AddressSchema.STR_INDEXED_TYPE.getField(), 
					AddressSchema.STR_TYPE_STATE.getField())), Occur.MUST);
		}

		return query;
	}

	/**
	 * A blank input leaves the query without clauses, so nothing matches.
	 */
	private Query buildCombinedCityStateQuery(String cityState)
	{
		BooleanQuery query = new BooleanQuery();

		if (StringUtils.isNotBlank(cityState))
		{
			Query tobeSearched = new TermQuery(new Term(AddressSchema.STR_INDEXED_CITY_STATE.getField(),cityState));
			query.add(tobeSearched, Occur.MUST);
		}

		return query;
	}

	/**
	 * Each non-blank part is a required clause: the city through the multi-language exact field,
	 * the state unchanged, the postal code through the must-match helper (dropped with a printed
	 * trace on IOException) and the country term. There is no type clause.
	 */
	private Query buildExactCityStateZipQuery(String city, String state, String zip, ACCountry country) {
		BooleanQuery query = new BooleanQuery();
		List<Locale> languages = LanguageConfigHelper.getSearchedLanguage(country);
		
		if(StringUtils.isNotBlank(city)){
			Query toBeSearched = LuceneQueryHelper.buildExactQueryInMultiLang(
					AddressSchema.STR_INDEXED_CITY.getField(), city.toLowerCase(), languages,
					this.schemaName);
			query.add(toBeSearched, Occur.MUST);
		}
		if(StringUtils.isNotBlank(state)){
			Query stateQuery = LuceneQueryHelper.buildExactStateQuery(state, this.schemaName);
			query.add(stateQuery, Occur.MUST);
		}
		if(StringUtils.isNotBlank(zip)){
			try
			{
				Query q = UnifiedLuceneQueryHelper.getQueryMustMatch(zip, AddressSchema.STR_INDEXED_POSTALCODE.getField(), this.schemaName);
				if(null != q)
					query.add(q, Occur.MUST);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		if (null != country)
		{
			TermQuery countyFilter = new TermQuery(new Term(
					AddressSchema.STR_INDEXED_COUNTRY.getField(), country.getIso2Name()
							.toLowerCase()));
			query.add(countyFilter, Occur.MUST);
		}
		return query;
	}

	/**
	 * ORs one lowercased ISO2 term per country, so a document from any listed country matches. It
	 * returns null for an empty list, so every caller checks for a non-empty list before adding
	 * the result as a clause.
	 */
	private Query buildCountriesQuery(List<ACCountry> countries) {
		if(CollectionUtils.isNotEmpty(countries)) {
			BooleanQuery countryQuery = new BooleanQuery();
			for(ACCountry country : countries) {
				TermQuery query = new TermQuery(new Term(
						AddressSchema.STR_INDEXED_COUNTRY.getField(), country.getIso2Name().toLowerCase()));
				countryQuery.add(query, Occur.SHOULD);
			}
			return countryQuery;
		}
		return null;
	}

	/**
	 * Requires a postal code starting with zip. When splitToStreetToken returns more than one
	 * token, the second is trimmed and matched as a city prefix. Optional countries and geohash
	 * prefixes form further required OR groups. There is no type clause, so any admin document
	 * type may be returned, up to limit ids.
	 */
	public List<Integer> getCityPrefixZip(String zip, String addressBody,
			List<String> geocodeStr, int limit, List<ACCountry> countries) throws IOException {
		BooleanQuery booleanQuery = new BooleanQuery();
		Query toBeSearched = new PrefixQuery(new Term(
				AddressSchema.STR_INDEXED_POSTALCODE.getField(), zip));
		booleanQuery.add(toBeSearched, Occur.MUST);
		List<String> tokens = StreetSearcher.splitToStreetToken(addressBody, zip);
		
		if(tokens.size() > 1){
			Query prefixCityQuery = LuceneQueryHelper.buildPrefixCityQueryExact(
					StringUtils.trim(tokens.get(1)), this.schemaName);
			if(prefixCityQuery != null)
				booleanQuery.add(prefixCityQuery, Occur.MUST);
		}
		
		if(CollectionUtils.isNotEmpty(countries)){
			booleanQuery.add(buildCountriesQuery(countries), Occur.MUST);
		}
		
		if (geocodeStr != null && !geocodeStr.isEmpty())
		{
			BooleanQuery geohashQuery = new BooleanQuery();
			for (String s : geocodeStr)
			{
				Query q = new PrefixQuery(new Term(
						AddressSchema.STR_INDEXED_ADMIN_GEOHASH.getField(), s));
				geohashQuery.add(q, Occur.SHOULD);
			}
			booleanQuery.add(geohashQuery, Occur.MUST);
		}
		
		return LuceneDocHelper.getDocIds(indexSearcher.search(booleanQuery, limit));
	}
	
	/**
	 * Like getCityPrefixZip, except the postal code must equal zip exactly and there is no geohash
	 * constraint.
	 */
	public List<Integer> getZipPrefixCity(String zip, String addressBody, int limit, List<ACCountry> countries) throws IOException {
		BooleanQuery booleanQuery = new BooleanQuery();
		
		if(CollectionUtils.isNotEmpty(countries)){
			booleanQuery.add(buildCountriesQuery(countries), Occur.MUST);
		}
		
		Query toBeSearched = new TermQuery(new Term(
				AddressSchema.STR_INDEXED_POSTALCODE.getField(), zip));
		booleanQuery.add(toBeSearched, Occur.MUST);
		
		List<String> tokens = StreetSearcher.splitToStreetToken(addressBody, zip);
		
		if(tokens.size() > 1){
			Query prefixCityQuery = LuceneQueryHelper.buildPrefixCityQueryExact(
					StringUtils.trim(tokens.get(1)), this.schemaName);
			
			if(prefixCityQuery != null)
				booleanQuery.add(prefixCityQuery, Occur.MUST);
		}
		
		return LuceneDocHelper.getDocIds(indexSearcher.search(booleanQuery, limit));
	}

	/**
	 * The postal code must start with zip; an exact match also satisfies the second SHOULD clause
	 * and so scores higher than a longer code that only shares the prefix. Hits must be postal
	 * code documents and, when countries are given, belong to one of them. A null zip leaves the
	 * query without clauses, so the result is empty.
	 */
	public List<Integer> getZips(String zip, int limit, List<ACCountry> countries) throws IOException {
		BooleanQuery booleanQuery = new BooleanQuery();
		
		BooleanQuery filteredZipQuery = new BooleanQuery();
		if(zip != null){
			
			Query zipQuery = new PrefixQuery(new Term(
					AddressSchema.STR_INDEXED_POSTALCODE.getField(), zip));
			filteredZipQuery.add(zipQuery, Occur.SHOULD);
			
			Query queryMustMatch = new TermQuery(new Term(
					AddressSchema.STR_INDEXED_POSTALCODE.getField(), zip));
			filteredZipQuery.add(queryMustMatch, Occur.SHOULD);
			
			booleanQuery.add(filteredZipQuery,Occur.MUST);
			
			TermQuery typequery = new TermQuery(new Term(AddressSchema.STR_INDEXED_TYPE.getField(), AddressSchema.STR_TYPE_POSTALCODE.getField()));
			booleanQuery.add(typequery, Occur.MUST);
			
			if(CollectionUtils.isNotEmpty(countries))
				booleanQuery.add(buildCountriesQuery(countries), Occur.MUST);
			
		}
	
		return LuceneDocHelper.getDocIds(indexSearcher.search(booleanQuery, limit));
	}
	
	/**
	 * Converts the given doc ids, in their given order, into GeoCodedAddress objects for the
	 * locale and request. Null or empty input returns a new empty list; an IOException while
	 * loading a document propagates to the caller.
	 */
	public List<GeoCodedAddress> retrieveGeocodedAddress(Locale locale,
			ServiceRequest request, AddressType addressType, List<Integer> ids)
			throws IOException {
		if (ids == null || ids.isEmpty())
			return new ArrayList<GeoCodedAddress>();

		List<GeoCodedAddress> addrs = new ArrayList<GeoCodedAddress>();
		for (Integer i : ids) {
			Document doc = this.indexSearcher.doc(i);
			if (doc == null)
				continue;
			GeoCodedAddress addr = Doc2GeocodedAddressHelper.doc2GeocodedAddress(doc,
					addressType, locale, request);
			addrs.add(addr);
		}
		return addrs;

	}

	@Override
	public void initialize() throws IOException {
		
		// Opens a reader on the file-system index directory given to the constructor and wraps it
		// in the searcher used by every lookup. It must run before any search.
		indexSearcher = new IndexSearcher(DirectoryReader.open(FSDirectory.open(indexFile)));

	}

	/**
	 * The function accepts a GeoCode object and uses it as the center. Then,
	 * with each given radius, it draws a circle and gets all geohash circle
	 * cells of a given geohash length. Then gets all supported countries with
	 * term queries of these geohash cells from the geohash index.
	 * 
	 * @param gc
	 *            center location
	 * @return possible invoked countries
	 */
	public Collection<ACCountry> getNearByCountries(GeoCode gc){
		// A null or invalid point returns an empty list without touching the cache or the index.
		if (null == gc || gc.isInvalid())
		{
			System.out.println("Parameter geocode is empty.");
			return Collections.emptyList();
		}

		// In the CN, TW, TR and IL regions the region's configured country list is returned,
		// without querying or caching.
		if(Region.is(Region.CN) || Region.is(Region.TW) || Region.is(Region.TR) ||Region.is(Region.IL))
			return Region.getCurrentRegion().getCountryList();
		
		// A cached list is returned as is; since only non-empty lists are stored, the empty-cache
		// message is not expected to print.
		Collection<ACCountry> found = nearByCountriesCache.get(gc);
		if(null != found)
		{
			if (CollectionUtils.isEmpty(found))
			{
				System.out.println("nearByCountriesCache is empty.");
			}
			return found;
		}
		// The timer is pushed here and popped in the finally block, so every exit path, including
		// the early returns inside the loop, leaves the timer stack balanced.
		STimer.push("getNearByCountries");
		try
		{
			// The first pass converts 50 km into about 0.45 degrees of arc and covers that circle
			// with length-4 cells; the second converts 100 km into about 0.90 degrees with
			// length-3 cells. Each pass requires a country document lying in one of the cells.
			for (int i = 0; i < NEARBY_STATE_RADIUS.length; ++i)
			{
				double angle = DistanceUtils.dist2Degrees(NEARBY_STATE_RADIUS[i],
						DistanceUtils.EARTH_MEAN_RADIUS_KM);
				List<Cell> cellList = GeohashHelper
						.getCircleGeohashCells(gc.getLatitude(), gc.getLongitude(),
								angle, NEARBY_STATE_GEOHASH[i]);

				BooleanQuery geohashQuery = new BooleanQuery();
				for (Cell c : cellList)
				{
					TermQuery q = new TermQuery(new Term(								
							AddressSchema.STR_INDEXED_ADMIN_GEOHASH.getField(), c
									.getTokenString()));
					geohashQuery.add(q, Occur.SHOULD);
				}
				BooleanQuery query = new BooleanQuery();
				query.add(geohashQuery, Occur.MUST);
				query.add(RGC_COUNTRY_TYPE_QUERY, Occur.MUST);
				Collection<ACCountry> countries = getCountriesByQuery(query);
				List<ACCountry> countriesNearBy=new ArrayList<ACCountry>();
				// Only countries that AddressSearcherFactory supports are kept; a pass whose
				// countries are all unsupported counts as empty, and the wider pass runs.
				for(ACCountry country:countries){
					if(AddressSearcherFactory.isSupported(country))
						countriesNearBy.add(country);
				}
				if (CollectionUtils.isNotEmpty(countriesNearBy))
				{
					// Only a non-empty result is cached. A point that finds nothing in either pass
					// returns an empty list, and later calls for it query the index again.
					nearByCountriesCache.put(gc, countriesNearBy);
					return countriesNearBy;
				}
				else 
				{
					System.out.println("Nearby radius = "+NEARBY_STATE_RADIUS[i]+"; country Query = "+query);
					continue;
				}
			}
		}
		finally
		{
			STimer.pop();
		}

		return Collections.emptyList();
	}
	
	/**
	 * Parses the stored country of each given document and returns the distinct countries. A
	 * document whose read fails is skipped after its trace is printed.
	 */
	public Collection<ACCountry> getCountiesByCityDocId(Collection<Integer> docIds){
		Set<ACCountry> counties = new HashSet<ACCountry>();
		
		for(int docId:docIds){
			try
			{
				ACCountry acCountry = ACCountry.parse(Doc2GeocodedAddressHelper.getCountry(indexSearcher.getIndexReader().document(docId)));
				if(!counties.contains(acCountry))
					counties.add(acCountry);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}			
		}
		return counties;
	}

	/**
	 * Builds one State per document from its country, short state name and rich state. Documents
	 * missing a short name or a country are skipped, and duplicates are removed by the set.
	 */
	public Collection<State> getStatesByCityDocId(Collection<Integer> docIds)
	{
		Set<State> states = new HashSet<State>();
		
		for(int docId:docIds){
			try
			{
				Document d = indexSearcher.getIndexReader().document(docId);
				String shortName = Doc2GeocodedAddressHelper.getShortStateName(d,null);
				RichState richState = Doc2RichAddressHelper.getState(d, null);
				String country= Doc2GeocodedAddressHelper.getCountry(d);
				if (StringUtils.isBlank(shortName) || StringUtils.isBlank(country))
				{
					continue;
				}
				State state = new State(country,shortName,richState);
				
				if(!states.contains(state))
					states.add(state);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}			
		}
		
		return states;
	}

	// The radius is in meters; falls back to the nearby radii when nothing is found within it
	public Collection<ACCountry> getWithinCountries(GeoCode gc, double radius) {
		// Cells of length 5 are used for the caller's radius before the fixed nearby radii are
		// tried.
		int maxGeoHashLen=5;
		if (indexSearcher == null)
				return null;
		// Unlike getNearByCountries, TW is not in this shortcut, so TW points are searched in the
		// index.
		if(Region.is(Region.CN) || Region.is(Region.TR) ||Region.is(Region.IL))
			return Region.getCurrentRegion().getCountryList();
		
		// The radius is divided by 1000 to get kilometers, as dist2Degrees expects here: 2000 m
		// becomes 2 km, or about 0.018 degrees of arc.
		double angle = DistanceUtils.dist2Degrees(radius/1000.0,
				DistanceUtils.EARTH_MEAN_RADIUS_KM);
		List<Cell> cellList = GeohashHelper
				.getCircleGeohashCells(gc.getLatitude(), gc.getLongitude(),
						angle, maxGeoHashLen);

		BooleanQuery geohashQuery = new BooleanQuery();
		for (Cell c : cellList)
		{
			TermQuery q = new TermQuery(new Term(AddressSchema.STR_INDEXED_ADMIN_GEOHASH
					.getField(), c.getTokenString()));
			geohashQuery.add(q, Occur.SHOULD);
		}
		
		BooleanQuery query = new BooleanQuery();
		query.add(geohashQuery,Occur.MUST);
		query.add(RGC_COUNTRY_TYPE_QUERY, Occur.MUST);
		
		Collection<ACCountry> countries = getCountriesByQuery(query);
		if(CollectionUtils.isNotEmpty(countries))
			return countries;
		// NEARBY_STATE_RADIUS : [ 50.0, 100.0 ];
		// NEARBY_STATE_GEOHASH : [ 4, 3 ];
		for (int i = 0; i < NEARBY_STATE_RADIUS.length; ++i)
		{
			angle = DistanceUtils.dist2Degrees(NEARBY_STATE_RADIUS[i],
					DistanceUtils.EARTH_MEAN_RADIUS_KM);
			cellList = GeohashHelper.getCircleGeohashCells(gc.getLatitude(),
					gc.getLongitude(), angle, NEARBY_STATE_GEOHASH[i]);

			geohashQuery = new BooleanQuery();
			for (Cell c : cellList)
			{
				TermQuery q = new TermQuery(new Term(
						AddressSchema.STR_INDEXED_ADMIN_GEOHASH.getField(), c
								.getTokenString()));
				geohashQuery.add(q, Occur.SHOULD);
			}
			query = new BooleanQuery();
			query.add(geohashQuery, Occur.MUST);
			query.add(RGC_COUNTRY_TYPE_QUERY, Occur.MUST);
			countries = getCountriesByQuery(query);
			if (CollectionUtils.isNotEmpty(countries))
				return countries;
		}
		return countries;  
	}
		
	/**
	 * DocIdsCollector gathers every matching id with no hit limit, and each document's stored
	 * country is parsed into an ACCountry. The set removes duplicates; an IOException returns null
	 * instead of a partial set.
	 */
	private Collection<ACCountry> getCountriesByQuery(Query query) {
		try
		{
			DocIdsCollector collector = new DocIdsCollector();
			this.indexSearcher.search(query,collector);
			List<Integer> topDocs = collector.getIds();
			Set<ACCountry> countries = new HashSet<ACCountry>();
			for (int docId:topDocs)
			{
				Document d = this.indexSearcher.getIndexReader().document(docId);
				String country = d.get(AddressSchema.STR_INDEXED_COUNTRY.getField());
				countries.add(ACCountry.parse(country));
			}
			return countries;
		}
		catch (IOException e)
		{
			// TODO put log there
		}
		return null;
	}

	/**
	 * Finds the countries of the given continent that have a state document matching the state. In
	 * the CN region it returns China alone without searching.
	 */
	public Collection<ACCountry> getCountry(String state,Continent continent) {
		if (this.indexSearcher == null)
			return null;
		// for CN
		if(Region.is(Region.CN)){
			List<ACCountry> acCountries = new ArrayList<ACCountry>();
			acCountries.add(ACCountry.CHINA);
			return acCountries;
		}
		Set<ACCountry> countries = new HashSet<ACCountry>();
		
		BooleanQuery query = new BooleanQuery();
		TermQuery baseQuery = new TermQuery(new Term(AddressSchema.STR_INDEXED_TYPE.getField(),
				AddressSchema.STR_TYPE_STATE.getField()));
		
		// The type clause and the state clause are both required. The state alternatives below
		// are SHOULD inside the state clause, so a state document must match one of them.
		query.add(baseQuery,Occur.MUST);
		BooleanQuery stateQuery = new BooleanQuery();
		query.add(stateQuery,Occur.MUST);
	
		// Only countries whose standardization cache exists and standardizes the state contribute;
		// each adds the standardized state body as an exact-state alternative. If none
		// contributes, the required state clause stays empty and the search finds nothing, which
		// returns null.
		for(ACCountry country : Continent.getCountries(continent)){
			RegionStdCache regionCache = StdCacheManager.getRegionCache(country,
					OfficialLanguageHelper.getOfficialLanguage(country));
			if (regionCache == null)
				continue;
			List<Locale> languages = LanguageConfigHelper.getSearchedLanguage(country);
			for (int index = 0; index < languages.size(); index++)
			{
				if ((regionCache.getStdSate(state)) != null){
					stateQuery.add(LuceneQueryHelper.buildExactStateQuery(regionCache.getStdSate(state).getBody(), this.schemaName), Occur.SHOULD);
				}
			}
		}
		
		try
		{
			TopDocs topDocs = this.indexSearcher.search(query, this.maxDoc);
			
			if (topDocs == null || topDocs.totalHits <= 0)
				return null;
			for (ScoreDoc sd : topDocs.scoreDocs)
			{
				Document d = this.indexSearcher.getIndexReader().document(sd.doc);
				// The stored country value goes through ACCountry.valueOf here, where the other
				// lookups use ACCountry.parse.
				countries.add(ACCountry.valueOf(d.get(AddressSchema.STR_INDEXED_COUNTRY.getField())));
			}
			return countries;
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return null;
	}

	
	public Collection<State> getWithinStates(GeoCode coord )
	{
		if (this.indexSearcher == null)
			return null;
		// Widens over geohash lengths 5 to 3 as getStates does, but through getWithinStates, which
		// needs an exact geohash term instead of a prefix.
		for (int len = STATE_GEOHASH_MAX; len >= STATE_GEOHASH_MIN; --len)
		{
			List<State> stateList = getWithinStates(coord, len);
			if (stateList != null && stateList.size() > 0)
				return stateList;
		}
		return null;
	}
	
	public Collection<State> getNearByStates(GeoCode gc){
		// Tries state documents in the cells of the 50 km circle (length 4), then the 100 km
		// circle (length 3), and returns the first non-empty list.
		for (int i = 0; i < NEARBY_STATE_RADIUS.length; ++i)
		{
			double angle = DistanceUtils.dist2Degrees(NEARBY_STATE_RADIUS[i],
					DistanceUtils.EARTH_MEAN_RADIUS_KM);
			List<Cell> cellList = GeohashHelper
					.getCircleGeohashCells(gc.getLatitude(), gc.getLongitude(),
							angle, NEARBY_STATE_GEOHASH[i]);

			BooleanQuery geohashQuery = new BooleanQuery();
			for (Cell c : cellList)
			{
				TermQuery q = new TermQuery(new Term(AddressSchema.STR_INDEXED_ADMIN_GEOHASH
						.getField(), c.getTokenString()));
				geohashQuery.add(q, Occur.SHOULD);
			}
			Query query = getTypeFilteredQuery(geohashQuery, AddressSchema.STR_TYPE_STATE.getField());
			List<State> states = getStatesByQuery(query);
			if (states != null && !states.isEmpty())
				return states;
		}
		
		// fall back to the states of nearby cities
		List<Integer> cityDocIds = getNearbyCityDocIds(gc);
		Collection<State> states = getStatesByCityDocId(cityDocIds);
		return states;
	}
	
	
	/**
	 * Picks a cell length for a radius in the same unit as the thresholds, kilometers when called
	 * from getStatesNearBy. The loop starts at 3 and stops at the first index whose previous
	 * threshold the radius exceeds. Only the entries at positions 2 and 3 are ever compared, so
	 * the result is 3, 4 or 5: radius 2000 gives 3 (above 156), 100 gives 4 (above 40), and 10
	 * gives 5 because the loop ends.
	 */
	private int getProperGeohashLen(double radius){
		double[] geohashRadius = new double[]{5000,1260,156,40,4.8F};
		int index = 3;
		for(;index < geohashRadius.length; index ++){
			if(radius > geohashRadius[index -1]){
				break;
			}
		}
		return index;
	}
	
	
	public Collection<State> getStatesNearBy( GeoCode gc , double radius ){
		
		// The radius is taken in kilometers here, unlike the meters of getWithinCountries; 100 km
		// becomes about 0.9 degrees of arc and length-4 cells.
		double angle = DistanceUtils.dist2Degrees(radius,
				DistanceUtils.EARTH_MEAN_RADIUS_KM);
		List<Cell> cellList = GeohashHelper
				.getCircleGeohashCells(gc.getLatitude(), gc.getLongitude(),
						angle, getProperGeohashLen(radius));

		BooleanQuery geohashQuery = new BooleanQuery();
		for (Cell c : cellList)
		{
			TermQuery q = new TermQuery(new Term(AddressSchema.STR_INDEXED_ADMIN_GEOHASH
					.getField(), c.getTokenString()));
			geohashQuery.add(q, Occur.SHOULD);
		}
		Query query = getTypeFilteredQuery(geohashQuery, AddressSchema.STR_TYPE_STATE.getField());
		return getStatesByQuery(query);
	}
	
	public Collection<String> getNearByStates(GeoCode gc,ACCountry country){
		// Null means no nearby state was found at all; an empty list means states were found but
		// none belong to the given country.
		Collection<State> states = getNearByStates(gc);
		return filterStateByCountry(states,country);
	}
	
	/**
	 * Keeps the names of the states whose country equals the given one, in the input order.
	 */
	private Collection<String> filterStateByCountry(Collection<State> states,ACCountry country){
		if(states == null || states.isEmpty())
			return null;
		Collection<String> cityStates = new ArrayList<String>();
		for(State s: states){
			if(s.getCountry().equals(country))
				cityStates.add(s.getName());
		}
		return cityStates;
	}
	
	/**
	 * Returns the distinct countries that have a state document matching the state, in score
	 * order; the contains check keeps the first occurrence. A blank state or an unopened index
	 * gives an empty list, and an IOException returns what was gathered so far.
	 */
	public List<ACCountry> getCountriesByState(String state){
		List<ACCountry> countries = new ArrayList<ACCountry>();
		if(StringUtils.isNotBlank(state) && this.indexSearcher != null){
			Query stateQuery = LuceneQueryHelper.buildExactStateQuery(state, this.schemaName);
			Query filter = getTypeFilteredQuery(stateQuery, AddressSchema.STR_TYPE_STATE.getField());
			try
			{
				TopDocs topDocs = indexSearcher.search(filter, this.maxDoc);
				
				if(!(topDocs==null || topDocs.totalHits<=0)) {
					for(ScoreDoc doc : topDocs.scoreDocs){
						Document d = indexSearcher.getIndexReader().document(doc.doc);
						ACCountry acCountry = ACCountry.parse(d.get(AddressSchema.STR_INDEXED_COUNTRY.getField()));
						if(!countries.contains(acCountry))
							countries.add(acCountry);
					}
				}
			}
			catch (IOException e)
			{
			
			}
		}
		return countries;
	}

	/**
	 * Unlike getStates(GeoCode, int), this needs the indexed admin geohash to equal the cell
	 * string exactly, so only state documents indexed under that exact cell match.
	 */
	private List<State> getWithinStates(GeoCode coord, int geohashLength)
	{
		if (this.indexSearcher == null)
			return null;
		String geohash = GeohashHelper.getGeohash(coord.getLatitude(), coord.getLongitude(),
				geohashLength);
		Query tmpQuery = new TermQuery(new Term(AddressSchema.STR_INDEXED_ADMIN_GEOHASH
                .getField(),geohash));
		Query filter = getTypeFilteredQuery(tmpQuery, AddressSchema.STR_TYPE_STATE.getField());
		return getStatesByQuery(filter);
	}

	/**
	 * Returns one State per matching document, with no deduplication and no check for a blank
	 * name; null when the search or a document read fails.
	 */
	private List<State> getStatesByQuery(Query query) {
		try
		{
			DocIdsCollector collector = new DocIdsCollector();
			this.indexSearcher.search(query,collector);
			List<Integer> topDocs = collector.getIds();
			List<State> states = new ArrayList<State>();
			for (int docId:topDocs)
			{
				Document d = this.indexSearcher.getIndexReader().document(docId);
				String na = d.get(AddressSchema.STR_INDEXED_COUNTRY.getField());
				State state = new State(na,Doc2GeocodedAddressHelper.getShortStateName(d,null),Doc2RichAddressHelper.getState(d, null));
				states.add(state);
			}

			return states;
		}
		catch (IOException e)
		{
			// TODO put log there
		}
		return null;
	}



	/**
	 * Returns the doc ids of the cities (at most QUERY_NEARBY_CITY_NUM) in the geohash cells
	 * covering the nearby radii around the given location, trying the smaller radius first.
	 * @param coord
	 * @return
	 */
	public List<Integer> getNearbyCityDocIds(GeoCode coord)
	{
		List<Integer> result = new ArrayList<Integer>();
		for(int i=0;i<NEARBY_STATE_RADIUS.length;++i)
		{
			double angle = DistanceUtils.dist2Degrees(NEARBY_STATE_RADIUS[i],
					DistanceUtils.EARTH_MEAN_RADIUS_KM);
			List<Cell> cellList = GeohashHelper.getCircleGeohashCells(coord.getLatitude(), coord.getLongitude(),
					angle, NEARBY_STATE_GEOHASH[i]);
			
			// City and salvage-city types are ORed inside a required clause, and the cell terms
			// likewise, so a hit is a city of either type lying in one of the cells.
			BooleanQuery query = new BooleanQuery();
			BooleanQuery typeQuery = new BooleanQuery();
			typeQuery.add(new TermQuery(new Term(AddressSchema.STR_INDEXED_TYPE.getField(),
					AddressSchema.STR_TYPE_CITY.getField())),Occur.SHOULD);
			typeQuery.add(new TermQuery(new Term(AddressSchema.STR_INDEXED_TYPE.getField(),
					AddressSchema.STR_TYPE_SALVAGE_CITY.getField())),Occur.SHOULD);
			query.add(typeQuery,Occur.MUST);
			
			BooleanQuery geohashQuery = new BooleanQuery();
			for(Cell c:cellList){
				TermQuery q = new TermQuery(new Term(AddressSchema.STR_INDEXED_ADMIN_GEOHASH.getField(), c.getTokenString()));
				geohashQuery.add(q, Occur.SHOULD);
			}
			query.add(geohashQuery,Occur.MUST);
			
			try
			{
				// At most QUERY_NEARBY_CITY_NUM ids per pass. An empty pass, or one whose search
				// throws, moves on to the wider radius; the first pass with hits returns at once,
				// so ids from the two passes are never mixed.
				TopDocs topDocs = this.indexSearcher.search(query, QUERY_NEARBY_CITY_NUM);
				if(topDocs==null || topDocs.totalHits<=0)
					continue;
				for(ScoreDoc doc: topDocs.scoreDocs)
					result.add(doc.doc);
				return result;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Splits on whitespace and treats the last token as the country and the rest as the city. The
	 * last token goes to ACCountry.valueOf, so it must equal a constant name exactly, or valueOf
	 * throws IllegalArgumentException. The empty state adds no state clause, and salvage cities
	 * are included.
	 */
	public List<Integer> getExactCityCountry(String cityWithCountry, int limit) throws IOException {
		List<Integer> docIds = new ArrayList<Integer>();
		String[] tokens = StringUtils.split(cityWithCountry);
		if (tokens != null && tokens.length > 1)
		{
			String city = StringUtils.join(tokens, ' ', 0, tokens.length - 1);
			String state = "";
			String countryName = tokens[tokens.length - 1];
			Query query = buildExactCityQuery(city, state, ACCountry.valueOf(countryName));
			return LuceneDocHelper.getDocIds(indexSearcher.search(query, limit));
		}
		return docIds;
	}
}
