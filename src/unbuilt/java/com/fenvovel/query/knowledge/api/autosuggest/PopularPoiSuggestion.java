/*
 * Suggests points of interest for a typed search term by running Lucene queries over the POI index
 * and labelling each hit with a suggestion type. Each public suggest method builds a query from
 * the instance's term, location and languages, fetches a capped number of top document ids through
 * SuggestionQueryHelper, then loads the POIs and classifies them in generateSuggestion. The
 * searcher, analyzer, radius and the two cached importance filters are static, set up once at
 * class load and shared by every instance. Nearby variants add a required radius clause around the
 * user's location; faraway variants drop that requirement.
 */
package com.fenvovel.query.knowledge.api.autosuggest;

import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.datatypes.POI;
import com.fenvovel.onboard.commons.datatypes.PoiImportance;
import com.fenvovel.onboard.commons.knowledge.InsensitiveCategoryHelper;
import com.fenvovel.onboard.commons.utils.LuceneQueryHelper;
import com.fenvovel.onboard.search.searchers.POISearcher;
import com.fenvovel.onboard.search.searchers.SchemaPlaceQueryBuilder;
import com.fenvovel.onboard.search.searchers.SearcherFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.CachingWrapperFilter;
import org.apache.lucene.search.FilteredQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.QueryWrapperFilter;
import org.apache.lucene.search.TimeLimitingCollector;

import static com.fenvovel.address.common.datatype.Region.CN;
import static com.fenvovel.query.knowledge.api.autosuggest.AutoSuggestDistance.FARAWAY;
import static com.fenvovel.query.knowledge.api.autosuggest.AutoSuggestDistance.NEARBY;
import static com.fenvovel.query.knowledge.api.autosuggest.AutoSuggestDistance.NONE;
import static com.fenvovel.query.knowledge.api.autosuggest.KnowledgeSuggestionType.FARAWAY_AIRPORT;
import static com.fenvovel.query.knowledge.api.autosuggest.KnowledgeSuggestionType.FARAWAY_NATIONAL_AIRPORT;
import static com.fenvovel.query.knowledge.api.autosuggest.KnowledgeSuggestionType.FARAWAY_NATIONAL_LANDMARK;
import static com.fenvovel.query.knowledge.api.autosuggest.KnowledgeSuggestionType.FARAWAY_POPULAR_POI;
import static com.fenvovel.query.knowledge.api.autosuggest.KnowledgeSuggestionType.NEARBY_AIRPORT;
import static com.fenvovel.query.knowledge.api.autosuggest.KnowledgeSuggestionType.NEARBY_NATIONAL_AIRPORT;
import static com.fenvovel.query.knowledge.api.autosuggest.KnowledgeSuggestionType.NEARBY_NATIONAL_LANDMARK;
import static com.fenvovel.query.knowledge.api.autosuggest.KnowledgeSuggestionType.NEARBY_POPULAR_POI;
import static com.fenvovel.query.knowledge.api.autosuggest.KnowledgeSuggestionType.TOPBRAND;
import static org.apache.lucene.search.BooleanClause.Occur.MUST;
import static org.apache.lucene.search.BooleanClause.Occur.MUST_NOT;
import static org.apache.lucene.search.BooleanClause.Occur.SHOULD;

/**
 * suggest nearby or faraway POI for user.
 */
public class PopularPoiSuggestion {

    /**
     * Index field holding exact popular names; in the airport query it is the fallback clause
     * beside the official-name clause, which carries boost 2.
     */
    private static final String POPULAR_EXACT = "POPULAR_NAME_EXACT";

    /**
     * Index field for the official popular name; in both name builders it is the default
     * prefix-match target unless acronym search replaces it.
     */
    private static final String POPULAR_EXACT_OFFICIAL = "POPULAR_NAME_EXACT_OFFICIAL";

    static String AIRPORT_CATEGORY = String.valueOf(InsensitiveCategoryHelper.AIRPORT_CATEGORY);

    /**
     * Resolved once when the class loads and used by getTopDocIds for every instance; POI
     * retrieval in generateSuggestion asks SearcherFactory again instead of using this field.
     */
    static IndexSearcher poiSearcher = SearcherFactory.getPoiSearcher().getIndexSearcher();
    static Analyzer queryAnalyzer = SchemaPlaceQueryBuilder.getInstance().getQueryAnalyzer();

    /**
     * Radius used by both radius helpers for every nearby clause; being a mutable static, a change
     * applies to all instances at once.
     */
    static double nearbyDistanceInKM = 80;

    private String searchTerm;
    private GeoCode userLocation;
    private Locale locale;
    private Collection<String> languages;

    /**
     * Built once in the static block and reused by every landmark and airport query, so
     * CachingWrapperFilter can keep its per-reader match sets across requests.
     */
    private static CachingWrapperFilter nationalLandmarkCachingFilter;
    private static CachingWrapperFilter airportImportanceCachingFilter;

    static {
        // Importance clause over NATIONAL and STATE; it feeds both filters, so even airports must
        // carry one of these importances to be suggested.
        Query importanceQuery = LuceneQueryHelper.createImportanceQuery(
                Arrays.asList(PoiImportance.NATIONAL, PoiImportance.STATE), "IMPORTANCE");

        Query airportImportanceQuery = LuceneQueryHelper
                .createImportanceQuery(Arrays.asList(PoiImportance.AIRPORT), "IMPORTANCE");

        Query airportQuery = SuggestionQueryHelper.buildAirportTypeQuery();

        // Landmark filter: the importance clause is required and any airport-type document is
        // excluded, so an airport can never come back as a landmark suggestion.
        BooleanQuery nationalLmQuery = new BooleanQuery();
        nationalLmQuery.add(importanceQuery, MUST);
        nationalLmQuery.add(airportQuery, MUST_NOT);

        nationalLandmarkCachingFilter = new CachingWrapperFilter(new QueryWrapperFilter(nationalLmQuery));

        // Airport filter: airport type, AIRPORT importance and the NATIONAL/STATE importance
        // clause are all required, so an airport lacking any of the three is never suggested.
        BooleanQuery airportQueryForNationalLm = new BooleanQuery();
        airportQueryForNationalLm.add(airportQuery, MUST);
        airportQueryForNationalLm.add(airportImportanceQuery, MUST);
        airportQueryForNationalLm.add(importanceQuery, MUST);
        airportImportanceCachingFilter = new CachingWrapperFilter(new QueryWrapperFilter(airportQueryForNationalLm));
    }

    /**
     * Stores the arguments without copying or checking them; searchTerm must be non-null for the
     * length checks, and languages must be non-null whenever the region is CN because the acronym
     * checks call contains on it.
     */
    public PopularPoiSuggestion(String searchTerm, GeoCode userLocation, Locale locale,
                                Collection<String> languages) {
        this.searchTerm = searchTerm;
        this.userLocation = userLocation;
        this.locale = locale;
        this.languages = languages;
    }

    public List<KnowledgeSuggestion> suggestNearbyPopularPoi() throws TimeLimitingCollector.TimeExceededException,
                                                                      IOException {
        // Up to four popular POIs per call; the same cap applies to the faraway variant.
        int maxCount = 4;
        Query query = buildPopularPoiQuery(searchTerm, userLocation, NEARBY, languages);

        List<Integer> docIds = getTopDocIds(query, maxCount);
        List<KnowledgeSuggestion> suggestions = new ArrayList<>();
        // CollectionUtils.isEmpty treats null as empty, so the caller gets an empty list rather
        // than null when nothing matches.
        if (!CollectionUtils.isEmpty(docIds)) {
            suggestions.addAll(generateSuggestion(docIds, NEARBY));
        }
        return suggestions;
    }

    public List<KnowledgeSuggestion> suggestFarawayPopularPoi() throws TimeLimitingCollector.TimeExceededException,
                                                                       IOException {
        int maxCount = 4;
        // Same query as the nearby variant but without the radius clause, so matches anywhere in
        // the index qualify.
        Query query = buildPopularPoiQuery(searchTerm, userLocation, FARAWAY, languages);

        List<Integer> docIds = getTopDocIds(query, maxCount);
        List<KnowledgeSuggestion> suggestions = new ArrayList<>();
        if (!CollectionUtils.isEmpty(docIds)) {
            suggestions.addAll(generateSuggestion(docIds, FARAWAY));
        }
        return suggestions;
    }

    public List<KnowledgeSuggestion> suggestNearbyAirport() throws TimeLimitingCollector.TimeExceededException,
                                                                   IOException {
        int maxCount = 1;
        // Short terms get a second airport slot: "lax" (3 chars) allows 2 results, "lond" (4
        // chars) allows 1.
        if (searchTerm.length() <= 3) {
            maxCount = 2;
        }
        Query query = buildAirportQuery(searchTerm, userLocation, NEARBY, languages);

        List<Integer> docIds = getTopDocIds(query, maxCount);
        List<KnowledgeSuggestion> suggestions = new ArrayList<>();
        if (!CollectionUtils.isEmpty(docIds)) {
            suggestions.addAll(generateSuggestion(docIds, NEARBY));
        }
        return suggestions;
    }

    public List<KnowledgeSuggestion> suggestFarawayAirport() throws TimeLimitingCollector.TimeExceededException,
                                                                    IOException {
        // The faraway airport cap stays at 1 whatever the term length.
        int maxCount = 1;
        Query query = buildAirportQuery(searchTerm, userLocation, FARAWAY, languages);

        List<Integer> docIds = getTopDocIds(query, maxCount);
        List<KnowledgeSuggestion> suggestions = new ArrayList<>();
        if (!CollectionUtils.isEmpty(docIds)) {
            suggestions.addAll(generateSuggestion(docIds, FARAWAY));
        }
        return suggestions;
    }

    public List<KnowledgeSuggestion> suggestNearbyLandmark() throws TimeLimitingCollector.TimeExceededException,
                                                                    IOException {
        // Up to three national landmarks; the faraway variant uses the same cap.
        int maxCount = 3;
        Query query = buildLandmarkQuery(searchTerm, userLocation, NEARBY, languages);

        List<Integer> docIds = getTopDocIds(query, maxCount);
        List<KnowledgeSuggestion> suggestions = new ArrayList<>();
        if (!CollectionUtils.isEmpty(docIds)) {
            suggestions.addAll(generateSuggestion(docIds, NEARBY));
        }
        return suggestions;
    }

    public List<KnowledgeSuggestion> suggestFarawayLandmark() throws TimeLimitingCollector.TimeExceededException,
                                                                     IOException {
        int maxCount = 3;
        Query query = buildLandmarkQuery(searchTerm, userLocation, FARAWAY, languages);

        List<Integer> docIds = getTopDocIds(query, maxCount);
        List<KnowledgeSuggestion> suggestions = new ArrayList<>();
        if (!CollectionUtils.isEmpty(docIds)) {
            suggestions.addAll(generateSuggestion(docIds, FARAWAY));
        }
        return suggestions;
    }

    public List<KnowledgeSuggestion> suggestChainPoi() throws TimeLimitingCollector.TimeExceededException,
                                                              IOException {
        // Up to three chain POIs; the query ranks them by the graded geo boosts from
        // addChainBoostQuery.
        int maxCount = 3;
        Query query = buildChainPoiQuery(searchTerm, userLocation, languages);

        List<Integer> docIds = getTopDocIds(query, maxCount);
        List<KnowledgeSuggestion> suggestions = new ArrayList<>();
        if (!CollectionUtils.isEmpty(docIds)) {
            // NONE falls into the non-FARAWAY branches of generateSuggestion, so a chain hit that
            // also has, say, NATIONAL importance is labelled NEARBY_NATIONAL_LANDMARK rather than
            // TOPBRAND.
            suggestions.addAll(generateSuggestion(docIds, NONE));
        }
        return suggestions;
    }

    /**
     * Three required parts: the name match, the graded proximity group and the chain type clause;
     * a document must satisfy all of them.
     */
    private Query buildChainPoiQuery(String searchTerm, GeoCode userLocation,
                                     Collection<String> languages) throws IOException {
        BooleanQuery query = new BooleanQuery();
        addNameQuery(query, searchTerm, userLocation, languages);
        addChainBoostQuery(query, searchTerm, userLocation);
        Query chainQuery = SuggestionQueryHelper.buildChainTypeQuery();
        query.add(chainQuery, MUST);
        return query;
    }

    /**
     * Name match, plus a required radius clause for nearby, all restricted by the shared landmark
     * filter; faraway differs only by omitting the radius clause.
     */
    private Query buildLandmarkQuery(String searchTerm, GeoCode userLocation,
                                     AutoSuggestDistance nearbyOrFaraway,
                                     Collection<String> languages) throws IOException {
        BooleanQuery query = new BooleanQuery();
        addNameQuery(query, searchTerm, userLocation, languages);
        if (nearbyOrFaraway == NEARBY) {
            addNearbyGeoQuery(query, searchTerm, userLocation);
        }
        return new FilteredQuery(query, nationalLandmarkCachingFilter);
    }

    /**
     * Classifies each POI by its importances and wraps it in the matching suggestion type.
     */
    private List<KnowledgeSuggestion> generateSuggestion(List<Integer> docIds,
                                                         AutoSuggestDistance nearbyOrFaraway) throws IOException {
        List<KnowledgeSuggestion> results = new ArrayList<>();
        // POIs are loaded in the searcher's display locale; one suggestion is produced per POI
        // that has a recognised importance.
        for (POI doc : SearcherFactory.getPoiSearcher().retrievePois(docIds, locale)) {
            boolean isNationalLandmark = false;
            boolean isAirport = false;
            boolean isPopularpoi = false;
            boolean isChainPoi = false;

            // A null importance list leaves every flag false, so that POI yields no suggestion and
            // the result can be shorter than docIds.
            if (doc.getImportances() != null) {
                for (PoiImportance item : doc.getImportances()) {
                    if (item == PoiImportance.NATIONAL) {
                        isNationalLandmark = true;
                    } else if (item == PoiImportance.AIRPORT) {
                        isAirport = true;
                    } else if (item == PoiImportance.STATE || item == PoiImportance.CITY || item == PoiImportance.POPULARCATEGORY) {
                        isPopularpoi = true;
                    } else {
                        // Any importance other than NATIONAL, AIRPORT, STATE, CITY or
                        // POPULARCATEGORY marks the POI as a chain.
                        isChainPoi = true;
                    }
                }
            }
            // Flags are checked in priority order: national airport, airport, national landmark,
            // popular, chain. For example importances {NATIONAL, AIRPORT} with FARAWAY give
            // FARAWAY_NATIONAL_AIRPORT, and {STATE, X} give the popular type even though X also
            // set the chain flag.
            if (isNationalLandmark && isAirport) {
                if (nearbyOrFaraway == FARAWAY) {
                    results.add(new KnowledgeSuggestion(FARAWAY_NATIONAL_AIRPORT, doc));
                } else {
                    results.add(new KnowledgeSuggestion(NEARBY_NATIONAL_AIRPORT, doc));
                }

            } else if (isAirport) {
                if (nearbyOrFaraway == FARAWAY) {
                    results.add(new KnowledgeSuggestion(FARAWAY_AIRPORT, doc));
                } else {
                    results.add(new KnowledgeSuggestion(NEARBY_AIRPORT, doc));
                }
            } else if (isNationalLandmark) {
                if (nearbyOrFaraway == FARAWAY) {
                    results.add(new KnowledgeSuggestion(FARAWAY_NATIONAL_LANDMARK, doc));
                } else {
                    results.add(new KnowledgeSuggestion(NEARBY_NATIONAL_LANDMARK, doc));
                }
            } else if (isPopularpoi) {
                if (nearbyOrFaraway == FARAWAY) {
                    results.add(new KnowledgeSuggestion(FARAWAY_POPULAR_POI, doc));
                } else {
                    results.add(new KnowledgeSuggestion(NEARBY_POPULAR_POI, doc));
                }
            } else if (isChainPoi) {
                // Chain hits get TOPBRAND regardless of distance mode.
                results.add(new KnowledgeSuggestion(TOPBRAND, doc));
            }
        }
        return results;
    }

    private List<Integer> getTopDocIds(final Query query,
                                       final int size) throws TimeLimitingCollector.TimeExceededException, IOException {
        // Delegates to the helper with the shared static searcher; a time limit exceeded there
        // propagates to the public suggest method.
        return SuggestionQueryHelper.getTopDocIds(poiSearcher, query, size);
    }

    /**
     * combine airport name query with airport code query
     */
    private static Query buildAirportQuery(String searchTerm, GeoCode userLocation,
                                           AutoSuggestDistance nearbyOrFaraway,
                                           Collection<String> languages) throws IOException {
        // Two alternative branches, name and code, joined with SHOULD so a document matching
        // either branch qualifies.
        BooleanQuery query = new BooleanQuery();
        BooleanQuery nameQuery = new BooleanQuery();
        addAirportQuery(nameQuery, searchTerm, userLocation, languages);
        if (nearbyOrFaraway == NEARBY) {
            // In nearby mode the name branch requires the radius, but the code branch below only
            // boosts by it, so an airport whose code matches is still suggested even when it lies
            // outside the radius.
            addGeoQueryWithOccur(nameQuery, searchTerm, userLocation, MUST);
        }
        query.add(nameQuery, SHOULD);

        BooleanQuery codeQuery = new BooleanQuery();
        addAirportCodeQuery(codeQuery, searchTerm, userLocation, languages);
        // SHOULD here only lifts the score of code matches near the user; it never excludes
        // distant ones.
        addGeoQueryWithOccur(codeQuery, searchTerm, userLocation, SHOULD);
        query.add(codeQuery, SHOULD);

        BooleanQuery combinedQuery = new BooleanQuery();
        combinedQuery.add(query, MUST);

        // The shared airport filter restricts hits to airports that meet all three of its required
        // conditions.
        return new FilteredQuery(combinedQuery, airportImportanceCachingFilter);
    }

    private static Query buildPopularPoiQuery(String searchTerm, GeoCode userLocation,
                                              AutoSuggestDistance nearbyOrFaraway,
                                              Collection<String> languages) throws IOException {
        BooleanQuery query = new BooleanQuery();
        // The bare name clause is built into its own query first so that the extend-radius wrapper
        // below applies to the name match alone.
        addNameQuery(query, searchTerm, userLocation, languages);

        BooleanQuery nameGeoQuery = new BooleanQuery();
        //For popular poi, we need allow poi extend radius
        Query nameQuery = POISearcher.getSchemaPlaceQueryBuilder().getExtendRadiusFilteredQuery(query);
        nameGeoQuery.add(nameQuery, MUST);

        // Nearby adds the radius as a separate required clause beside the extended-radius name
        // match, so both must hold.
        if (nearbyOrFaraway == NEARBY) {
            BooleanQuery nearbyQuery = new BooleanQuery();
            addNearbyGeoQuery(nearbyQuery, searchTerm, userLocation);
            nameGeoQuery.add(nearbyQuery, MUST);
        }

        return nameGeoQuery;
    }

    private static void addNameTermQuery(BooleanQuery query, String searchTerm, GeoCode userLocation,
                                         Collection<String> languages) throws IOException {
        Query nameQuery = POISearcher.getSchemaPlaceQueryBuilder().getExactMatchQuery(
                Arrays.asList(new String[]{searchTerm}), languages);

        //For popular poi, we need allow poi extend radius
        nameQuery = POISearcher.getSchemaPlaceQueryBuilder().getExtendRadiusFilteredQuery(nameQuery);
        query.add(nameQuery, MUST);
    }

    private static void addAirportQuery(BooleanQuery query, String searchTerm, GeoCode userLocation,
                                        Collection<String> languages) throws IOException {

        boolean searchAcronym = false;
        // Acronym mode applies only when the region is CN and the languages include the "SZM"
        // entry; the check short-circuits, so languages is read only in CN.
        if (Region.is(CN) && languages.contains("SZM")) {
            searchAcronym = true;
        }
        //add exact name match query
        Query nameQuery = LuceneQueryHelper
                .createExactPrefixQuery(searchTerm, POPULAR_EXACT_OFFICIAL, queryAnalyzer);

        // In acronym mode the ACRONYM prefix clause replaces the official-name clause entirely.
        if (searchAcronym) {
            nameQuery = LuceneQueryHelper
                    .createExactPrefixQuery(searchTerm, "ACRONYM", queryAnalyzer);
        }

        BooleanQuery nameShouldQuery = new BooleanQuery();
        // The boost of 2 applies to whichever name clause was chosen, ranking it above the
        // POPULAR_EXACT fallback.
        nameQuery.setBoost(2);
        nameShouldQuery.add(nameQuery, SHOULD);

        // The POPULAR_EXACT fallback is added only outside acronym mode, so acronym searches match
        // on the ACRONYM field alone.
        if (!searchAcronym) {
            Query queryPOPULAREXACT = LuceneQueryHelper
                    .createExactPrefixQuery(searchTerm, POPULAR_EXACT, queryAnalyzer);
            nameShouldQuery.add(queryPOPULAREXACT, SHOULD);
        }

        // The inner group holds only SHOULD clauses, so at least one of them must match for the
        // required clause to be satisfied.
        query.add(nameShouldQuery, MUST);
    }

    private static void addAirportCodeQuery(BooleanQuery query, String searchTerm, GeoCode userLocation,
                                            Collection<String> languages) throws IOException {
        // Codes are prefix-matched through the analyzer by default; in the CN region this is
        // replaced by an exact match, so "la" would no longer match a code beginning with those
        // letters.
        Query codeQuery = LuceneQueryHelper.createExactPrefixQuery(searchTerm, "AIRPORT_CODE", queryAnalyzer);
        if (Region.is(CN)) {
            codeQuery = LuceneQueryHelper.createExactQuery(searchTerm, "AIRPORT_CODE");
        }

        query.add(codeQuery, MUST);
    }

    private static void addNameQuery(BooleanQuery query, String searchTerm, GeoCode userLocation,
                                     Collection<String> languages) throws IOException {

        // Same acronym switch as addAirportQuery, but with no POPULAR_EXACT fallback; outside
        // acronym mode only the official-name prefix is searched.
        boolean searchAcronym = false;
        if (Region.is(CN) && languages.contains("SZM")) {
            searchAcronym = true;
        }
        //add prefix query
        Query nameQuery = LuceneQueryHelper
                .createExactPrefixQuery(searchTerm, POPULAR_EXACT_OFFICIAL, queryAnalyzer);

        if (searchAcronym) {
            nameQuery = LuceneQueryHelper
                    .createExactPrefixQuery(searchTerm, "ACRONYM", queryAnalyzer);

            //if user input length is <= 3, we need do exact match for acronym
            if (searchTerm.length() <= 3) {
                nameQuery = LuceneQueryHelper
                        .createExactQuery(searchTerm, "ACRONYM");
            }
        }

        query.add(nameQuery, MUST);
    }

    /**
     * Lets the caller choose whether the radius filters (MUST) or only ranks (SHOULD); the term
     * argument is not read.
     */
    private static void addGeoQueryWithOccur(BooleanQuery query, String term, GeoCode location,
                                             BooleanClause.Occur occur) throws IOException {
        Query query1 = SuggestionQueryHelper.buildNearbyPoiGeoQueryByRadius(location, nearbyDistanceInKM);
        query1.setBoost(2);
        query.add(query1, occur);
    }

    private static void addNearbyGeoQuery(BooleanQuery query, String searchTerm,
                                          GeoCode userLocation) throws IOException {
        // Always required, so anything outside the radius is excluded; the boost of 2 raises the
        // weight of this clause's score.
        Query query1 = SuggestionQueryHelper.buildNearbyPoiGeoQueryByRadius(userLocation, nearbyDistanceInKM);
        query1.setBoost(2);
        query.add(query1, MUST);
    }

    /**
     * Three geo clauses built with the arguments 4, 5 and 6 and boosts 1, 2 and 3, grouped as
     * SHOULD; the group is added as MUST, so a chain hit must match at least one of them and
     * scores higher the more it matches.
     */
    private static void addChainBoostQuery(BooleanQuery query, String searchTerm,
                                           GeoCode userLocation) {
        Query query1 = SuggestionQueryHelper.buildNearbyPoiGeoQuery(userLocation, 4);
        Query query2 = SuggestionQueryHelper.buildNearbyPoiGeoQuery(userLocation, 5);
        query2.setBoost(2);
        Query query3 = SuggestionQueryHelper.buildNearbyPoiGeoQuery(userLocation, 6);
        query3.setBoost(3);
        BooleanQuery query4 = new BooleanQuery();
        query4.add(query1, BooleanClause.Occur.SHOULD);
        query4.add(query2, BooleanClause.Occur.SHOULD);
        query4.add(query3, BooleanClause.Occur.SHOULD);
        query.add(query4, BooleanClause.Occur.MUST);
    }

    /**
     * @param searchTerm unused
     * @return query matching POIs with national importance
     */
    public static Query buildLandmarkBoostQuery(String searchTerm) {
        // Prefix match on the IMPORTANCE field, so any indexed term starting with the NATIONAL
        // name matches.
        Query importanceQuery = new PrefixQuery(
                new Term("IMPORTANCE", PoiImportance.NATIONAL.name()));

        return importanceQuery;
    }

    /**
     * @param searchTerm unused
     * @return boost query over state, city and popular category importances
     */
    public static Query buildPopularBoostQuery(String searchTerm) {
        // Only SHOULD clauses, so a document needs one matching importance and its score adds the
        // boosts it matches: STATE 3, CITY 2, POPULARCATEGORY 1.5.
        BooleanQuery query = new BooleanQuery();

        Query importanceQuery = new PrefixQuery(
                new Term("IMPORTANCE", PoiImportance.STATE.name()));
        importanceQuery.setBoost(3);
        query.add(importanceQuery, SHOULD);

        Query cityQuery = new PrefixQuery(
                new Term("IMPORTANCE", PoiImportance.CITY.name()));
        cityQuery.setBoost(2);
        query.add(cityQuery, SHOULD);

        PrefixQuery popularcategoryQuery = new PrefixQuery(
                new Term("IMPORTANCE", PoiImportance.POPULARCATEGORY.name()));
        popularcategoryQuery.setBoost(1.5f);
        query.add(popularcategoryQuery, SHOULD);

        return query;
    }
}
