/*
 * Builds Lucene queries that turn a set of typed search terms into suggestions for popular POIs,
 * airports and landmarks, either near the user's location or across wider index areas. Each public
 * suggest method follows the same path: it builds a name query, optionally requires a geo match
 * within nearbyDistanceInKM, and runs it through the shared POISearcher over a set of index areas
 * under the autosuggest timeout. It then turns the returned documents into POIs and classifies
 * each one by its importances into a KnowledgeSuggestion type. Airport and landmark queries are
 * narrowed by two cached filters built once in the static initializer, so the region and program
 * in effect when the class first loads decide those filters for its lifetime.
 */
package com.fenvovel.query.knowledge.api.autosuggest;

import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.datatypes.POI;
import com.fenvovel.onboard.commons.datatypes.PoiImportance;
import com.fenvovel.onboard.commons.knowledge.InsensitiveCategoryHelper;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexArea;
import com.fenvovel.onboard.commons.utils.AcronymHelper;
import com.fenvovel.onboard.commons.utils.FeatureManager;
import com.fenvovel.onboard.commons.utils.LuceneQueryHelper;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.searchers.POISearcher;
import com.fenvovel.onboard.search.searchers.SchemaPlaceQueryBuilder;
import com.fenvovel.onboard.search.searchers.SearcherFactory;
import com.fenvovel.onboard.search.searchers.ServiceFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.CachingWrapperFilter;
import org.apache.lucene.search.FilteredQuery;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.QueryWrapperFilter;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TimeLimitingCollector;

/**
 * One instance serves one request; the suggest methods read only the constructor's fields and each
 * builds its own query, so they can be called in any order and any number of times.
 */
public class PopularPoiSuggestion {
    /**
     * Index field names for popular-name matching; the OFFICIAL field's clause gets boost 2 in
     * both name-query builders, so official-name hits outrank other-name hits.
     */
    private static final String POPULAR_EXACT          = "POPULAR_NAME_EXACT";
    private static final String POPULAR_EXACT_OFFICIAL = "POPULAR_NAME_EXACT_OFFICIAL";

    static String AIRPORT_CATEGORY = String.valueOf(InsensitiveCategoryHelper.AIRPORT_CATEGORY);

    /**
     * Resolved once at class load and shared by every instance for the top-doc searches.
     */
    static POISearcher poiSearcher = SearcherFactory.getPoiSearcher();

    /**
     * Passed to the exact-prefix helpers to tokenize the search terms before building prefix
     * clauses.
     */
    static Analyzer queryAnalyzer = SchemaPlaceQueryBuilder.getInstance().getQueryAnalyzer();

    /**
     * Radius used by both geo-clause builders; it is a mutable static, so a change affects every
     * instance, but getTopDocs passes its own 80.0 literal for index-area selection.
     */
    static double nearbyDistanceInKM = 80.0;

    private Set<String> searchTerms;

    private GeoCode userLocation;

    private Locale locale;

    private Collection<String> languages;

    private SuggestionRequest request;

    private SuggestionContext context;

    /**
     * Both filters are built in the static block and shared by all instances; CachingWrapperFilter
     * keeps the matching document sets per index reader, so repeated requests reuse them.
     */
    private static CachingWrapperFilter nationalLandmarkCachingFilter;
    private static CachingWrapperFilter airportImportanceCachingFilter;

    static {

        // Importance query for NATIONAL and STATE, reused in the landmark filter and, for some
        // regions, in the airport filter.
        Query nationalLandmarkImportanceQuery = LuceneQueryHelper.createImportanceQuery(Arrays.asList(PoiImportance.NATIONAL, PoiImportance.STATE),
                "IMPORTANCE");
        Query airportImportQuery = LuceneQueryHelper.createImportanceQuery(Arrays.asList(PoiImportance.AIRPORT), "IMPORTANCE");
        // Used as a MUST_NOT in the landmark filter and a MUST in the airport filter, so a
        // document can pass at most one of the two filters.
        Query airportTypeQuery = SuggestionQueryHelper.buildAirportTypeQuery();

        // Landmark filter: the document must carry NATIONAL or STATE importance and must not match
        // the airport type query.
        BooleanQuery nationalLandmarkQuery = new BooleanQuery();
        nationalLandmarkQuery.add(nationalLandmarkImportanceQuery, BooleanClause.Occur.MUST);
        nationalLandmarkQuery.add(airportTypeQuery, BooleanClause.Occur.MUST_NOT);
        nationalLandmarkCachingFilter = new CachingWrapperFilter(new QueryWrapperFilter(nationalLandmarkQuery));

        // Airport filter: the document must match the airport type query and carry AIRPORT
        // importance.
        BooleanQuery airportQuery = new BooleanQuery();
        airportQuery.add(airportTypeQuery, BooleanClause.Occur.MUST);
        airportQuery.add(airportImportQuery, BooleanClause.Occur.MUST);
        //national or state importance is required outside CN and TW, and for the CN ford program.
        if (!Region.is(Region.CN) && !Region.is(Region.TW) || (Region.is(Region.CN) && ServiceFactory.getIndexMetaInfoService().getProgram().equalsIgnoreCase("ford")))
            airportQuery.add(nationalLandmarkImportanceQuery, BooleanClause.Occur.MUST);
        // The condition above groups as (not CN and not TW) or (CN and program "ford"), because &&
        // binds tighter than ||; in TW, for example, airports need only type and AIRPORT
        // importance to pass.
        airportImportanceCachingFilter = new CachingWrapperFilter(new QueryWrapperFilter(airportQuery));
    }

    public PopularPoiSuggestion(Set<String> searchTerms,
                                GeoCode userLocation,
                                Locale locale,
                                Collection<String> languages,
                                SuggestionRequest request,
                                SuggestionContext context) {
        // Stores the caller's references as given, so a later change to the term set or language
        // collection by the caller is seen by the suggest methods.
        this.searchTerms = searchTerms;
        this.userLocation = userLocation;
        this.locale = locale;
        this.languages = languages;
        this.request = request;
        this.context = context;
    }

    public List<KnowledgeSuggestion> suggestNearbyPopularPoi()
            throws TimeLimitingCollector.TimeExceededException, IOException {
        // Popular POIs have no importance filter here; the name query plus a required geo clause
        // decide the up to four results.
        Query query = buildPopularPoiQuery(searchTerms, userLocation, AutoSuggestDistance.NEARBY, languages);
        List<Document> docs = getTopDocs(query, 4);
        List<KnowledgeSuggestion> nearbyPoi = new ArrayList<>();
        // A null or empty result skips conversion and yields an empty list, never null.
        if (!CollectionUtils.isEmpty(docs)) {
            nearbyPoi.addAll(generateSuggestion(docs, AutoSuggestDistance.NEARBY));
        }
        return nearbyPoi;
    }

    public List<KnowledgeSuggestion> suggestFarawayPopularPoi()
            throws TimeLimitingCollector.TimeExceededException, IOException {
        Query query = buildPopularPoiQuery(searchTerms, userLocation, AutoSuggestDistance.FARAWAY, languages);
        int docCount = 4;
        // TW caps faraway popular POIs at two results instead of four.
        if (Region.is(Region.TW)) {
            docCount = 2;
        }
        List<Document> docs = getTopDocs(query, docCount);
        List<KnowledgeSuggestion> farawayPoi = new ArrayList<>();
        if (!CollectionUtils.isEmpty(docs)) {
            farawayPoi.addAll(generateSuggestion(docs, AutoSuggestDistance.FARAWAY));
        }
        return farawayPoi;
    }


    public List<KnowledgeSuggestion> suggestNearbyAirport()
            throws TimeLimitingCollector.TimeExceededException, IOException {
        Query query = buildAirportQuery(searchTerms, userLocation, AutoSuggestDistance.NEARBY, languages);

        // Short queries get one extra airport: for terms {"sfo","x"} the longest term has 3
        // characters, so max becomes 2; for {"heathrow"} it stays 1, and an empty set also gives
        // 2.
        int max = 1;
        if (maxSearchTermLength(searchTerms) <= 3) {
            max = 2;
        }

        // The finally block pops the timer even when the search throws TimeExceededException or
        // IOException, keeping the timer stack balanced.
        STimer.push("Get top docs of local airport ");
        List<Document> docs;
        try {
            docs = getLocalAirportTopDocs(query, max);
        } finally {
            STimer.pop();
        }
        List<KnowledgeSuggestion> nearbyPoi = new ArrayList<>();
        if (!CollectionUtils.isEmpty(docs)) {
            nearbyPoi.addAll(generateSuggestion(docs, AutoSuggestDistance.NEARBY));
        }
        return nearbyPoi;
    }

    /**
     * Returns 0 for an empty set, which callers treat as short (at most 3).
     */
    private static int maxSearchTermLength(Set<String> searchTerms) {
        int max = 0;
        if (searchTerms.size() > 0) {
            for (String term : searchTerms) {
                if (term.length() > max) {
                    max = term.length();
                }
            }
        }
        return max;
    }

    public List<KnowledgeSuggestion> suggestFarawayAirport()
            throws TimeLimitingCollector.TimeExceededException, IOException {
        Query query = buildAirportQuery(searchTerms, userLocation, AutoSuggestDistance.FARAWAY, languages);
        // Only one faraway airport is returned, searched across all landmark index areas.
        List<Document> docs = getGlobalAirportTopDocs(query, 1);
        List<KnowledgeSuggestion> farawayPoi = new ArrayList<>();
        if (!CollectionUtils.isEmpty(docs)) {
            farawayPoi.addAll(generateSuggestion(docs, AutoSuggestDistance.FARAWAY));
        }
        return farawayPoi;
    }

    public List<KnowledgeSuggestion> suggestNearbyLandmark()
            throws TimeLimitingCollector.TimeExceededException, IOException {
        Query query = buildLandmarkQuery(searchTerms, userLocation, AutoSuggestDistance.NEARBY, languages);
        // Nearby landmarks search only the landmark index areas around the user, up to three.
        List<Document> docs = getNearbyLandmarkTopDocs(query, 3);
        List<KnowledgeSuggestion> nearbyPoi = new ArrayList<>();
        if (!CollectionUtils.isEmpty(docs)) {
            nearbyPoi.addAll(generateSuggestion(docs, AutoSuggestDistance.NEARBY));
        }
        return nearbyPoi;
    }

    public List<KnowledgeSuggestion> suggestFarawayLandmark()
            throws TimeLimitingCollector.TimeExceededException, IOException {
        Query query = buildLandmarkQuery(searchTerms, userLocation, AutoSuggestDistance.FARAWAY, languages);
        // Faraway landmarks search all landmark index areas and have no geo clause in their query.
        List<Document> docs = getLandmarkTopDocs(query, 3);
        List<KnowledgeSuggestion> farawayPoi = new ArrayList<>();
        if (!CollectionUtils.isEmpty(docs)) {
            farawayPoi.addAll(generateSuggestion(docs, AutoSuggestDistance.FARAWAY));
        }
        return farawayPoi;
    }

    private Query buildLandmarkQuery(Set<String> searchTerms, GeoCode userLocation,
                                     AutoSuggestDistance type, Collection<String> languages) throws IOException {
        // The name clause is MUST, and for NEARBY a geo clause is also MUST, so a nearby landmark
        // must match both name and radius.
        BooleanQuery query = new BooleanQuery();
        //Builder name query.
        addNameQuery(query, searchTerms, userLocation, languages);
        //Buile nearby query;
        if (type == AutoSuggestDistance.NEARBY) {
            addNearbyGeoQuery(query, userLocation);
        }
        // Wrapping in the cached filter restricts matches to national or state, non-airport
        // documents without changing their scores.
        return new FilteredQuery(query, nationalLandmarkCachingFilter);
    }

    private List<KnowledgeSuggestion> generateSuggestion(List<Document> docs, AutoSuggestDistance type) throws IOException {
        List<KnowledgeSuggestion> knowledgeSuggestions = new ArrayList<>();
        List<POI> pois = new ArrayList<>();

        // A request language context takes precedence over the instance locale when the POIs'
        // fields are read.
        if (request.getLanguageContext() != null) {
            pois = SearcherFactory.getPoiSearcher().retrievePois(docs, request.getLanguageContext());
        } else {
            pois = SearcherFactory.getPoiSearcher().retrievePois(docs, locale);
        }
        for (POI poi : pois) {
            // Display names are adjusted before classification; the returned KnowledgeSuggestion
            // carries the possibly renamed POI.
            resetDisPoiName(searchTerms, poi);
            boolean isNationalPriority = false;
            boolean isAirportPriority = false;
            boolean isPopularPriority = false;
            boolean isBrandPriority = false;
            // A POI with null or no importances sets no flag and produces no suggestion at all.
            if (poi.getImportances() != null) {
                for (PoiImportance importance : poi.getImportances()) {
                    if (importance == PoiImportance.NATIONAL) {
                        isNationalPriority = true;
                    } else if (importance == PoiImportance.AIRPORT) {
                        isAirportPriority = true;
                    } else if (importance == PoiImportance.STATE || importance == PoiImportance.CITY || importance == PoiImportance.POPULARCATEGORY) {
                        isPopularPriority = true;
                    } else {
                        isBrandPriority = true;
                    }
                }
            }
            // Precedence is airport plus national, then airport, then national, then popular, then
            // brand; a POI with NATIONAL and CITY, for example, becomes a national landmark.
            if (isAirportPriority && isNationalPriority) {
                if (type == AutoSuggestDistance.FARAWAY) {
                    knowledgeSuggestions.add(new KnowledgeSuggestion(KnowledgeSuggestionType.FARAWAY_NATIONAL_AIRPORT, poi));
                } else {
                    knowledgeSuggestions.add(new KnowledgeSuggestion(KnowledgeSuggestionType.NEARBY_NATIONAL_AIRPORT, poi));
                }
            } else if (isAirportPriority) {
                if (type == AutoSuggestDistance.FARAWAY) {
                    knowledgeSuggestions.add(new KnowledgeSuggestion(KnowledgeSuggestionType.FARAWAY_AIRPORT, poi));
                } else {
                    knowledgeSuggestions.add(new KnowledgeSuggestion(KnowledgeSuggestionType.NEARBY_AIRPORT, poi));
                }
            } else if (isNationalPriority) {
                if (type == AutoSuggestDistance.FARAWAY) {
                    knowledgeSuggestions.add(new KnowledgeSuggestion(KnowledgeSuggestionType.FARAWAY_NATIONAL_LANDMARK, poi));
                } else {
                    knowledgeSuggestions.add(new KnowledgeSuggestion(KnowledgeSuggestionType.NEARBY_NATIONAL_LANDMARK, poi));
                }
            } else if (isPopularPriority) {
                if (type == AutoSuggestDistance.FARAWAY) {
                    knowledgeSuggestions.add(new KnowledgeSuggestion(KnowledgeSuggestionType.FARAWAY_POPULAR_POI, poi));
                } else {
                    knowledgeSuggestions.add(new KnowledgeSuggestion(KnowledgeSuggestionType.NEARBY_POPULAR_POI, poi));
                }
            } else if (isBrandPriority) {
                knowledgeSuggestions.add(new KnowledgeSuggestion(KnowledgeSuggestionType.TOPBRAND, poi));
            }
        }
        return knowledgeSuggestions;
    }

    private List<Document> getTopDocs(Query query, int topN) throws TimeLimitingCollector.TimeExceededException, IOException {
        // Picks place index areas within 80.0 km of the user for the given admin area.
        List<IndexArea> indexAreas = SuggestionQueryHelper.getPlaceIndexAreas(
                context.getAdminArea(), userLocation.getLatitude(), userLocation.getLongitude(), 80.0);
        return poiSearcher.searchDocsWithTimeLimitThrowsException(indexAreas, query, topN, SuggestionQueryHelper.AUTOSUGGEST_TIMEOUT);
    }

    private List<Document> getLocalAirportTopDocs(Query query, int topN) throws TimeLimitingCollector.TimeExceededException, IOException {
        // Local airports and nearby landmarks use the landmark index areas around the user's
        // position.
        List<IndexArea> indexAreas = SuggestionQueryHelper.getLandmarkIndexAreas(
                context.getAdminArea(), userLocation.getLatitude(), userLocation.getLongitude());
        return poiSearcher.searchDocsWithTimeLimitThrowsException(indexAreas, query, topN, SuggestionQueryHelper.AUTOSUGGEST_TIMEOUT);
    }

    private List<Document> getGlobalAirportTopDocs(Query query, int topN) throws TimeLimitingCollector.TimeExceededException, IOException {
        // The global airport search uses the same all-landmark-area selection as
        // getLandmarkTopDocs.
        List<IndexArea> indexAreas = SuggestionQueryHelper.getAllLandmarkIndexAreas(
                context.getAdminArea(), userLocation.getLatitude(), userLocation.getLongitude());
        return poiSearcher.searchDocsWithTimeLimitThrowsException(indexAreas, query, topN, SuggestionQueryHelper.AUTOSUGGEST_TIMEOUT);
    }

    private List<Document> getLandmarkTopDocs(Query query, int topN) throws TimeLimitingCollector.TimeExceededException, IOException {
        List<IndexArea> indexAreas = SuggestionQueryHelper.getAllLandmarkIndexAreas(
                context.getAdminArea(), userLocation.getLatitude(), userLocation.getLongitude());
        return poiSearcher.searchDocsWithTimeLimitThrowsException(indexAreas, query, topN, SuggestionQueryHelper.AUTOSUGGEST_TIMEOUT);
    }

    private List<Document> getNearbyLandmarkTopDocs(Query query, int topN) throws TimeLimitingCollector.TimeExceededException, IOException {
        List<IndexArea> indexAreas = SuggestionQueryHelper.getLandmarkIndexAreas(
                context.getAdminArea(), userLocation.getLatitude(), userLocation.getLongitude());
        return poiSearcher.searchDocsWithTimeLimitThrowsException(indexAreas, query, topN, SuggestionQueryHelper.AUTOSUGGEST_TIMEOUT);
    }

    /**
     * Builds name-match OR code-match; for NEARBY only the name branch requires the geo radius,
     * while the code branch uses the radius only to boost, so a code hit outside the radius can
     * still match.
     */
    private static Query buildAirportQuery(Set<String> searchTerms,
                                           GeoCode userLocation, AutoSuggestDistance type,
                                           Collection<String> languages)
            throws IOException {
        BooleanQuery query = new BooleanQuery();
        //Airport name query.
        BooleanQuery nameQuery = new BooleanQuery();
        addAirportQuery(nameQuery, searchTerms, userLocation, languages);
        //Nearby airport name match.
        if (type == AutoSuggestDistance.NEARBY) {
            addGeoQueryWithOccur(nameQuery, userLocation, BooleanClause.Occur.MUST);
        }
        query.add(nameQuery, BooleanClause.Occur.SHOULD);
        //Airport code match.
        BooleanQuery codeQuery = new BooleanQuery();
        addAirportCodeQuery(codeQuery, searchTerms, userLocation, languages);
        //Add geo query for airport.
        addGeoQueryWithOccur(codeQuery, userLocation, BooleanClause.Occur.SHOULD);
        query.add(codeQuery, BooleanClause.Occur.SHOULD);

        // The outer MUST wrapper holds the two SHOULD branches, so at least one branch must match
        // before the airport filter is applied.
        BooleanQuery must = new BooleanQuery();
        must.add(query, BooleanClause.Occur.MUST);

        return new FilteredQuery(must, airportImportanceCachingFilter);
    }

    /**
     * Popular POI query: the name clause, wrapped by the schema builder's extended-radius filtered
     * query, is required; NEARBY adds a required geo clause of boost 2.
     */
    private static Query buildPopularPoiQuery(Set<String> searchTerms, GeoCode userLocation, AutoSuggestDistance type, Collection<String> languages)
            throws IOException {

        BooleanQuery query = new BooleanQuery();
        //Add name query.
        addNameQuery(query, searchTerms, userLocation, languages);
        BooleanQuery must = new BooleanQuery();
        must.add(POISearcher.getSchemaPlaceQueryBuilder().getExtendRadiusFilteredQuery(query), BooleanClause.Occur.MUST);

        //Builder nearby poi query.
        if (type == AutoSuggestDistance.NEARBY) {
            BooleanQuery nearby = new BooleanQuery();
            addNearbyGeoQuery(nearby, userLocation);
            must.add(nearby, BooleanClause.Occur.MUST);
        }

        return must;
    }

    /**
     * Adds one term's exact-match query, wrapped in the extended-radius filter, as a required
     * clause; userLocation is not read.
     */
    private static void addNameTermQuery(BooleanQuery query,
                                         String term,
                                         GeoCode userLocation,
                                         Collection<String> languages) throws IOException {
        Query exactMatchQuery = POISearcher.getSchemaPlaceQueryBuilder().getExactMatchQuery(Arrays.asList(term), languages);
        query.add(POISearcher.getSchemaPlaceQueryBuilder().getExtendRadiusFilteredQuery(exactMatchQuery), BooleanClause.Occur.MUST);
    }

    /**
     * True only in region KR with "CONSONANT" among the languages.
     */
    private static boolean isConsonant(Collection<String> languages) {
        return Region.is(Region.KR) && languages.contains("CONSONANT");
    }

    /**
     * Add airport query.
     */
    private static void addAirportQuery(BooleanQuery query,
                                        Set<String> searchTerms,
                                        GeoCode userLocation, Collection<String> languages) throws IOException {
        // SZM mode applies only in region CN with "SZM" in the languages.
        boolean isSzm = Region.is(Region.CN) && languages.contains("SZM");
        Query nameMatchQuery = LuceneQueryHelper.createExactPrefixQuery(searchTerms, POPULAR_EXACT_OFFICIAL,
                queryAnalyzer);
        // In SZM or consonant mode the name match moves to the ACRONYM field: exact when the
        // longest term has at most 3 characters, prefix otherwise; e.g. {"bj"} in CN with SZM
        // gives an exact ACRONYM match.
        if (isSzm || isConsonant(languages)) {
            if (maxSearchTermLength(searchTerms) <= 3) {
                nameMatchQuery = LuceneQueryHelper.createExactQuery(searchTerms,
                        "ACRONYM");
            } else {
                nameMatchQuery = LuceneQueryHelper.createExactPrefixQuery(searchTerms,
                        "ACRONYM", queryAnalyzer);
            }
        }
        BooleanQuery officialNameQuery = new BooleanQuery();
        // Boost 2 makes the primary match (official name, or acronym) outrank the other-name
        // clause when both match.
        nameMatchQuery.setBoost(2);
        officialNameQuery.add(nameMatchQuery, BooleanClause.Occur.SHOULD);
        // Other-name prefix matching is added only outside acronym modes, so SZM and consonant
        // queries match the ACRONYM field alone.
        if (!isSzm && !isConsonant(languages)) {
            Query otherNameMatchQuery = LuceneQueryHelper.createExactPrefixQuery(searchTerms, POPULAR_EXACT,
                    queryAnalyzer);
            officialNameQuery.add(otherNameMatchQuery, BooleanClause.Occur.SHOULD);
        }
        // The SHOULD pair is added as one MUST clause, so at least one of its name matches is
        // required.
        query.add(officialNameQuery, BooleanClause.Occur.MUST);
    }

    /**
     * Add airport code query.
     */
    private static void addAirportCodeQuery(BooleanQuery query,
                                            Set<String> searchTerms, GeoCode userLocation,
                                            Collection<String> languages) throws IOException {
        Query nameMatchQuery = LuceneQueryHelper.createExactPrefixQuery(searchTerms,
                "AIRPORT_CODE", queryAnalyzer);
        // In CN the prefix match is replaced by exact uppercase term matches; "pek" becomes the
        // term "PEK", and Locale.ROOT keeps the upper-casing independent of the default locale.
        if (Region.is(Region.CN)) {
            BooleanQuery booleanQuery = new BooleanQuery();
            for (String term : searchTerms) {
                booleanQuery.add(new TermQuery(new Term("AIRPORT_CODE", term.toUpperCase(Locale.ROOT))), BooleanClause.Occur.SHOULD);
            }
            nameMatchQuery = booleanQuery;
        }
        // With an empty term set in CN the replacement BooleanQuery has no clauses and matches no
        // documents, so the code branch cannot match.
        query.add(nameMatchQuery, BooleanClause.Occur.MUST);
    }

    /**
     * Add nameQuery into booleanQuery.
     */
    private static void addNameQuery(BooleanQuery query,
                                     Set<String> searchTerms, GeoCode userLocation, Collection<String> languages) throws IOException {
        // Same mode choice as addAirportQuery, so popular-POI and landmark name matching follow
        // the same SZM and consonant rules.
        boolean isSzm = Region.is(Region.CN) && languages.contains("SZM");
        BooleanQuery officialNameQuery = new BooleanQuery();
        Query nameMatchQuery = LuceneQueryHelper.createExactPrefixQuery(searchTerms, POPULAR_EXACT_OFFICIAL,
                queryAnalyzer);
        // Outside acronym modes both the official and the other name fields are searched; the
        // clause order inside the SHOULD group does not change which documents match.
        if (!isSzm && !isConsonant(languages)) {
            Query otherNameMatchQuery = LuceneQueryHelper.createExactPrefixQuery(searchTerms, POPULAR_EXACT,
                    queryAnalyzer);
            officialNameQuery.add(otherNameMatchQuery, BooleanClause.Occur.SHOULD);
        } else {
            nameMatchQuery = LuceneQueryHelper.createExactPrefixQuery(searchTerms,
                    "ACRONYM", queryAnalyzer);
            // The exact ACRONYM match overrides the prefix one built just above when the longest
            // term has at most 3 characters.
            if (maxSearchTermLength(searchTerms) <= 3) {
                nameMatchQuery = LuceneQueryHelper.createExactQuery(searchTerms,
                        "ACRONYM");
            }

        }
        // The boost is applied to whichever primary match was chosen, official name or acronym.
        nameMatchQuery.setBoost(2);
        officialNameQuery.add(nameMatchQuery, BooleanClause.Occur.SHOULD);
        query.add(officialNameQuery, BooleanClause.Occur.MUST);
    }

    /**
     * Same geo clause as addNearbyGeoQuery, but the caller picks the occurrence; the airport code
     * branch passes SHOULD so the radius only raises scores.
     */
    private static void addGeoQueryWithOccur(BooleanQuery query, GeoCode userLocation, BooleanClause.Occur occur) throws IOException {
        Query geoQuery = SuggestionQueryHelper.buildNearbyPoiGeoQueryByRadius(userLocation, nearbyDistanceInKM);
        geoQuery.setBoost(2);
        query.add(geoQuery, occur);
    }

    /**
     * Adds the nearbyDistanceInKM radius clause as MUST with boost 2, so matches outside the
     * radius are excluded.
     */
    private static void addNearbyGeoQuery(BooleanQuery nearby,
                                          GeoCode userLocation)
            throws IOException {
        //Builder geo query.
        Query geoQuery = SuggestionQueryHelper.buildNearbyPoiGeoQueryByRadius(userLocation, nearbyDistanceInKM);
        geoQuery.setBoost(2);
        nearby.add(geoQuery, BooleanClause.Occur.MUST);
    }

    /**
     * Add different radius boost query.
     */
    private static void addChainBoostQuery(BooleanQuery query, String searchTerm, GeoCode userLocation) {
        // The three geo clauses carry boosts 1, 2 and 3 for the arguments 4, 5 and 6; they are
        // grouped as SHOULD clauses and the group is added as MUST, so at least one of them must
        // match.
        Query geoQuery_4 = SuggestionQueryHelper.buildNearbyPoiGeoQuery(userLocation, 4);
        Query geoQuery_5 = SuggestionQueryHelper.buildNearbyPoiGeoQuery(userLocation, 5);
        geoQuery_5.setBoost(2);
        Query geoQuery_6 = SuggestionQueryHelper.buildNearbyPoiGeoQuery(userLocation, 6);
        geoQuery_6.setBoost(3);
        //boolean quary for nearby chain boost
        BooleanQuery nearbyChainBoostQuery = new BooleanQuery();
        nearbyChainBoostQuery.add(geoQuery_4, BooleanClause.Occur.SHOULD);
        nearbyChainBoostQuery.add(geoQuery_5, BooleanClause.Occur.SHOULD);
        nearbyChainBoostQuery.add(geoQuery_6, BooleanClause.Occur.SHOULD);
        query.add(nearbyChainBoostQuery, BooleanClause.Occur.MUST);
    }

    /**
     * Prefix-matches the NATIONAL importance name in the IMPORTANCE field; the term argument is
     * not read.
     */
    public static Query buildLandmarkBoostQuery(String term) {
        return new PrefixQuery(new Term("IMPORTANCE", PoiImportance.NATIONAL.name()));
    }

    /**
     * STATE, CITY and POPULARCATEGORY importance prefixes are SHOULD clauses with boosts 3, 2 and
     * 1.5, so a STATE match scores highest; the term argument is not read.
     */
    public static Query buildPopularBoostQuery(String term) {
        BooleanQuery popularBoostQuery = new BooleanQuery();
        Query stateBoostQuery = new PrefixQuery(new Term("IMPORTANCE", PoiImportance.STATE.name()));
        stateBoostQuery.setBoost(3);
        popularBoostQuery.add(stateBoostQuery, BooleanClause.Occur.SHOULD);

        Query cityBoostQuery = new PrefixQuery(new Term("IMPORTANCE", PoiImportance.CITY.name()));
        cityBoostQuery.setBoost(2);
        popularBoostQuery.add(cityBoostQuery, BooleanClause.Occur.SHOULD);

        PrefixQuery categoryQuery = new PrefixQuery(new Term("IMPORTANCE",  PoiImportance.POPULARCATEGORY.name()));
        categoryQuery.setBoost(1.5f);
        popularBoostQuery.add(categoryQuery, BooleanClause.Occur.SHOULD);

        return popularBoostQuery;
    }

    // Replaces the display name with the POI name that best matches a search term.
    private static void resetDisPoiName(Collection<String> searchTerms, POI poi) {
        // The chosen name carries across terms: the maximum count resets for each term, so a later
        // term can replace an earlier term's pick with any positive count.
        String finalName = "";

        for (String term : searchTerms) {
            // Only strict-admin mode and terms without alphabetic characters or with ideographs
            // take part; other terms leave the name unchanged.
            if (FeatureManager.isStrictAdmin()
                    && (!AcronymHelper.containsAlphabetic(term) || AcronymHelper.containsIdeoGraphs(term))) {
                int maxContainCount = 0;
                boolean isExact = true;
                if (StringUtils.isNotBlank(term)) {
                    // Official names are scanned first, and other names only when no official name
                    // equals the term.
                    Map<String, List<String>> officialNames = poi.getPoiNameForRank().getOfficialNames();
                    Map<String, List<String>> otherNames = poi.getPoiNameForRank().getOtherNames();
                    if (officialNames != null) {
                        for (Map.Entry<String, List<String>> entry : officialNames.entrySet()) {
                            for (String name : entry.getValue()) {
                                // An official name equal to the term (ignoring case) stops further
                                // official containment picks and skips other names, yet does not
                                // set finalName, so the POI keeps its name unless an earlier
                                // official name was already picked.
                                if (StringUtils.equalsIgnoreCase(name, term)) {
                                    isExact = false;
                                } else if (StringUtils.containsIgnoreCase(name, term) && isExact) {
                                    int containStrCounts = getContainStrCounts(name, term);
                                    if (containStrCounts > maxContainCount) {
                                        maxContainCount = containStrCounts;
                                        finalName = name;
                                    }
                                }
                            }
                        }
                    }
                    // Skipped when an official name equalled the term, so other names cannot
                    // override in that case.
                    if (otherNames != null && isExact) {
                        for (Map.Entry<String, List<String>> entry : otherNames.entrySet()) {
                            for (String name : entry.getValue()) {
                                // An exact other-name match sets the count to Integer.MAX_VALUE,
                                // so no later containment count can replace it; the containment
                                // check that follows cannot exceed that value either.
                                if (StringUtils.equalsIgnoreCase(name, term)) {
                                    finalName = name;
                                    maxContainCount = Integer.MAX_VALUE;
                                }
                                if (StringUtils.containsIgnoreCase(name, term)) {
                                    int containStrCounts = getContainStrCounts(name, term);
                                    if (containStrCounts > maxContainCount) {
                                        maxContainCount = containStrCounts;
                                        finalName = name;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Blank means no term produced a pick, so the POI's own name stays in place.
        if (StringUtils.isNotBlank(finalName)) {
            poi.setName(finalName);
        }
    }

    /**
     * countMatches counts non-overlapping occurrences, so the term "aa" in the name "aaa" counts
     * 1, not 2.
     */
    private static int getContainStrCounts(String name, String term) {
        // Counts every literal, case-sensitive occurrence of the term, so a name that contains it
        // only in another letter case counts 0. Example: name "Bay to Bay Park" with term "Bay"
        // gives a count of 2.
        return StringUtils.countMatches(name, term);
    }

}
