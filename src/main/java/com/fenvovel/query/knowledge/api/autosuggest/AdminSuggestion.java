/*
 * Builds Lucene queries against the admin-area index and turns the matching documents into
 * suggestions for cities, states, counties, localities and postal codes. Each public suggest
 * method combines the instance's search terms with the user location, the request's data sources
 * and the requested countries. The query goes to getTopDocIds, or straight to adminSearcher, to
 * get document ids. Those ids are then loaded by retrieveGeocodedAddress and wrapped as
 * KnowledgeSuggestion or Suggestion objects. The searchers, the schema name, the type mapping and
 * the country list are static and are set once when the class loads, so every instance shares
 * them.
 */
package com.fenvovel.query.knowledge.api.autosuggest;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.commons.datatypes.AddressDataSource;
import com.fenvovel.onboard.commons.datatypes.GeoAdminArea;
import com.fenvovel.onboard.commons.request.ServiceRequest;
import com.fenvovel.onboard.commons.utils.Doc2GeocodedAddressHelper;
import com.fenvovel.onboard.commons.utils.GeohashHelper;
import com.fenvovel.onboard.commons.utils.LuceneQueryHelper;
import com.fenvovel.onboard.commons.utils.UnifiedLuceneQueryHelper;
import com.fenvovel.onboard.search.address.commands.querybuilder.LuceneQueryBuilder;
import com.fenvovel.onboard.search.address.datatype.AddressType;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.searchers.AddressAdminSearcher;
import com.fenvovel.onboard.search.searchers.AreaAddressSearcherFactory;
import com.fenvovel.onboard.search.unifiedautosuggest.address.GeocoderSuggestionQueryHelper;
import com.fenvovel.query.knowledge.address.multifield.ExtendAdminCandidateGenerator;
import com.fenvovel.search.knowledge.util.KnowledgeUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.NumericRangeQuery;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TimeLimitingCollector;
import org.apache.lucene.search.TopDocs;

/**
 * Each instance holds one query context: search terms, location, locale, and optionally the
 * request and countries. The suggest methods read that context and change none of it, so one
 * instance can run several suggestion kinds in turn.
 */
public class AdminSuggestion {
  /**
   * Result caps passed to getTopDocIds by the suggest*Docs methods. Each kind of suggestion
   * returns at most two ids.
   */
  private static final int NEARBY_CITY_SIZE = 2;

  private static final int NEARBY_ZIP_SIZE = 2;

  private static final int POPULAR_CITY_SIZE = 2;

  private static final int POPULAR_STATE_SIZE = 2;

  private static final int FULL_ZIP_SIZE = 2;

  /**
   * Radii handed to GeohashHelper.getGeohashBlocksByRadius. The first bounds the inner, more
   * strongly boosted ring and the second the outer ring in getNearbyGeoQuery.
   */
  private static final double RADIUS_TIER_1 = 40;

  private static final double RADIUS_TIER_2 = 80;

  /**
   * suggestFarawayCity requires the longest search term to be longer than these lengths: more than
   * 1 character in CN/TW and more than 2 elsewhere.
   */
  private static final int CN_CITY_NAME_LENGTH = 1;

  private static final int CITY_NAME_LENGTH = 2;

  /**
   * Caps the raw search in suggestFarawayCity(int), so it returns at most one document id whatever
   * number is passed.
   */
  private static final int FARAWAY_CITY_RECALL_SIZE = 1;

  /**
   * Lower bounds and shared exclusive upper bound of the two priority ranges in
   * suggestFarawayCity(int). A priority of 2.0 falls in both ranges and gains two score boosts,
   * 0.5 falls only in the first, and 50.0 or above falls in neither.
   */
  private static final float CITY_POPULARITY_BOOST_LEVEL1 = 0.1F;
  private static final float CITY_POPULARITY_BOOST_LEVEL2 = 1.0F;
  private static final float CITY_POPULARITY_BOOST_MAX = 50.0F;

  /**
   * Each element is tried as a separate query text. The string-splitting methods cut each element
   * on whitespace.
   */
  private Set<String> searchTerms;
  private GeoCode userLocation;
  private Locale locale;
  /**
   * Null when built with the three-argument constructor. addZipTypeQuery then falls back to plain
   * postal codes, and the helpers receive a null request.
   */
  private SuggestionRequest request;
  /**
   * Null or empty means buildTopCityLocalityQuery adds no country clause.
   */
  private List<ACCountry> countries=null;

  /**
   * Restricts county suggestions in addCountyPrefixQuery to these countries.
   */
  private static List<ACCountry> specialCountries = new ArrayList<ACCountry>();
  /**
   * Maps the stored type field of an index document to the AddressType used to build a
   * GeoCodedAddress. All three postal-code variants map to ZIP, and unmapped types fall back to
   * CITY in retrieveGeocodedAddress.
   */
  static Map<String, AddressType> addressTypeMapping = new HashMap<String, AddressType>();

  static IndexSearcher adminSearcher = null;
  static AddressAdminSearcher adminAdressSearcher = null;
  static ExtendAdminCandidateGenerator adminCandidateGenerator = null;
  private static String schemaName=null;
  static {
    // Runs once at class load. An exception thrown by the searcher factory here surfaces as
    // ExceptionInInitializerError, and the class cannot be used afterwards.
    addressTypeMapping.put("city", AddressType.CITY);
    addressTypeMapping.put("state", AddressType.STATE);
    addressTypeMapping.put("postalcode", AddressType.ZIP);
    addressTypeMapping.put("rich_postalcode", AddressType.ZIP);
    addressTypeMapping.put("rich_postalcode_lat", AddressType.ZIP);
    addressTypeMapping.put("county", AddressType.COUNTY);
    addressTypeMapping.put("locality", AddressType.LOCALITY);

    specialCountries.add(ACCountry.NORWAY);
    specialCountries.add(ACCountry.NETHERLANDS);
    specialCountries.add(ACCountry.NETHERLANDS);
    specialCountries.add(ACCountry.SWEDEN);
    specialCountries.add(ACCountry.BELARUS);
    specialCountries.add(ACCountry.TURKEY);
    specialCountries.add(ACCountry.DENMARK);

    // adminSearcher and adminAdressSearcher come from the same factory call chain. Document ids
    // returned by searches on the first are resolved through the second in
    // retrieveGeocodedAddress.
    adminSearcher = AreaAddressSearcherFactory.getAddressAdminSearcher().getIndexSearcher();
    adminAdressSearcher = AreaAddressSearcherFactory.getAddressAdminSearcher();
    adminCandidateGenerator =
        new ExtendAdminCandidateGenerator(AreaAddressSearcherFactory.getAddressAdminSearcher().getIndexSearcher(),
            Region.getCurrentRegion());
    schemaName=AddressSchema.getAdminCenterSchemaName();
  }

  /**
   * Leaves request and countries null, so zip type filtering uses only the plain postal code type
   * and no country clause is added to top-city queries.
   */
  public AdminSuggestion(Set<String> terms, GeoCode userLocation, Locale locale) {
    this.searchTerms = terms;
    this.userLocation = userLocation;
    this.locale = locale;
  }

  /**
   * Reads latitude, longitude and locale from the request, so request must not be null here.
   */
  public AdminSuggestion(Set<String> terms,List<ACCountry> countries, SuggestionRequest request) {

    this(terms, new GeoCode(request.getUserLat(), request.getUserLon()), request.getLocale());

    this.request = request;
    this.countries=countries;
  }

  /**
   * Succeeds only for multi-word input. The first search term decides: if it is a single word, the
   * result is empty at once. Otherwise suggestCityZip runs over all terms, and the loop moves on
   * to the next term only when that returns no ids or null.
   */
  public List<KnowledgeSuggestion> suggestNearbyCityWithZip() throws IOException, ParseException {

    for (String searchTerm : searchTerms) {
      if (searchTerm.split("\\s+").length <= 1) {
        return Collections.emptyList();
      } else {
        // suggestCityZip may return null, and CollectionUtils.isEmpty treats null as empty, so
        // null simply lets the loop continue.
        List<Integer> cityZipDocs = suggestCityZip(searchTerms, userLocation);

        List<KnowledgeSuggestion> suggestions = new ArrayList<KnowledgeSuggestion>();

        if (!CollectionUtils.isEmpty(cityZipDocs)) {
          suggestions.addAll(generateAdminSuggestion(KnowledgeSuggestionType.NEARBY_CITY_ZIP, cityZipDocs));
          return suggestions;
        }
      }

    }

    return Collections.emptyList();

  }

  /**
   * Reads each search term as "city country" and tries every split point in order. The first split
   * that yields any hit wins, and at most two suggestions are returned.
   */
  public List<KnowledgeSuggestion> suggestCityCountry() throws TimeLimitingCollector.TimeExceededException, IOException {
    String cityName;
    String countryName;
    for (String searchTerm : searchTerms) {
      String[] sourceStr = searchTerm.split("\\s+");
      // For "new york us" the split at i=0 tries city "new" with country "york us", and the split
      // at i=1 tries city "new york" with country "us". A one-word term has no split point and is
      // skipped.
      for (int i = 0; i < sourceStr.length - 1; i++) {
        cityName = StringUtils.join(sourceStr, " ", 0, i + 1);
        countryName = StringUtils.join(sourceStr, " ", i + 1, sourceStr.length);
        BooleanQuery query = new BooleanQuery();
        Set<String> terms = new HashSet<String>();
        terms.add(cityName);
        SuggestionQueryHelper.addCityPrefixQuery(query, terms, schemaName);
        addCountryTermAndPrefixQuery(query, countryName, userLocation);
        // Unlike suggestCityState, the query is first passed through the request's area filter, so
        // request must be set.
        List<Integer> docIds = getTopDocIds(GeocoderSuggestionQueryHelper.getAreaFilterQuery(query, request), 2);
        List<KnowledgeSuggestion> suggestions = new ArrayList<KnowledgeSuggestion>();
        if (!CollectionUtils.isEmpty(docIds)) {
          suggestions.addAll(generateAdminSuggestion(KnowledgeSuggestionType.CITY_COUNTRY, docIds));
        }
        if (!suggestions.isEmpty()) {
          return suggestions;
        }
      }
    }
    return Collections.emptyList();
  }

  /**
   * Adds one MUST clause that the country field must satisfy. If the text parses as a country, its
   * lowercased ISO2 code is matched exactly. The first schema term of the text is also matched
   * both as a prefix and exactly.
   */
  private static void addCountryTermAndPrefixQuery(BooleanQuery query, String text, GeoCode loc)
      throws IOException {

    BooleanQuery boolQuery = new BooleanQuery();
    // When neither the parse nor the schema terms add a clause, the MUST clause is an empty
    // BooleanQuery, which matches no document, so the whole query returns nothing.
    if ((KnowledgeUtil.getInstance().parseACCountry(text) != null) && (KnowledgeUtil.getInstance()
        .parseACCountry(text).getIso2Name() != null)) {
      String countryStr = KnowledgeUtil.getInstance().parseACCountry(text).getIso2Name();

      boolQuery.add(new TermQuery(new Term(AddressSchema.STR_INDEXED_COUNTRY.getField(), countryStr.toLowerCase(
          Locale.ROOT))), BooleanClause.Occur.SHOULD);
    }

    // Only the first term returned for the field is used. A multi-word country text therefore
    // contributes only its first term.
    List<String> terms = LuceneQueryHelper
        .getTermsBySchema(AddressSchema.STR_INDEXED_COUNTRY.getField(), text, schemaName);
    if (terms.size() > 0) {

      boolQuery.add(new PrefixQuery(new Term(AddressSchema.STR_INDEXED_COUNTRY.getField(), terms.get(0))),
              BooleanClause.Occur.SHOULD);

      boolQuery.add(new TermQuery(new Term(AddressSchema.STR_INDEXED_COUNTRY.getField(), terms.get(0))),
              BooleanClause.Occur.SHOULD);

    }
    // The inner clauses are all SHOULD, so a document must satisfy at least one of them.
    query.add(boolQuery, BooleanClause.Occur.MUST);
  }

  /**
   * Same split-point search as suggestCityCountry, but it matches the trailing words against the
   * state field and applies no area filter.
   */
  public List<KnowledgeSuggestion> suggestCityState() throws IOException {
    String cityName;
    String stateName;
    for (String searchTerm : searchTerms) {
      String[] sourceStr = searchTerm.split("\\s+");
      for (int i = 0; i < sourceStr.length - 1; i++) {
        cityName = StringUtils.join(sourceStr, " ", 0, i + 1);
        stateName = StringUtils.join(sourceStr, " ", i + 1, sourceStr.length);
        BooleanQuery query = new BooleanQuery();
        Set<String> terms = new HashSet<String>();
        terms.add(cityName);
        SuggestionQueryHelper.addCityPrefixQuery(query, terms, schemaName);
        addStateTermAndPrefixQuery(query, stateName, userLocation);
        List<Integer> docIds = getTopDocIds(query, 2);
        List<KnowledgeSuggestion> suggestions = new ArrayList<KnowledgeSuggestion>();
        if (!CollectionUtils.isEmpty(docIds)) {
          suggestions.addAll(generateAdminSuggestion(KnowledgeSuggestionType.CITY_STATE, docIds));
        }
        if (!suggestions.isEmpty()) {
          return suggestions;
        }
      }
    }
    return Collections.emptyList();
  }

  /**
   * States whose field starts with a search term, capped at POPULAR_STATE_SIZE. No location or
   * popularity constraint is applied.
   */
  public List<KnowledgeSuggestion> suggestLocalState() throws IOException {
    List<Integer> popularDocs = suggestLocalStateDocs();
    List<KnowledgeSuggestion> suggestions = new ArrayList<KnowledgeSuggestion>();
    if (!CollectionUtils.isEmpty(popularDocs)) {
      suggestions.addAll(generateAdminSuggestion(KnowledgeSuggestionType.LOCAL_STATE, popularDocs));
      return suggestions;
    }
    return Collections.emptyList();
  }

  /**
   * Matches the state field by prefix and exactly on the first schema term of text. When the text
   * yields no term, the empty MUST clause makes the query match nothing.
   */
  private static void addStateTermAndPrefixQuery(BooleanQuery query, String text, GeoCode loc) throws IOException {
    List<String> terms = LuceneQueryHelper
        .getTermsBySchema(AddressSchema.STR_INDEXED_STATE_EXACT.getField(), text, schemaName);

    BooleanQuery booleanQuery = new BooleanQuery();
    if (terms.size() > 0) {

      booleanQuery.add(new PrefixQuery(new Term(AddressSchema.STR_INDEXED_STATE_EXACT.getField(), terms.get(0))),
          BooleanClause.Occur.SHOULD);

      booleanQuery.add(new TermQuery(new Term(AddressSchema.STR_INDEXED_STATE_EXACT.getField(), terms.get(0))),
          BooleanClause.Occur.SHOULD);

    }

    query.add(booleanQuery, BooleanClause.Occur.MUST);
  }

  /**
   * Uses text as-is, with no analysis or lowercasing. An exact match scores through both clauses,
   * while a partial postal code matches only the prefix clause.
   */
  private static void addZipTermAndPrefixQuery(BooleanQuery query, String text, GeoCode loc) throws IOException {

    BooleanQuery boolQuery = new BooleanQuery();
    boolQuery.add(new TermQuery(new Term(AddressSchema.STR_INDEXED_POSTALCODE.getField(), text)),
        BooleanClause.Occur.SHOULD);
    boolQuery.add(new PrefixQuery(new Term(AddressSchema.STR_INDEXED_POSTALCODE.getField(), text)),
        BooleanClause.Occur.SHOULD);

    query.add(boolQuery, BooleanClause.Occur.MUST);
  }

  /**
   * Postal codes that start with a search term, have an accepted postal type and lie within the
   * nearby geo area, capped at NEARBY_ZIP_SIZE.
   */
  public List<KnowledgeSuggestion> suggestNearbyZip() throws IOException {
    List<Integer> popularDocs = suggestNearbyZipDocs();
    List<KnowledgeSuggestion> suggestions = new ArrayList<KnowledgeSuggestion>();
    if (!CollectionUtils.isEmpty(popularDocs)) {
      suggestions.addAll(generateAdminSuggestion(KnowledgeSuggestionType.NEARBY_ZIP, popularDocs));
      return suggestions;
    }
    return Collections.emptyList();
  }

  /**
   * Suggest full zip out of area.
   *
   * @return the list
   * @throws IOException
   *           Signals that an I/O exception has occurred.
   */
  public List<KnowledgeSuggestion> suggestFarawayFullZip() throws IOException {
    // Exact postal code matches with no location constraint. The list is empty when no search term
    // has at least 3 characters.
    List<Integer> popularDocs = suggestFullZipDocs();
    List<KnowledgeSuggestion> suggestions = new ArrayList<KnowledgeSuggestion>();
    if (!CollectionUtils.isEmpty(popularDocs)) {
      suggestions.addAll(generateAdminSuggestion(KnowledgeSuggestionType.FARAWAY_FULL_ZIP, popularDocs));
      return suggestions;
    }
    return Collections.emptyList();
  }

  /**
   * Counties in the special countries whose name starts with the search terms, restricted to
   * documents flagged top, capped at two.
   */
  public List<KnowledgeSuggestion> suggestTopCounty() throws IOException {
    List<Integer> popularDocs = suggestTopCountyDocs();
    List<KnowledgeSuggestion> suggestions = new ArrayList<KnowledgeSuggestion>();
    if (!CollectionUtils.isEmpty(popularDocs)) {
      suggestions.addAll(generateAdminSuggestion(KnowledgeSuggestionType.POPULAR_COUNTY, popularDocs));
      return suggestions;
    }
    return Collections.emptyList();
  }

  /**
   * At most two ids. An empty result also arises when any term does not analyze to exactly one
   * county term.
   */
  private List<Integer> suggestTopCountyDocs() throws IOException {
    BooleanQuery query = buildTopCountyQuery(searchTerms, userLocation, countries);
    return getTopDocIds(query, 2);
  }

  /**
   * Retrieve admin sug.
   *
   * @param docIds
   *          the doc for top docs
   * @return the list
   * @throws IOException
   *           Signals that an I/O exception has occurred.
   */
  public List<Suggestion> retrieveAdminSug(List<Integer> docIds) throws IOException {
    // Unlike the KnowledgeSuggestion paths, this builds Suggestion objects with a label, tag query
    // and id taken from the address entity.
    List<GeoCodedAddress> geocodedAddresses = retrieveGeocodedAddress(docIds);
    List<Suggestion> suggestions = new ArrayList<Suggestion>();
    if (CollectionUtils.isNotEmpty(geocodedAddresses)) {
      for (GeoCodedAddress address : geocodedAddresses) {
        Suggestion sug = new Suggestion(address);
        sug.setLabel(SuggestionQueryHelper.getLabel(request, sug));
        // Addresses for which SuggestionQueryHelper.getLabel returns null or an empty string are
        // dropped, so the result can be shorter than docIds.
        if (null != sug.getLabel() && !StringUtils.isEmpty(sug.getLabel())) {
          sug.setTagQuery(SuggestionQueryHelper.getTagQuery(sug));
          sug.setId(sug.getAddress().getEntityId());
          suggestions.add(sug);
        }
      }
    }
    return suggestions;
  }

  /**
   * Localities whose exact field starts with any search term, up to limit ids. Because every
   * clause is SHOULD, an empty term set gives an empty query that matches nothing.
   */
  public List<Integer> suggestLocalityDocs(int limit) throws IOException {
    BooleanQuery query = buildLocalityQuery(searchTerms);
    return getTopDocIds(query, limit);
  }

  private BooleanQuery buildLocalityQuery(Set<String> terms) throws IOException {
    BooleanQuery query = new BooleanQuery();
    for (String term : terms) {
      Query localityQuery = LuceneQueryBuilder.prefixBuilder
          .build(AddressSchema.STR_INDEXED_LOCALITY_EXACT.getField(), term, schemaName);
      query.add(localityQuery, BooleanClause.Occur.SHOULD);
    }
    return query;
  }

  /**
   * Combines an optional area filter with an optional locality-prefix text and returns up to limit
   * ids. With a null area and a blank admin, the query has no clauses and returns nothing.
   */
  public List<Integer> suggestAdminDocs(GeoAdminArea area, String admin, int limit) throws IOException {
    BooleanQuery query = buildAdminQuery(area, admin);
    return getTopDocIds(query, limit);
  }

  /**
   * Each non-empty level of the area is a required match on its exact field. The getters of a
   * non-null area must not return null, because isEmpty is called on them directly.
   */
  private BooleanQuery buildAdminQuery(GeoAdminArea area, String admin) throws IOException {
    BooleanQuery query = new BooleanQuery();
    if (null != area) {
      if (!area.getState().isEmpty()) {
        query.add(UnifiedLuceneQueryHelper.getQueryShouldMatch(area.getState(),
            AddressSchema.STR_INDEXED_STATE_EXACT.getField(), schemaName), BooleanClause.Occur.MUST);
      }
      if (!area.getCounty().isEmpty()) {
        query.add(UnifiedLuceneQueryHelper.getQueryShouldMatch(area.getCounty(),
            AddressSchema.STR_INDEXED_COUNTY_EXACT.getField(), schemaName), BooleanClause.Occur.MUST);
      }
      if (!area.getCity().isEmpty()) {
        query.add(UnifiedLuceneQueryHelper.getQueryShouldMatch(area.getCity(),
            AddressSchema.STR_INDEXED_CITY_EXACT.getField(), schemaName), BooleanClause.Occur.MUST);
      }
      if (!area.getBuildUp().isEmpty()) {
        query.add(UnifiedLuceneQueryHelper.getQueryShouldMatch(area.getBuildUp(),
            AddressSchema.STR_INDEXED_LOCALITY_EXACT.getField(), schemaName), BooleanClause.Occur.MUST);
      }
      // The most specific non-empty level sets the required document type. With state and city set
      // but no build-up, type is the city field's name, so only city documents match. The field
      // name itself is used as the type value.
      String type = "";
      if (!area.getBuildUp().isEmpty()) {
        type = AddressSchema.STR_INDEXED_LOCALITY.getField();
      } else if (!area.getCity().isEmpty()) {
        type = AddressSchema.STR_INDEXED_CITY.getField();
      } else if (!area.getCounty().isEmpty()) {
        type = AddressSchema.STR_INDEXED_COUNTY.getField();
      } else if (!area.getState().isEmpty()) {
        type = AddressSchema.STR_INDEXED_STATE.getField();
      }

      if (StringUtils.isNotBlank(type)) {
        query.add(UnifiedLuceneQueryHelper.getQueryShouldMatch(type, AddressSchema.STR_INDEXED_TYPE.getField(),
            schemaName), BooleanClause.Occur.MUST);
      }
    }
    // The admin text is applied as a locality prefix only when no build-up is given. For area
    // {state, city} and admin "spr", the query requires state, city, city type and a locality
    // starting with "spr".
    if (StringUtils.isNotBlank(admin)) {
      if (null == area || area.getBuildUp().isEmpty()) {
        query.add(UnifiedLuceneQueryHelper
            .getQueryPrefixMatch(admin, AddressSchema.STR_INDEXED_LOCALITY_EXACT.getField(), schemaName,
                BooleanClause.Occur.MUST), BooleanClause.Occur.MUST);
      }
    }

    return query;
  }

  /**
   * The countries parameter is not read. County results are limited to specialCountries inside
   * addCountyPrefixQuery instead.
   */
  private BooleanQuery buildTopCountyQuery(Set<String> terms, GeoCode location, List<ACCountry> countries)
      throws IOException {
    BooleanQuery query = new BooleanQuery();
    addCountyPrefixQuery(query, terms, location);
    // As a MUST clause, this keeps only documents flagged top and also adds to their score.
    query.add(getPopularityBoostQuery(), BooleanClause.Occur.MUST);

    return query;
  }

  /**
   * Popular city or locality matches, tagged POPULAR_CITY and capped at POPULAR_CITY_SIZE.
   */
  public List<KnowledgeSuggestion> suggestTopCity() throws IOException {
    List<Integer> popularDocs = suggestTopCityDocs();
    List<KnowledgeSuggestion> suggestions = new ArrayList<KnowledgeSuggestion>();
    if (!CollectionUtils.isEmpty(popularDocs)) {
      suggestions.addAll(generateAdminSuggestion(KnowledgeSuggestionType.POPULAR_CITY, popularDocs));
      return suggestions;
    }
    return Collections.emptyList();
  }

  /**
   * Uses generateNearByAdminSuggestion, so each result is tagged popular or plain nearby city
   * according to the address's top flag rather than a fixed type.
   */
  public List<KnowledgeSuggestion> suggestNearbyCity() throws IOException {
    List<Integer> popularDocs = suggestNearbyCityDocs();
    List<KnowledgeSuggestion> suggestions = new ArrayList<KnowledgeSuggestion>();
    if (!CollectionUtils.isEmpty(popularDocs)) {
      suggestions.addAll(generateNearByAdminSuggestion(popularDocs));
      return suggestions;
    }
    return Collections.emptyList();
  }

  /**
   * Suggest popular city admins.
   *
   * @return the list
   * @throws TimeExceededException
   *           the time exceeded exception
   * @throws IOException
   *           Signals that an I/O exception has occurred.
   */
  public List<Integer> suggestTopCityDocs() throws TimeLimitingCollector.TimeExceededException, IOException {
    // No location constraint applies here. Ranking comes from the popularity flag and, when
    // countries are given, the country boost.
    BooleanQuery query = buildTopCityLocalityQuery(searchTerms, userLocation, countries);
    return getTopDocIds(query, POPULAR_CITY_SIZE);
  }

  /**
   * Suggest popular state admins.
   *
   * @return the list
   * @throws TimeExceededException
   *           the time exceeded exception
   * @throws IOException
   *           Signals that an I/O exception has occurred.
   */
  public List<Integer> suggestLocalStateDocs() throws TimeLimitingCollector.TimeExceededException, IOException {
    // State prefix matches only. The user location is passed but not used by the query.
    BooleanQuery query = buildLocalStateQuery(searchTerms, userLocation);
    return getTopDocIds(query, POPULAR_STATE_SIZE);
  }

  /**
   * Suggest nearby city admins.
   *
   * @return the list
   * @throws TimeExceededException
   *           the time exceeded exception
   * @throws IOException
   *           Signals that an I/O exception has occurred.
   */
  public List<Integer> suggestNearbyCityDocs() throws TimeLimitingCollector.TimeExceededException, IOException {
    // Cities whose name starts with a search term and that lie within the outer geo radius, with
    // closer and popular ones scored higher.
    BooleanQuery query = buildNearbyCityQuery(searchTerms, userLocation);
    return getTopDocIds(query, NEARBY_CITY_SIZE);
  }

  /**
   * Suggest nearby zip admins.
   *
   * @return the list
   * @throws TimeExceededException
   *           the time exceeded exception
   * @throws IOException
   *           Signals that an I/O exception has occurred.
   */
  public List<Integer> suggestNearbyZipDocs() throws TimeLimitingCollector.TimeExceededException, IOException {
    // Location must be non-null, because getNearbyGeoQuery reads its latitude and longitude.
    BooleanQuery query = buildNearbyZipQuery(searchTerms, userLocation);
    return getTopDocIds(query, NEARBY_ZIP_SIZE);
  }

  /**
   * Suggest full zip docs. The longest search term must have at least 3 characters.
   *
   * @return the list
   * @throws TimeExceededException
   *           the time exceeded exception
   * @throws IOException
   *           Signals that an I/O exception has occurred.
   */
  public List<Integer> suggestFullZipDocs() throws TimeLimitingCollector.TimeExceededException, IOException {

    boolean valid = false;
    int minimalZipSize = 3;

    // For terms {"94", "9410"} the longest length is 4, so the query runs. For {"94"} it is 2 and
    // the result is empty.
    int zipSize = maxSearchTermLength(searchTerms);
    if (zipSize >= minimalZipSize) {
      valid = true;
    }

    if (valid) {
      BooleanQuery query = buildFullZipQuery(searchTerms, userLocation);
      return getTopDocIds(query, FULL_ZIP_SIZE);
    }
    return Collections.emptyList();
  }

  /**
   * Calculate max length of search terms.
   *
   * @param terms
   *          the terms to calculate.
   * @return the max length of search terms.
   */
  private int maxSearchTermLength(Set<String> terms) {
    // An empty set yields 0, which fails every length threshold in the callers.
    int size = 0;

    if (terms.size() > 0) {
      for (String term : terms) {
        if (term.length() > size) {
          size = term.length();
        }
      }
    }
    return size;
  }

  /**
   * Suggest a matching city regardless of its distance from the user.
   * The longest search term must have at least 2 characters for CN/TW and at least 3 elsewhere.
   *
   * @return the list
   * @throws IOException
   *           Signals that an I/O exception has occurred.
   */
  public List<KnowledgeSuggestion> suggestFarawayCity() throws IOException {
    List<Integer> popularDocs = null;

    List<KnowledgeSuggestion> suggestions = new ArrayList<KnowledgeSuggestion>();
    // With "par" outside CN/TW, the length is 3 > 2 and the search runs. With "pa" it is 2, and an
    // empty list comes back.
    int inputSize = maxSearchTermLength(searchTerms);
    if (Region.is(Region.CN) || Region.is(Region.TW)) {
      if (inputSize > (CN_CITY_NAME_LENGTH) && !containsPopularCity(suggestions)) {
        // Returns at most one id because the search is capped by FARAWAY_CITY_RECALL_SIZE. An
        // empty id list produces no suggestions.
        popularDocs = suggestFarawayCity(2);
        suggestions.addAll(generateFarawayAdminSuggestion(popularDocs));
      }

    } else {
      if (inputSize > (CITY_NAME_LENGTH) && !containsPopularCity(suggestions)) {
        popularDocs = suggestFarawayCity(2);
        suggestions.addAll(generateFarawayAdminSuggestion(popularDocs));
      }
    }

    return suggestions;
  }

  /**
   * Splits results by the address's top flag: top addresses become NEARBY_POPULAR_CITY and the
   * rest NEARBY_CITY.
   */
  private List<KnowledgeSuggestion> generateNearByAdminSuggestion(List<Integer> docs) throws IOException {
    List<KnowledgeSuggestion> suggestions = new ArrayList<KnowledgeSuggestion>();
    List<GeoCodedAddress> addresses = retrieveGeocodedAddress(docs);
    for (GeoCodedAddress address : addresses) {
      if (address.isTop()) {
        suggestions.add(new KnowledgeSuggestion(KnowledgeSuggestionType.NEARBY_POPULAR_CITY, address));
      } else {
        suggestions.add(new KnowledgeSuggestion(KnowledgeSuggestionType.NEARBY_CITY, address));
      }
    }

    return suggestions;
  }

  /**
   * Resolves ids with this instance's locale and request. The request is null when the
   * three-argument constructor was used.
   */
  private List<GeoCodedAddress> retrieveGeocodedAddress(List<Integer> docs) throws IOException {
    return retrieveGeocodedAddress(locale, request, docs);
  }

  /**
   * Tags every resolved address with the same type. The output follows the order of docs, minus
   * ids whose stored document is null.
   */
  private List<KnowledgeSuggestion> generateAdminSuggestion(KnowledgeSuggestionType type, List<Integer> docs)
      throws IOException {
    List<KnowledgeSuggestion> suggestions = new ArrayList<KnowledgeSuggestion>();
    List<GeoCodedAddress> addresses = retrieveGeocodedAddress(docs);
    for (GeoCodedAddress address : addresses) {
      suggestions.add(new KnowledgeSuggestion(type, address));
    }
    return suggestions;
  }

  /**
   * To GeocodedAddress.
   */
  public static List<GeoCodedAddress> retrieveGeocodedAddress(Locale locale, ServiceRequest request, List<Integer> docs)
      throws IOException {
    // Returns a new mutable list for null or empty input, so callers may add to it.
    if (docs == null || docs.isEmpty()) {
      return new ArrayList<GeoCodedAddress>();
    }
    List<GeoCodedAddress> geocodedAddress = new ArrayList<GeoCodedAddress>();

    for (Integer doc : docs) {
      // Ids must come from the same index as adminSearcher. Both searchers are obtained from the
      // same factory at class load.
      Document result = adminAdressSearcher.getIndexSearcher().doc(doc);
      if (result == null) {
        continue;
      }
      String type = result.get(AddressSchema.STR_INDEXED_TYPE.getField());
      // For a stored type of "rich_postalcode_lat", the mapping gives ZIP. A missing or unknown
      // type such as "country" becomes CITY.
      AddressType addressType = addressTypeMapping.get(type);
      if (addressType == null) {
        addressType = AddressType.CITY;
      }
      geocodedAddress.add(Doc2GeocodedAddressHelper.doc2GeocodedAddress(result, addressType, locale, request));
    }
    return geocodedAddress;
  }

  /**
   * True as soon as any suggestion reports itself popular. An empty list yields false.
   */
  private static boolean containsPopularCity(List<KnowledgeSuggestion> suggestions) {
    for (KnowledgeSuggestion sug : suggestions) {
      if (sug.isPopular()) {
        return true;
      }
    }
    return false;
  }

  /**
   * Same as generateAdminSuggestion with FARAWAY_CITY, but it calls the static resolver directly
   * with this instance's locale and request.
   */
  private List<KnowledgeSuggestion> generateFarawayAdminSuggestion(List<Integer> docs) throws IOException {
    List<KnowledgeSuggestion> suggestions = new ArrayList<KnowledgeSuggestion>();
    List<GeoCodedAddress> addresses = retrieveGeocodedAddress(locale, request, docs);
    for (GeoCodedAddress address : addresses) {
      suggestions.add(new KnowledgeSuggestion(KnowledgeSuggestionType.FARAWAY_CITY, address));
    }
    return suggestions;
  }

  /**
   * All ranked id lookups in this class go through this method against the static adminSearcher.
   * The time-limit exception is declared for callers to handle.
   */
  private List<Integer> getTopDocIds(Query query, int number)
      throws TimeLimitingCollector.TimeExceededException, IOException {
    return SuggestionQueryHelper.getTopDocIds(adminSearcher, query, number);
  }

  /**
   * Requires a city-name prefix match and ranks by quantized priority. The number argument is not
   * used: the search returns only the single best hit.
   */
  public List<Integer> suggestFarawayCity(int number) throws IOException {
    BooleanQuery boolQuery=buildFarAwayCityQuery(searchTerms, userLocation);
    BooleanQuery query = new BooleanQuery();
    query.add(boolQuery,BooleanClause.Occur.MUST);
    BooleanQuery boolNumericQuery=new BooleanQuery();
    // The precision step Integer.MAX_VALUE makes each range a single clause rather than a trie
    // expansion. Both ranges are exclusive at CITY_POPULARITY_BOOST_MAX.
    boolNumericQuery.add(NumericRangeQuery.newFloatRange(AddressSchema.STR_QUANTIZED_PRIORITY.getField(), Integer.MAX_VALUE, CITY_POPULARITY_BOOST_LEVEL1, CITY_POPULARITY_BOOST_MAX, true, false), BooleanClause.Occur.SHOULD);
    boolNumericQuery.add(NumericRangeQuery.newFloatRange(AddressSchema.STR_QUANTIZED_PRIORITY.getField(), Integer.MAX_VALUE, CITY_POPULARITY_BOOST_LEVEL2, CITY_POPULARITY_BOOST_MAX, true, false), BooleanClause.Occur.SHOULD);
    // SHOULD next to a MUST only raises the score, so cities with no priority in range can still
    // be returned.
    query.add(boolNumericQuery, BooleanClause.Occur.SHOULD);

    // When totalHits is 0, the method returns an immutable empty list. Otherwise it returns a new
    // list of the returned ids.
    TopDocs hits = adminSearcher.search(query, FARAWAY_CITY_RECALL_SIZE);
    List<Integer> ret = new ArrayList<Integer>();
    if (hits.totalHits > 0) {
      for (ScoreDoc doc : hits.scoreDocs) {
        ret.add(doc.doc);
      }
    } else {
      return Collections.emptyList();
    }

    return ret;
  }

  /**
   * Splits each term into leading and trailing words and tries both a city-then-zip and a
   * zip-then-city reading at every split point. For "san jose 95" at i=0, "san" is read as the
   * city and "jose 95" as the zip, and the trailing part is not tried as a city because it
   * contains a digit. The first split that yields hits returns at most two ids. If a digit-free
   * part yields no city term, the method returns null at once.
   */
  public List<Integer> suggestCityZip(Set<String> searchTerms, GeoCode location) throws IOException {

    for (String searchTerm : searchTerms) {
      String[] sourceStr = searchTerm.split("\\s+");
      // Single-word terms have no split points, so multi-word input is needed to produce any
      // query.
      for (int i = 0; i < sourceStr.length - 1; i++) {
        BooleanQuery query = new BooleanQuery();
        BooleanQuery innerQuery=new BooleanQuery();
        String cityNameEN = StringUtils.join(sourceStr, " ",0,i+ 1);
        String zipCodeEN = StringUtils.join(sourceStr, " ", i+1, sourceStr.length);
        // city first, then zip
        if (!containsNumericOrAlphanumericTerm(cityNameEN)) {
          // The first city term must prefix-match the exact city field, and the trailing text must
          // match a postal code exactly or as a prefix.
          BooleanQuery query1 = new BooleanQuery();
          List<String> terms = LuceneQueryHelper
                  .getTermsBySchema(AddressSchema.STR_INDEXED_CITY_EXACT.getField(), cityNameEN, schemaName);
          if(terms.size()>0){
            query1.add(new PrefixQuery(new Term(AddressSchema.STR_INDEXED_CITY_EXACT.getField(),terms.get(0))), BooleanClause.Occur.MUST);
            addZipTermAndPrefixQuery(query1, zipCodeEN, location);
            innerQuery.add(query1,BooleanClause.Occur.SHOULD);
          }
          else{
            // A null return ends the whole search, including later split points and terms.
            return  null;
          }
        }

        String cityName = StringUtils.join(sourceStr, " ",0,i + 1);
        String zipCode = StringUtils.join(sourceStr, " ", i + 1, sourceStr.length);
        // zip first, then city
       if (!containsNumericOrAlphanumericTerm(zipCode)) {
         // Mirror reading: the trailing words are the city and the leading words the postal code.
         // For "95 san jose" at i=0, zip "95" and city "san jose" are tried.
         BooleanQuery query2 = new BooleanQuery();
         List<String> terms = LuceneQueryHelper
                 .getTermsBySchema(AddressSchema.STR_INDEXED_CITY_EXACT.getField(), zipCode, schemaName);
         if(terms.size()>0){
           String city=terms.get(0);
           addZipTermAndPrefixQuery(query2, cityName, location);
           query2.add(new PrefixQuery(new Term(AddressSchema.STR_INDEXED_CITY_EXACT.getField(),city)), BooleanClause.Occur.MUST);
           innerQuery.add(query2, BooleanClause.Occur.SHOULD);
         }
         else{
           return  null;
         }
      }

        // If both parts contain digits, innerQuery stays empty and this split is skipped without
        // searching.
        if (innerQuery.clauses().size() != 0) {
          query.add(innerQuery, BooleanClause.Occur.MUST);
          addZipTypeQuery(query);
          query.add(getPopularityBoostQuery(), BooleanClause.Occur.SHOULD);
          // Unlike the popularity clause, the geo clause is required, so only postal codes within
          // the outer radius are returned.
          query.add(getNearbyGeoQuery(location), BooleanClause.Occur.MUST);
          List<Integer> docs = getTopDocIds(query, 2);
          if (docs.size() != 0) {
            return docs;
          }
        }


      }
    }
    return Collections.emptyList();
  }
  /**
   * True when the string contains any digit. For example "95", "a1b" and "st 5" all qualify, and
   * "jose" does not.
   */
  private boolean containsNumericOrAlphanumericTerm(String term) {

    if(term.matches(".*\\d.*")){  //Any term containing a digit, numeric or alphanumeric
      return  true;
    }
    return false;
  }

  /**
   * Requires a city prefix match and a location in either geo ring. Popularity only adds score
   * inside the inner query.
   */
  private static BooleanQuery buildNearbyCityQuery(Set<String> terms, GeoCode location) throws IOException {
    BooleanQuery query = new BooleanQuery();
    SuggestionQueryHelper.addCityPrefixQuery(query, terms, schemaName);
    BooleanQuery inner = new BooleanQuery();
    inner.add(getNearbyGeoQuery(location), BooleanClause.Occur.MUST);
    inner.add(getPopularityBoostQuery(), BooleanClause.Occur.SHOULD);
    query.add(inner, BooleanClause.Occur.MUST);

    return query;
  }


  /**
   * A document must match the search terms as a city or as a locality prefix, and must be flagged
   * top.
   */
  private static BooleanQuery buildTopCityLocalityQuery(Set<String> terms, GeoCode location, List<ACCountry> countries) throws IOException {
    BooleanQuery query = new BooleanQuery();
    BooleanQuery cityLocality = new BooleanQuery();
    BooleanQuery cityQuery=new BooleanQuery();
    BooleanQuery locality=new BooleanQuery();
    SuggestionQueryHelper.addCityPrefixQuery(cityQuery, terms, schemaName);
    SuggestionQueryHelper.addLocalityPrefixQuery(locality, terms, schemaName);
    cityLocality.add(cityQuery, BooleanClause.Occur.SHOULD);
    cityLocality.add(locality, BooleanClause.Occur.SHOULD);
    query.add(cityLocality,BooleanClause.Occur.MUST);

    query.add(getPopularityBoostQuery(), BooleanClause.Occur.MUST);

    // With region NA and a single country such as [US], results are restricted to that country.
    // With more countries or another region, matching countries are only ranked higher.
    if(!CollectionUtils.isEmpty(countries)) {
      if(Region.is(Region.NA) && countries.size()<=1) {
        query.add(getCountriesBoostQuery(countries), BooleanClause.Occur.MUST);
      }else {
        query.add(getCountriesBoostQuery(countries), BooleanClause.Occur.SHOULD);
      }
    }
    return query;
  }

  /**
   * Location is not read. The result depends only on the state prefix clauses from
   * SuggestionQueryHelper.
   */
  private static BooleanQuery buildLocalStateQuery(Set<String> terms, GeoCode location) throws IOException {
    BooleanQuery query = new BooleanQuery();
    SuggestionQueryHelper.addStatePrefixQuery(query, terms, schemaName);

    return query;
  }

  /**
   * Only a city prefix clause. Distance plays no part, and popularity is added by
   * suggestFarawayCity(int).
   */
  private static BooleanQuery buildFarAwayCityQuery(Set<String> terms, GeoCode location) throws IOException {
    BooleanQuery query = new BooleanQuery();
    SuggestionQueryHelper.addCityPrefixQuery(query, terms, schemaName);

    return query;
  }

  /**
   * build nearby zip query.
   *
   * @param terms
   *          the terms
   * @return the boolean query
   */
  private BooleanQuery buildNearbyZipQuery(Set<String> terms, GeoCode location) {
    // The postal code must start with a search term (a PrefixQuery), be of an accepted postal
    // type, and lie within the nearby geo area.
    BooleanQuery query = new BooleanQuery();
    addZipPrefixQuery(query, terms, location);
    query.add(getNearbyGeoQuery(location), BooleanClause.Occur.MUST);
    return query;
  }

  /**
   * Builds the full zip query.
   *
   * @param terms
   *          the terms
   * @return the boolean query
   */
  private BooleanQuery buildFullZipQuery(Set<String> terms, GeoCode location) {
    // Wraps addZipQuery with no geo or popularity clause, so matches can lie anywhere.
    BooleanQuery query = new BooleanQuery();
    addZipQuery(query, terms, location);
    return query;
  }

  /**
   * Adds the zip prefix query.
   *
   * @param query
   *          the query
   * @param terms
   *          the terms
   * @param location
   *          the location
   */
  private void addZipPrefixQuery(BooleanQuery query, Set<String> terms, GeoCode location) {
    // Each term yields "postal code starts with term AND accepted postal type", and the terms are
    // ORed. The terms are used raw, without analysis.
    BooleanQuery inner = new BooleanQuery();
    for (String term : terms) {
      BooleanQuery zipQuery = new BooleanQuery();
      zipQuery.add(new PrefixQuery(new Term(AddressSchema.STR_INDEXED_POSTALCODE.getField(), term)),
          BooleanClause.Occur.MUST);
      addZipTypeQuery(zipQuery);
      inner.add(zipQuery, BooleanClause.Occur.SHOULD);
    }
    query.add(inner, BooleanClause.Occur.MUST);
  }

  /**
   * The accepted postal types depend on the request's data sources. Both rich sources accept all
   * three types. Only the rich zipcode source accepts rich_postalcode or postalcode, and only the
   * rich zipcode lat source accepts rich_postalcode_lat or postalcode. Anything else, including a
   * null request, accepts postalcode only.
   */
  private void addZipTypeQuery(BooleanQuery query) {

    BooleanQuery innerMLALO = new BooleanQuery();
    innerMLALO.add(new TermQuery(new Term(AddressSchema.STR_INDEXED_TYPE.getField(), "rich_postalcode_lat")),
        BooleanClause.Occur.SHOULD);
    innerMLALO.add(new TermQuery(new Term(AddressSchema.STR_INDEXED_TYPE.getField(), "postalcode")),
        BooleanClause.Occur.SHOULD);

    BooleanQuery innerPALO = new BooleanQuery();
    innerPALO.add(new TermQuery(new Term(AddressSchema.STR_INDEXED_TYPE.getField(), "rich_postalcode")),
        BooleanClause.Occur.SHOULD);
    innerPALO.add(new TermQuery(new Term(AddressSchema.STR_INDEXED_TYPE.getField(), "postalcode")),
        BooleanClause.Occur.SHOULD);

    BooleanQuery innerAll = new BooleanQuery();
    innerAll.add(new TermQuery(new Term(AddressSchema.STR_INDEXED_TYPE.getField(), "rich_postalcode")),
        BooleanClause.Occur.SHOULD);
    innerAll.add(new TermQuery(new Term(AddressSchema.STR_INDEXED_TYPE.getField(), "rich_postalcode_lat")),
        BooleanClause.Occur.SHOULD);
    innerAll.add(new TermQuery(new Term(AddressSchema.STR_INDEXED_TYPE.getField(), "postalcode")),
        BooleanClause.Occur.SHOULD);
    // The three alternative queries are always built, but only one of them, or the plain postal
    // code term, is added as MUST.
    if (null != request && !CollectionUtils.isEmpty(request.getAddressDataSources())) {
      if (request.getAddressDataSources().contains(AddressDataSource.HERE_RICH_ZIPCODE_LAT)
          && request.getAddressDataSources().contains(AddressDataSource.HERE_RICH_ZIPCODE)) {
        query.add(innerAll, BooleanClause.Occur.MUST);
      } else {
        if (request.getAddressDataSources().contains(AddressDataSource.HERE_RICH_ZIPCODE)) {
          query.add(innerPALO, BooleanClause.Occur.MUST);
        } else {
          if (request.getAddressDataSources().contains(AddressDataSource.HERE_RICH_ZIPCODE_LAT)) {
            query.add(innerMLALO, BooleanClause.Occur.MUST);
          } else {
            query.add(new TermQuery(new Term(AddressSchema.STR_INDEXED_TYPE.getField(), "postalcode")),
                BooleanClause.Occur.MUST);
          }
        }
      }
    } else {
      query.add(new TermQuery(new Term(AddressSchema.STR_INDEXED_TYPE.getField(), "postalcode")),
          BooleanClause.Occur.MUST);
    }
  }

  /**
   * Adds the zip query.
   *
   * @param query
   *          the query
   * @param terms
   *          the terms
   * @param location
   *          the location
   */
  private void addZipQuery(BooleanQuery query, Set<String> terms, GeoCode location) {
    // Same structure as addZipPrefixQuery, but each term must equal the postal code exactly. For
    // "94105", only the code 94105 matches, not 941050.
    BooleanQuery inner = new BooleanQuery();
    for (String term : terms) {
      BooleanQuery zipQuery = new BooleanQuery();
      zipQuery.add(new TermQuery(new Term(AddressSchema.STR_INDEXED_POSTALCODE.getField(), term)),
          BooleanClause.Occur.MUST);
      addZipTypeQuery(zipQuery);
      inner.add(zipQuery, BooleanClause.Occur.SHOULD);
    }
    query.add(inner, BooleanClause.Occur.MUST);
  }

  /**
   *
   * addCountyPrefixQuery.
   */
  private void addCountyPrefixQuery(BooleanQuery query, Set<String> terms, GeoCode location) throws IOException {
    // Each term becomes "county prefix AND county type AND one of the special countries", and
    // these are ORed across terms.
    BooleanQuery outerQuery = new BooleanQuery();
    for (String countyName : terms) {
      BooleanQuery countyQuery = new BooleanQuery();
      List<String> countyList = LuceneQueryHelper
          .getTermsBySchema(AddressSchema.STR_INDEXED_COUNTY_EXACT.getField(), countyName, schemaName);
      // Each county name must analyze to exactly one term. If any search term does not, the method
      // adds an empty MUST clause instead, discarding clauses built for earlier terms, so the
      // query matches nothing.
      if (countyList.size() == 1) {
        countyQuery.add(new PrefixQuery(new Term(AddressSchema.STR_INDEXED_COUNTY_EXACT.getField(), countyList.get(0))),
            BooleanClause.Occur.MUST);
        countyQuery.add(new TermQuery(new Term(AddressSchema.STR_INDEXED_TYPE.getField(), "county")),
            BooleanClause.Occur.MUST);
        // Only special countries whose ISO2 name yields exactly one schema term are kept. If none
        // do, this empty MUST clause matches nothing.
        BooleanQuery innerCountryQuery = new BooleanQuery();
        for (ACCountry country : specialCountries) {
          List<String> countries = LuceneQueryHelper
              .getTermsBySchema(AddressSchema.STR_INDEXED_COUNTRY.getField(), country.getIso2Name(), schemaName);
          if (countries.size() == 1) {
            innerCountryQuery.add(new TermQuery(new Term(AddressSchema.STR_INDEXED_COUNTRY.getField(), countries.get(0))
            ), BooleanClause.Occur.SHOULD);
          }
        }
        countyQuery.add(innerCountryQuery, BooleanClause.Occur.MUST);
        outerQuery.add(countyQuery, BooleanClause.Occur.SHOULD);
      } else {
        query.add(new BooleanQuery(), BooleanClause.Occur.MUST);
        return;
      }
    }
    query.add(outerQuery, BooleanClause.Occur.MUST);
  }

  /**
   * Gets the nearby geo query.
   *
   * @param location
   *          the location
   * @return the nearby geo query
   */
  private static Query getNearbyGeoQuery(GeoCode location) {
    // The inner ring covers blocks within RADIUS_TIER_1 and scores boost 3. The outer ring covers
    // blocks within RADIUS_TIER_2 minus the inner ones and scores boost 2. Because both clauses
    // are SHOULD, a document outside both rings does not match once this query is used as MUST.
    BooleanQuery query = new BooleanQuery();
    List<String> innerTier = GeohashHelper
        .getGeohashBlocksByRadius(location.getLatitude(), location.getLongitude(), RADIUS_TIER_1);

    Query nearbyTier = SuggestionQueryHelper.addressGeoHashQuery(innerTier);
    nearbyTier.setBoost(3.0f);
    query.add(nearbyTier, BooleanClause.Occur.SHOULD);

    List<String> outerTier = GeohashHelper
        .getGeohashBlocksByRadius(location.getLatitude(), location.getLongitude(), RADIUS_TIER_2);
    // Removing the inner blocks keeps a near document from also matching the outer ring, so it is
    // scored once at boost 3.
    outerTier.removeAll(innerTier);
    Query nearbyOuterTier = SuggestionQueryHelper.addressGeoHashQuery(outerTier);
    nearbyOuterTier.setBoost(2.0f);
    query.add(nearbyOuterTier, BooleanClause.Occur.SHOULD);
    return query;
  }

  /**
   * Countries must have a non-null ISO2 name. An empty list yields a query with no clauses, which
   * matches nothing.
   */
  private static Query getCountriesBoostQuery(List<ACCountry> countries) {
    BooleanQuery query = new BooleanQuery();
    for (ACCountry country : countries) {
      query.add(new TermQuery(
          new Term(AddressSchema.STR_INDEXED_COUNTRY.getField(), country.getIso2Name().toLowerCase(Locale.ROOT))),
          BooleanClause.Occur.SHOULD);
    }
    query.setBoost(2.0f);
    return query;
  }

  /**
   * Gets the popularity boost query.
   *
   * @return the popularity boost query
   */
  private static Query getPopularityBoostQuery() {
    // Matches documents whose stored top field is "Y". Used as MUST, it filters and boosts; used
    // as SHOULD, it only boosts.
    Query query = new TermQuery(new Term(AddressSchema.STR_STORED_TOP.getField(), "Y"));
    query.setBoost(2.0f);
    return query;
  }

}
