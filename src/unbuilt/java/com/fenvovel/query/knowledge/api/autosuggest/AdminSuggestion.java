/*
 * Builds Lucene queries over the admin-area index to produce autosuggest entries for cities,
 * states, counties, countries and postal codes that match a lowercased search term. Each public
 * suggest method builds a BooleanQuery and fetches the top document ids, either through
 * SuggestionQueryHelper or through a collector sorted on a priority field. The query is made of
 * prefix or exact clauses on analyzed terms, geohash rings around the user location, a popularity
 * clause and postal code type filters that depend on the request. The ids are then read back as
 * GeoCodedAddress objects and wrapped in KnowledgeSuggestion values of the chosen type. Searchers,
 * the type mapping, the county country list and the schema name are static and set once in the
 * static initializer, so every instance shares them. Each instance holds only the term, user
 * location, locale, request and optional country filter.
 */
package com.fenvovel.query.knowledge.api.autosuggest;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.commons.datatypes.AddressDataSource;
import com.fenvovel.onboard.commons.request.ServiceRequest;
import com.fenvovel.onboard.commons.utils.Doc2GeocodedAddressHelper;
import com.fenvovel.onboard.commons.utils.LuceneQueryHelper;
import com.fenvovel.onboard.search.address.datatype.AddressType;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.searchers.AddressAdminSearcher;
import com.fenvovel.onboard.search.searchers.AddressSearcherFactory;
import com.fenvovel.onboard.search.searchers.POISearcher;
import com.fenvovel.onboard.search.searchers.SearcherFactory;
import com.fenvovel.query.knowledge.address.multifield.AdminCandidateGenerateHelper;
import com.fenvovel.query.knowledge.address.multifield.ExtendAdminCandidateGenerator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TimeLimitingCollector;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.TopFieldCollector;

public class AdminSuggestion {

    /**
     * Caps on how many document ids each search asks for; they are passed as topDocNum to
     * getTopDocIds.
     */
    private static final int NEARBY_CITY_SIZE = 2;
    private static final int NEARBY_ZIP_SIZE = 2;
    private static final int POPULAR_CITY_SIZE = 2;
    private static final int FULL_ZIP_SIZE = 2;
    /**
     * Radii for the inner and outer geohash rings in getNearbyGeoQuery, in whatever unit
     * getGeohashBlocksByRadius expects; the outer ring keeps only blocks not already in the inner
     * one.
     */
    private static final double RADIUS_TIER_1 = 40;
    private static final double RADIUS_TIER_2 = 80;
    
    /**
     * suggestFarawayCity only searches when the term is longer than these: in the CN region 2 or
     * more characters, elsewhere 3 or more, so "ab" is skipped outside CN.
     */
    private static final int CN_CITY_NAME_LENGTH = 1;
    private static final int CITY_NAME_LENGTH = 2;
    
    /**
     * Countries whose indexed country terms form the SHOULD set that county suggestions must match
     * in addCountyPrefixQuery.
     */
    private static List<ACCountry> specialCountries = new ArrayList<>();
    /**
     * Maps the indexed type field value to an AddressType; all three postal code variants become
     * ZIP, and retrieveGeocodedAddress treats missing or unmapped values as CITY.
     */
    static Map<String, AddressType> addressTypeMapping = new HashMap<>();
    static IndexSearcher adminSearcher;
    static AddressAdminSearcher adminAdressSearcher;
    static ExtendAdminCandidateGenerator adminCandidateGenerator;
    private static String schemaName;

    static {
        addressTypeMapping.put("city", AddressType.CITY);
        addressTypeMapping.put("state", AddressType.STATE);
        addressTypeMapping.put("postalcode", AddressType.ZIP);
        addressTypeMapping.put("rich_postalcode", AddressType.ZIP);
        addressTypeMapping.put("rich_postalcode_lat", AddressType.ZIP);
        addressTypeMapping.put("county", AddressType.COUNTY);
        addressTypeMapping.put("locality", AddressType.LOCALITY);
        // countries to which county suggestions are restricted
        specialCountries.add(ACCountry.NORWAY);
        specialCountries.add(ACCountry.NETHERLANDS);
        specialCountries.add(ACCountry.NETHERLANDS);
        specialCountries.add(ACCountry.SWEDEN);
        specialCountries.add(ACCountry.BELARUS);
        specialCountries.add(ACCountry.TURKEY);
        specialCountries.add(ACCountry.DENMARK);
        // Queries run through the IndexSearcher cached here, while retrieveGeocodedAddress asks
        // adminAdressSearcher for its IndexSearcher on each document lookup.
        adminSearcher = AddressSearcherFactory.getAddressAdminSearcher().getIndexSearcher();
        adminAdressSearcher = AddressSearcherFactory.getAddressAdminSearcher();
        adminCandidateGenerator = new ExtendAdminCandidateGenerator(
                AddressSearcherFactory.getAddressAdminSearcher().getIndexSearcher(),
                SearcherFactory.getPoiSearcher().getIndexSearcher(), Region.getCurrentRegion());
        // Passed to getTermsBySchema and addCityPrefixQuery so input text is analyzed the same way
        // as the admin index.
        schemaName = AddressSchema.getAdminSchemaName();
    }

    private String searchTerm;
    private GeoCode userLocation;
    private Locale locale;
    private SuggestionRequest request;
    private List<ACCountry> countries=null;

    /**
     * The term is lowercased once here because the zip TermQuery and PrefixQuery clauses use it
     * without analysis. A null term throws here. This constructor leaves request and countries
     * null, so zip queries fall back to the plain "postalcode" type and top-city queries get no
     * country clause.
     */
    public AdminSuggestion(String searchTerm, GeoCode userLocation, Locale locale) {
        this.searchTerm = searchTerm.toLowerCase();
        this.userLocation = userLocation;
        this.locale = locale;
    }

    /**
     * The user location and locale come from the request, which is kept for zip data source checks
     * and address conversion.
     */
    public AdminSuggestion(String searchTerm, List<ACCountry> countries,SuggestionRequest request) {
        this(searchTerm, new GeoCode(request.getUserLat(), request.getUserLon()), request.getLocale());
        this.request = request;
        this.countries=countries;
    }

    public List<KnowledgeSuggestion> suggestCity() throws IOException {

        List terms = AdminCandidateGenerateHelper.getTokens(searchTerm, null);
        // Nearby matches are split into NEARBY_POPULAR_CITY or NEARBY_CITY by
        // generateNearByAdminSuggestion.
        List<KnowledgeSuggestion> suggestions = suggestNearbyCity();
        if (terms.size() == 1) {
            return suggestions;
        }
        if (suggestions.isEmpty()) {
            return Collections.emptyList();
        }
        return suggestions;
    }
    
    /**
     * A combined city and zip needs at least two whitespace-separated tokens, e.g. "berlin 10115";
     * a single token returns an empty list without searching.
     */
    public List<KnowledgeSuggestion> suggestNearbyCityWithZip() throws IOException, ParseException {
        if (searchTerm.split("\\s+").length <= 1) {
            return Collections.emptyList();
        }
        List<Integer> docList = suggestNearbyCityZipDocs();
        List<KnowledgeSuggestion> suggestions = new ArrayList<KnowledgeSuggestion>();
        if (!CollectionUtils.isEmpty(docList)) {
            suggestions.addAll(generateAdminSuggestion(KnowledgeSuggestionType.NEARBY_CITY_ZIP, docList));
            return suggestions;
        } else {
            return Collections.emptyList();
        }
    }

	/**
	 * Tries each split of the tokens into a leading city prefix and a trailing country part,
	 * shortest city first, and returns the first split that finds anything. For "new york us" it
	 * tries city "new" with country "york us", then city "new york" with country "us". A one-token
	 * term never enters the loop and yields an empty list.
	 */
	public List<KnowledgeSuggestion> suggestCityCountry() throws TimeLimitingCollector.TimeExceededException, IOException {
		String[] terms = searchTerm.split("\\s+");
        for (int i = 0; i < terms.length - 1; i++) {
            String admin = StringUtils.join(terms, " ", 0, i + 1);
            String countryPrefix = StringUtils.join(terms, " ", i + 1, terms.length);
            BooleanQuery query = new BooleanQuery();
            SuggestionQueryHelper.addCityPrefixQuery(query, admin, schemaName);
            addCountryTermAndPrefixQuery(query,countryPrefix,userLocation);
            List<Integer> docList = getTopDocIds(query, NEARBY_CITY_SIZE);
            List<KnowledgeSuggestion> suggestions = new ArrayList<KnowledgeSuggestion>();
            if (!CollectionUtils.isEmpty(docList)) {
                suggestions.addAll(generateAdminSuggestion(KnowledgeSuggestionType.CITY_COUNTRY, docList));
            }
            if (!suggestions.isEmpty()) {
                return suggestions;
            }
        }
        return Collections.emptyList();
	}

	/**
	 * The country text gets an exact ISO2 clause when ACCountry.parse recognizes it, plus prefix
	 * and exact clauses on its first analyzed term, all as SHOULD inside one MUST group. If
	 * neither applies the group is empty, so that split matches nothing and the caller moves on to
	 * the next split.
	 */
	private static void addCountryTermAndPrefixQuery(BooleanQuery query, String state, GeoCode userLocation)
			throws IOException {
        BooleanQuery stateQuery = new BooleanQuery();
        if(ACCountry.parse(state) != null && ACCountry.parse(state).getIso2Name() != null) {
        	// Lowercased because the TermQuery compares the indexed value verbatim.
        	String locale = ACCountry.parse(state).getIso2Name();
            stateQuery.add(new TermQuery(new Term(AddressSchema.STR_INDEXED_COUNTRY.getField(), locale
                    .toLowerCase())), BooleanClause.Occur.SHOULD);
        }
        // Only the first analyzed term is used, so for multi-word country text only its first
        // token feeds the prefix and exact clauses.
        List<String> countryTerms = LuceneQueryHelper.getTermsBySchema(AddressSchema.STR_INDEXED_COUNTRY.getField(),
                state, schemaName);
        if (countryTerms.size() > 0) {
            stateQuery
                    .add(new PrefixQuery(new Term(AddressSchema.STR_INDEXED_COUNTRY.getField(), countryTerms.get(0))),
                            BooleanClause.Occur.SHOULD);
            stateQuery.add(new TermQuery(new Term(AddressSchema.STR_INDEXED_COUNTRY.getField(), countryTerms.get(0))),
                    BooleanClause.Occur.SHOULD);
        }
        query.add(stateQuery, BooleanClause.Occur.MUST);
	}

	/**
	 * Same split search as suggestCityCountry, with the trailing part read as a state;
	 * "springfield il" tries city "springfield" with state "il".
	 */
	public List<KnowledgeSuggestion> suggestCityState() throws IOException {
        String[] terms = searchTerm.split("\\s+");
        for (int i = 0; i < terms.length - 1; i++) {
            String admin = StringUtils.join(terms, " ", 0, i + 1);
            String state = StringUtils.join(terms, " ", i + 1, terms.length);
            BooleanQuery query = new BooleanQuery();
            SuggestionQueryHelper.addCityPrefixQuery(query, admin, schemaName);
            addStateTermAndPrefixQuery(query, state, userLocation);

            List<Integer> docList = getTopDocIds(query, NEARBY_CITY_SIZE);
            List<KnowledgeSuggestion> suggestions = new ArrayList<KnowledgeSuggestion>();
            if (!CollectionUtils.isEmpty(docList)) {
                suggestions.addAll(generateAdminSuggestion(KnowledgeSuggestionType.CITY_STATE, docList));
            }
            if (!suggestions.isEmpty()) {
                return suggestions;
            }
        }
        return Collections.emptyList();
    }
	
	/**
	 * The state text is analyzed and its first term is used as a prefix or an exact value. If
	 * analysis yields no terms, the MUST group stays empty and that split matches nothing.
	 */
	private static void addStateTermAndPrefixQuery(BooleanQuery query, String state, GeoCode userLocation)
            throws IOException {
        List<String> terms = LuceneQueryHelper.getTermsBySchema(AddressSchema.STR_INDEXED_STATE_EXACT.getField(), state,
                schemaName);
        BooleanQuery stateQuery = new BooleanQuery();
        if (terms.size() > 0) {
            stateQuery.add(
                    new PrefixQuery(new Term(AddressSchema.STR_INDEXED_STATE_EXACT.getField(), terms.get(0))),
                    BooleanClause.Occur.SHOULD);
            stateQuery.add(new TermQuery(new Term(AddressSchema.STR_INDEXED_STATE_EXACT.getField(), terms.get(0))),
                    BooleanClause.Occur.SHOULD);
        }
        query.add(stateQuery, BooleanClause.Occur.MUST);
    }

    /**
     * Postal codes whose value starts with the raw term and that lie within the nearby geohash
     * rings.
     */
    public List<KnowledgeSuggestion> suggestNearbyZip() throws IOException {
        List<Integer> docList = suggestNearbyZipDocs();
        List<KnowledgeSuggestion> suggestions = new ArrayList<KnowledgeSuggestion>();
        if (!CollectionUtils.isEmpty(docList)) {
            suggestions.addAll(generateAdminSuggestion(KnowledgeSuggestionType.NEARBY_ZIP, docList));
            return suggestions;
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Postal codes exactly equal to the term, with no location limit; suggestFullZipDocs applies
     * the minimum length.
     */
    public List<KnowledgeSuggestion> suggestFarawayFullZip() throws IOException {
        List<Integer> docList = suggestFullZipDocs();
        List<KnowledgeSuggestion> suggestions = new ArrayList<KnowledgeSuggestion>();
        if (!CollectionUtils.isEmpty(docList)) {
            suggestions.addAll(generateAdminSuggestion(KnowledgeSuggestionType.FARAWAY_FULL_ZIP, docList));
            return suggestions;
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Counties whose value starts with the term, flagged as top and located in one of
     * specialCountries.
     */
    public List<KnowledgeSuggestion> suggestTopCounty() throws IOException {
        List<Integer> docList = suggestTopCountyDocs();
        List<KnowledgeSuggestion> suggestions = new ArrayList<KnowledgeSuggestion>();
        if (!CollectionUtils.isEmpty(docList)) {
            suggestions.addAll(generateAdminSuggestion(KnowledgeSuggestionType.POPULAR_COUNTY, docList));
            return suggestions;
        } else {
            return Collections.emptyList();
        }
    }

    private List<Integer> suggestTopCountyDocs() throws IOException {
        Query query = buildTopCountyQuery(searchTerm, userLocation, countries);
        return getTopDocIds(query, POPULAR_CITY_SIZE);
    }

    /**
     * The popularity clause is MUST here, so only documents flagged "Y" qualify; the nearby
     * queries only add it as SHOULD for ranking.
     */
    private BooleanQuery buildTopCountyQuery(String searchTerm, GeoCode userLocation, List<ACCountry> countries) throws IOException {
        BooleanQuery query = new BooleanQuery();
        addCountyPrefixQuery(query, searchTerm, userLocation);
        // add boost
        Query boostQuery = getPopularityBoostQuery();
        query.add(boostQuery, BooleanClause.Occur.MUST);
        return query;
    }

    /**
     * Matches documents whose top field is "Y". The 2.0 boost raises their score when the clause
     * is SHOULD, and the clause filters when it is MUST.
     */
    private static Query getPopularityBoostQuery() {
        Query boostQuery = new TermQuery(new Term(AddressSchema.STR_STORED_TOP.getField(), "Y"));
        boostQuery.setBoost((float) 2.0);
        return boostQuery;
    }

    public List<KnowledgeSuggestion> suggestTopCity() throws IOException {
        List<Integer> docList = suggestTopCityDocs();
        List<KnowledgeSuggestion> suggestions = new ArrayList<KnowledgeSuggestion>();
        if (!CollectionUtils.isEmpty(docList)) {
            suggestions.addAll(generateAdminSuggestion(KnowledgeSuggestionType.POPULAR_CITY, docList));
            return suggestions;
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Cities whose name starts with the term inside the nearby rings, tagged by
     * generateNearByAdminSuggestion.
     */
    public List<KnowledgeSuggestion> suggestNearbyCity() throws IOException {
        List<Integer> docList = suggestNearbyCityDocs();
        List<KnowledgeSuggestion> suggestions = new ArrayList<KnowledgeSuggestion>();
        if (!CollectionUtils.isEmpty(docList)) {
            suggestions.addAll(generateNearByAdminSuggestion(docList));
            return suggestions;
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Top cities that match the prefix, optionally limited or boosted by the instance's countries.
     */
    public List<Integer> suggestTopCityDocs() throws TimeLimitingCollector.TimeExceededException, IOException {
        Query query = buildTopCityQuery(searchTerm, userLocation, countries);
        return getTopDocIds(query, POPULAR_CITY_SIZE);
    }

    public List<Integer> suggestNearbyCityDocs() throws TimeLimitingCollector.TimeExceededException, IOException {
        Query query = buildNearbyCityQuery(searchTerm, userLocation);
        return getTopDocIds(query, NEARBY_CITY_SIZE);
    }

    public List<Integer> suggestNearbyZipDocs() throws TimeLimitingCollector.TimeExceededException, IOException {
        Query query = buildNearbyZipQuery(searchTerm, userLocation);
        return getTopDocIds(query, NEARBY_ZIP_SIZE);
    }

    private List<Integer> suggestNearbyCityZipDocs() throws TimeLimitingCollector.TimeExceededException, IOException, ParseException {
        Query query = buildNearbyCityZipQuery(searchTerm, userLocation);
        return getTopDocIds(query, NEARBY_CITY_SIZE);
    }

    /**
     * Inputs shorter than 3 characters, such as "12", return an empty list without searching.
     */
    public List<Integer> suggestFullZipDocs() throws TimeLimitingCollector.TimeExceededException, IOException {
        // look up for zipcode only when has more than 2 letters
        if (searchTerm.length() >= 3) {
            Query query = buildFullZipQuery(searchTerm, userLocation);
            return getTopDocIds(query, FULL_ZIP_SIZE);
        }
        return Collections.emptyList();
    }

    /**
     * The region picks the minimum term length from the constants above; any hits are tagged
     * FARAWAY_CITY.
     */
    public List<KnowledgeSuggestion> suggestFarawayCity() throws IOException {
        Query query = null;
        List<KnowledgeSuggestion> suggestions = new ArrayList<KnowledgeSuggestion>();
        if (Region.is(Region.CN)){
            if (searchTerm.length() > CN_CITY_NAME_LENGTH && !containsPopularCity(suggestions)) {
                suggestions.addAll(generateFarawayAdminSuggestion(suggestFarawayCity(POPULAR_CITY_SIZE)));
            }
        } else {
            if (searchTerm.length() > CITY_NAME_LENGTH && !containsPopularCity(suggestions)) {
                suggestions.addAll(generateFarawayAdminSuggestion(suggestFarawayCity(POPULAR_CITY_SIZE)));
            }
        }
        
        return suggestions;
    }

    /**
     * The type is chosen per address: top addresses become NEARBY_POPULAR_CITY, others
     * NEARBY_CITY.
     */
    private List<KnowledgeSuggestion> generateNearByAdminSuggestion(List<Integer> docIdList) throws IOException {
        List<KnowledgeSuggestion> ans = new ArrayList<KnowledgeSuggestion>();
        List<GeoCodedAddress> addrs = retrieveGeocodedAddress(docIdList);
        for (GeoCodedAddress addr : addrs) {
            if (addr.isTop()) {
                ans.add(new KnowledgeSuggestion(KnowledgeSuggestionType.NEARBY_POPULAR_CITY, addr));
            } else {
                ans.add(new KnowledgeSuggestion(KnowledgeSuggestionType.NEARBY_CITY, addr));
            }
        }
        return ans;
    }

    /**
     * Uses this instance's locale and request; the request is null when the three-argument
     * constructor was used.
     */
    private List<GeoCodedAddress> retrieveGeocodedAddress(List<Integer> docIdList) throws IOException {
        return retrieveGeocodedAddress(locale, request, docIdList);
    }

    /**
     * Every address gets the same given type; order follows the document id list.
     */
    private List<KnowledgeSuggestion> generateAdminSuggestion(KnowledgeSuggestionType type, List<Integer> docIdList)
            throws IOException {
        List<KnowledgeSuggestion> ans = new ArrayList<KnowledgeSuggestion>();
        for (GeoCodedAddress addr : retrieveGeocodedAddress(docIdList)) {
            ans.add(new KnowledgeSuggestion(type, addr));
        }
        return ans;
    }

    /**
     * Static so callers can convert admin document ids without an instance. Null or empty input
     * gives a new empty list. Null documents are skipped, so the result can be shorter than the
     * input. The type comes from the indexed type field, e.g. "rich_postalcode_lat" becomes ZIP
     * and an unmapped "country" becomes CITY.
     */
    public static List<GeoCodedAddress> retrieveGeocodedAddress(Locale locale, ServiceRequest request,
            List<Integer> docIdList) throws IOException {
        if (docIdList == null || docIdList.isEmpty()) {
            return new ArrayList<GeoCodedAddress>();
        }
        List<GeoCodedAddress> addrs = new ArrayList<GeoCodedAddress>();
        for (int docid : docIdList) {
            Document doc = adminAdressSearcher.getIndexSearcher().doc(docid);
            if (doc == null) {
                continue;
            }
            String type = doc.get(AddressSchema.STR_INDEXED_TYPE.getField());
            AddressType addrType = addressTypeMapping.get(type);
            if (addrType == null) {
                addrType = AddressType.CITY;
            }
            GeoCodedAddress addr = Doc2GeocodedAddressHelper.doc2GeocodedAddress(doc, addrType, locale, request);
            addrs.add(addr);
        }
        return addrs;
    }
    
    /**
     * Returns true at the first popular suggestion; an empty list gives false.
     */
    private static boolean containsPopularCity(List<KnowledgeSuggestion> suggestionList) {
        for (KnowledgeSuggestion suggest : suggestionList) {
            if (suggest.isPopular()) {
                return true;
            }
        }
        return false;
    }

    private List<KnowledgeSuggestion> generateFarawayAdminSuggestion(List<Integer> docIdList) throws IOException {
    	List<KnowledgeSuggestion> ans = new ArrayList<KnowledgeSuggestion>();
    	List<GeoCodedAddress> addrs = retrieveGeocodedAddress(locale, request, docIdList);
    	for (GeoCodedAddress addr : addrs) {
    		ans.add(new KnowledgeSuggestion(KnowledgeSuggestionType.FARAWAY_CITY, addr));
    	}
        return ans;
    }

    /**
     * Every search except suggestFarawayCity(int) goes through this, using the cached
     * adminSearcher.
     */
    private List<Integer> getTopDocIds(Query query, int topDocNum) throws TimeLimitingCollector.TimeExceededException, IOException {
        return SuggestionQueryHelper.getTopDocIds(adminSearcher, query, topDocNum);
    }

    /**
     * Ranks by the "quantized_priority" float field, descending because reverse is true, instead
     * of by score. The collector keeps a single hit, so the list holds at most one id. No hits
     * gives an immutable empty list.
     */
    public List<Integer> suggestFarawayCity(int topNum) throws IOException {
    	Query query = buildFarAwayCityQuery(searchTerm, userLocation);
    	
    	List<Integer> resultDocIdList = new ArrayList<Integer>();

		SortField sortByLucene = new SortField("quantized_priority", SortField.Type.FLOAT, true);
		TopFieldCollector collector = TopFieldCollector.create(new Sort(sortByLucene), 1, false, false, false, false);
		adminSearcher.search(query, collector);
		TopDocs resultDocs = collector.topDocs();
		if (resultDocs.totalHits > 0) {
			for (ScoreDoc s : resultDocs.scoreDocs) {
				resultDocIdList.add(s.doc);
			}
		} else {
			return Collections.emptyList();
		}

		return resultDocIdList;
    }
    
    /**
     * Splits the tokens into numeric ones (the postal code) and others (the city name), joining
     * each group with spaces, so "berlin 10115" gives city "berlin" and zip "10115". If the city
     * text analyzes to no terms, the empty query is returned, which matches nothing. Otherwise the
     * query requires one of two city and zip pairings, the nearby rings and the zip type filter.
     */
    private BooleanQuery buildNearbyCityZipQuery(String term, GeoCode geoCode) throws ParseException, IOException {
        String[] terms = term.split("\\s+");
        BooleanQuery query = new BooleanQuery();

        BooleanQuery cityZipQuery = new BooleanQuery();
        List<String> digitList = new ArrayList<>();
        List<String> stringList = new ArrayList<>();
        ListIterator<String> it = Arrays.asList(terms).listIterator();
        while (it.hasNext()) {
            String tmp = it.next();
            if (StringUtils.isNumeric(tmp)) {
                digitList.add(tmp);
            } else {
                stringList.add(tmp);
            }
        }
        String postalCode = StringUtils.join(digitList, ' ');
        String cityName = StringUtils.join(stringList, ' ');
        TermQuery term0 = new TermQuery(new Term(AddressSchema.STR_INDEXED_POSTALCODE.getField(), postalCode));
        PrefixQuery term1 = new PrefixQuery(new Term(AddressSchema.STR_INDEXED_POSTALCODE.getField(), postalCode));
        List<String> cityList = LuceneQueryHelper.getTermsBySchema(AddressSchema.STR_INDEXED_CITY_EXACT
                .getField(), cityName, schemaName);
        if (cityList.size() <= 0) {
            return query;
        }
        // First pairing: the city equals the analyzed term and the zip starts with the typed
        // digits, for a partly typed zip.
        BooleanQuery pre_part = new BooleanQuery();
        pre_part.add(new TermQuery(new Term(AddressSchema.STR_INDEXED_CITY_EXACT.getField(), cityList.get(0))),
                BooleanClause.Occur.MUST);
        pre_part.add(term1, BooleanClause.Occur.MUST);
        cityZipQuery.add(pre_part, BooleanClause.Occur.SHOULD);

        // Second pairing: the city starts with the analyzed term and the zip equals the typed
        // digits exactly, for a partly typed city.
        BooleanQuery post_part = new BooleanQuery();
        post_part.add(new PrefixQuery(new Term(AddressSchema.STR_INDEXED_CITY_EXACT.getField(), cityList.get(0))),
                BooleanClause.Occur.MUST);
        post_part.add(term0, BooleanClause.Occur.MUST);
        cityZipQuery.add(post_part, BooleanClause.Occur.SHOULD);

        query.add(cityZipQuery, BooleanClause.Occur.MUST);

        // The geo rings restrict results, and the popularity clause is SHOULD, so it only raises
        // the score of top entries.
        BooleanQuery nearByQuery = new BooleanQuery();
        nearByQuery.add(getNearbyGeoQuery(geoCode), BooleanClause.Occur.MUST);
        nearByQuery.add(getPopularityBoostQuery(), BooleanClause.Occur.SHOULD);
        query.add(nearByQuery, BooleanClause.Occur.MUST);

        addZipTypeQuery(query);
        return query;
    }

    /**
     * City prefix MUST, plus a nested group where the geo rings are MUST and popularity is SHOULD.
     * Results are therefore limited to the tier-2 area, and top cities rank higher.
     */
    private static BooleanQuery buildNearbyCityQuery(String term, GeoCode geoCode) throws IOException {
        BooleanQuery query = new BooleanQuery();
        SuggestionQueryHelper.addCityPrefixQuery(query, term, schemaName);
        BooleanQuery nearByQuery = new BooleanQuery();
        // add geo query
        Query geoQuery = getNearbyGeoQuery(geoCode);
        nearByQuery.add(geoQuery, BooleanClause.Occur.MUST);
        // add boost
        Query boostQuery = getPopularityBoostQuery();
        nearByQuery.add(boostQuery, BooleanClause.Occur.SHOULD);
        query.add(nearByQuery, BooleanClause.Occur.MUST);
        return query;
    }

    /**
     * The popularity clause always filters. A country list in the NA region with at most one entry
     * becomes a MUST filter; otherwise it is SHOULD and only boosts. For example, NA with one
     * country keeps only that country's cities, while two or more countries in any region allow
     * all countries but rank the listed ones higher.
     */
    private static BooleanQuery buildTopCityQuery(String term, GeoCode geoCode, List<ACCountry> countries) throws IOException {
        BooleanQuery query = new BooleanQuery();
        SuggestionQueryHelper.addCityPrefixQuery(query, term, schemaName);
        BooleanQuery topCityQuery = new BooleanQuery();
        // add boost
        Query boostQuery = getPopularityBoostQuery();
        topCityQuery.add(boostQuery, BooleanClause.Occur.MUST);
        
        if (CollectionUtils.isNotEmpty(countries))
        {
        	if(Region.is(Region.NA)&&countries.size()<=1){
        		 Query boostCountriesQuery = getCountriesBoostQuery(countries);
                 topCityQuery.add(boostCountriesQuery, BooleanClause.Occur.MUST);
        	}else{
                 Query boostCountriesQuery = getCountriesBoostQuery(countries);
                 topCityQuery.add(boostCountriesQuery, BooleanClause.Occur.SHOULD);
        	}
        }
             
        query.add(topCityQuery, BooleanClause.Occur.MUST);    
        return query;
    }

    /**
     * Only the city prefix; suggestFarawayCity ranks the matches by its sort field.
     */
    private static BooleanQuery buildFarAwayCityQuery(String term, GeoCode geoCode) throws IOException {
        BooleanQuery query = new BooleanQuery();
        SuggestionQueryHelper.addCityPrefixQuery(query, term, schemaName);
        return query;
    }

    /**
     * The raw lowercased term is used as the postal code prefix, so "100" matches "10115"; the geo
     * rings make the result local.
     */
    private BooleanQuery buildNearbyZipQuery(String term, GeoCode geoCode) {
        BooleanQuery query = new BooleanQuery();
        addZipPrefixQuery(query, term, geoCode);
        // add geo query
        query.add(getNearbyGeoQuery(geoCode), BooleanClause.Occur.MUST);
        return query;
    }

    private BooleanQuery buildFullZipQuery(String term, GeoCode geoCode) {
        BooleanQuery query = new BooleanQuery();
        addZipQuery(query, term, geoCode);
        return query;
    }

    /**
     * The prefix is the unanalyzed term, followed by the type filter from addZipTypeQuery.
     */
    private void addZipPrefixQuery(BooleanQuery query, String term, GeoCode geoCode) {
        query.add(new PrefixQuery(new Term(AddressSchema.STR_INDEXED_POSTALCODE.getField(), term)),
                BooleanClause.Occur.MUST);
        addZipTypeQuery(query);
    }

    /**
     * Builds three alternative type groups, but only one, or the plain "postalcode" term, is added
     * as MUST below.
     */
    private void addZipTypeQuery(BooleanQuery query) {
        BooleanQuery accuratePostalcodeQuery = new BooleanQuery();
        accuratePostalcodeQuery.add(
                new TermQuery(new Term(AddressSchema.STR_INDEXED_TYPE.getField(), "rich_postalcode_lat")),
                BooleanClause.Occur.SHOULD);
        accuratePostalcodeQuery.add(new TermQuery(new Term(AddressSchema.STR_INDEXED_TYPE.getField(), "postalcode")),
                BooleanClause.Occur.SHOULD);

        BooleanQuery richZipQuery = new BooleanQuery();
        richZipQuery.add(
                new TermQuery(new Term(AddressSchema.STR_INDEXED_TYPE.getField(), "rich_postalcode")),
                BooleanClause.Occur.SHOULD);
        richZipQuery.add(new TermQuery(new Term(AddressSchema.STR_INDEXED_TYPE.getField(), "postalcode")),
                BooleanClause.Occur.SHOULD);
        
        BooleanQuery allZipQuery = new BooleanQuery();
        allZipQuery.add(
                new TermQuery(new Term(AddressSchema.STR_INDEXED_TYPE.getField(), "rich_postalcode")),
                BooleanClause.Occur.SHOULD);
        allZipQuery.add(
                new TermQuery(new Term(AddressSchema.STR_INDEXED_TYPE.getField(), "rich_postalcode_lat")),
                BooleanClause.Occur.SHOULD);
        allZipQuery.add(new TermQuery(new Term(AddressSchema.STR_INDEXED_TYPE.getField(), "postalcode")),
                BooleanClause.Occur.SHOULD);

        // Type choice by request data sources. With no request or no sources, only "postalcode" is
        // allowed. With both rich sources, all three types are allowed. With only the rich zipcode
        // source, "rich_postalcode" or "postalcode". With only the rich zipcode lat source,
        // "rich_postalcode_lat" or "postalcode". Any other set of sources allows only
        // "postalcode".
        if(null == request||CollectionUtils.isEmpty(request.getAddressDataSources())){
        	query.add(new TermQuery(new Term(AddressSchema.STR_INDEXED_TYPE.getField(), "postalcode")),
                    BooleanClause.Occur.MUST);
        }else{
        	if(request.getAddressDataSources().contains(AddressDataSource.HERE_RICH_ZIPCODE_LAT)
        			&&request.getAddressDataSources().contains(AddressDataSource.HERE_RICH_ZIPCODE)){
        		query.add(allZipQuery, BooleanClause.Occur.MUST);
        	}else if(request.getAddressDataSources().contains(AddressDataSource.HERE_RICH_ZIPCODE)){
            	query.add(richZipQuery, BooleanClause.Occur.MUST);
            }else if(request.getAddressDataSources().contains(AddressDataSource.HERE_RICH_ZIPCODE_LAT)){
            	query.add(accuratePostalcodeQuery, BooleanClause.Occur.MUST);
            }else{
            	query.add(new TermQuery(new Term(AddressSchema.STR_INDEXED_TYPE.getField(), "postalcode")),
                        BooleanClause.Occur.MUST);
            }
        	
        }
        
        
    }

    /**
     * Exact postal code match on the unanalyzed term, followed by the same type filter.
     */
    private void addZipQuery(BooleanQuery query, String term, GeoCode geoCode) {
        query.add(new TermQuery(new Term(AddressSchema.STR_INDEXED_POSTALCODE.getField(), term)),
                BooleanClause.Occur.MUST);
        addZipTypeQuery(query);
    }

    private void addCountyPrefixQuery(BooleanQuery query, String term, GeoCode geoCode) throws IOException {
        List<String> termList = LuceneQueryHelper.getTermsBySchema(
                AddressSchema.STR_INDEXED_COUNTY_EXACT.getField(), term, schemaName);
        // Only input that analyzes to exactly one county term gets the prefix, type and country
        // clauses. Other input gets an empty MUST clause here, so the query matches nothing.
        if (termList.size() != 1) {
            query.add(new BooleanQuery(), BooleanClause.Occur.MUST);
            return;
        }
        query.add(new PrefixQuery(new Term(AddressSchema.STR_INDEXED_COUNTY_EXACT.getField(), termList.get(0))),
                BooleanClause.Occur.MUST);
        // Only documents whose type is "county" qualify.
        query.add(new TermQuery(new Term(AddressSchema.STR_INDEXED_TYPE.getField(), "county")),
                BooleanClause.Occur.MUST);

        // add country
        BooleanQuery countryQuery = new BooleanQuery();
        // Each special country's ISO2 name is analyzed, and only countries that yield exactly one
        // term add a SHOULD clause. If none do, the MUST country group is empty and the query
        // matches nothing.
        for (ACCountry country : specialCountries) {
            List<String> countryTerm = LuceneQueryHelper.getTermsBySchema(AddressSchema.STR_INDEXED_COUNTRY
                    .getField(), country.getIso2Name(), schemaName);
            if (countryTerm.size() != 1) {
                continue;
            }
            Query submatch = new TermQuery(new Term(AddressSchema.STR_INDEXED_COUNTRY.getField(), countryTerm.get(0)));
            countryQuery.add(submatch, BooleanClause.Occur.SHOULD);
        }
        query.add(countryQuery, BooleanClause.Occur.MUST);
    }

    /**
     * Builds two SHOULD rings with no MUST clause, so a document must fall in at least one block
     * to match. Inner blocks are weighted 3.0 and outer-only blocks 2.0, which ranks closer places
     * higher. When added as MUST, this excludes anything outside the tier-2 blocks.
     */
    private static Query getNearbyGeoQuery(GeoCode geoCode) {
        BooleanQuery query = new BooleanQuery();
        // tier1, blocks within RADIUS_TIER_1
        List<String> geoHashList = POISearcher.getSchemaPlaceQueryBuilder()
                .getGeohashBlocksByRadius(geoCode.getLatitude(), geoCode.getLongitude(), RADIUS_TIER_1);
        Query tier1Query = SuggestionQueryHelper.addressGeoHashQuery(geoHashList);
        tier1Query.setBoost((float) 3.0);
        query.add(tier1Query, BooleanClause.Occur.SHOULD);

        // tier2, blocks within RADIUS_TIER_2 but not in tier1

        List<String> geoHashList2 = POISearcher.getSchemaPlaceQueryBuilder()
                .getGeohashBlocksByRadius(geoCode.getLatitude(), geoCode.getLongitude(), RADIUS_TIER_2);
        // Removing the inner blocks keeps the rings disjoint, so an inner document scores through
        // the tier-1 clause and not through both.
        geoHashList2.removeAll(geoHashList);

        Query tier2Query = SuggestionQueryHelper.addressGeoHashQuery(geoHashList2);
        tier2Query.setBoost((float) 2.0);
        query.add(tier2Query, BooleanClause.Occur.SHOULD);

        return query;
    }
    
    /**
     * One SHOULD clause per country on its lowercased ISO2 name, with the group boosted 2.0; the
     * caller decides whether it filters or only boosts.
     */
    private static Query getCountriesBoostQuery(List<ACCountry> countries) {
        BooleanQuery query = new BooleanQuery();
        for(ACCountry country : countries) {
            query.add(new TermQuery(new Term(AddressSchema.STR_INDEXED_COUNTRY
            .getField(), country.getIso2Name().toLowerCase())), BooleanClause.Occur.SHOULD);
        }
        query.setBoost((float) 2.0);
        return query;
    }
}
