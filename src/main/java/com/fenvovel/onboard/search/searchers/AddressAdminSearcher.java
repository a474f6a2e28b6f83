/*
 * Answers administrative-area lookups (countries, states, cities, localities and postal codes)
 * against a Lucene admin-center index that initialize() opens into the inherited indexSearcher. A
 * lookup builds a BooleanQuery from exact, prefix or geohash-term clauses, a document-type
 * restriction and the country's getIso2Name() lowercased. It then runs the query and turns the
 * hits into doc ids, GeoCode centers, State values or ACCountry values. Location lookups walk
 * geohash lengths or radius rings from fine to coarse and stop at the first that yields results.
 * Two size-bounded caches keep country and state answers by geohash-derived keys, and timing
 * frames are pushed by logSTimer() and closed with STimer.pop().
 */
package com.fenvovel.onboard.search.searchers;

import com.googlecode.concurrentlinkedhashmap.ConcurrentLinkedHashMap;
import com.spatial4j.core.distance.DistanceUtils;
import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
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
import com.fenvovel.onboard.commons.datatypes.Address;
import com.fenvovel.onboard.commons.datatypes.GeoAdminArea;
import com.fenvovel.onboard.commons.datatypes.State;
import com.fenvovel.onboard.commons.request.LocationContext;
import com.fenvovel.onboard.commons.request.ServiceRequest;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexArea;
import com.fenvovel.onboard.commons.utils.Doc2GeocodedAddressHelper;
import com.fenvovel.onboard.commons.utils.Doc2RichAddressHelper;
import com.fenvovel.onboard.commons.utils.GeohashHelper;
import com.fenvovel.onboard.commons.utils.LuceneDocHelper;
import com.fenvovel.onboard.commons.utils.LuceneQueryHelper;
import com.fenvovel.onboard.commons.utils.TokenUtility;
import com.fenvovel.onboard.commons.utils.UnifiedLuceneQueryHelper;
import com.fenvovel.onboard.commons.utils.unpacker.UnPackerFactory;
import com.fenvovel.onboard.index.address.helper.OfficialLanguageHelper;
import com.fenvovel.onboard.search.address.datatype.AddressType;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.StdAddress;
import com.fenvovel.onboard.search.address.datatype.rich.RichState;
import com.fenvovel.onboard.search.address.helper.StreetRegion;
import com.fenvovel.onboard.search.address.lucene.AddressSearchQuery;
import com.fenvovel.onboard.search.rgc.datatype.RGCSearchQuery;
import com.fenvovel.onboard.search.singleton.AddressRichZipSearcherSingleton;
import com.fenvovel.search.cose.common.utils.lucene.DocIdsCollector;
import com.fenvovel.search.knowledge.util.KnowledgeUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.MultiFields;
import org.apache.lucene.index.MultiReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.queries.TermFilter;
import org.apache.lucene.queries.TermsFilter;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.FilteredQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.PrefixTermsEnum;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.spatial.prefix.tree.Cell;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.BytesRef;

public class AddressAdminSearcher extends AbstractSearcher {

    /**
     * Geohash lengths are walked from STATE_GEOHASH_MAX (5) down to this value (3) by
     * getStateStrings, getStates and getWithinStates, so the finest cell that finds anything
     * decides. For example, a point whose length-5 cell has no admin hit is retried at length 4,
     * then at length 3.
     */
    private static int STATE_GEOHASH_MIN = 3;

    private static int STATE_GEOHASH_MAX = 5;

    /**
     * Caps how many states getStatesByQuery(GeoCode, ...) returns and how many centers
     * getCityCenters(GeoCodingRequest, ...) returns. Both sort their candidates only when there
     * are more than 7, because with 7 or fewer every candidate fits under the cap anyway.
     */
    private static int ADMIN_LIMIT_NUM = 7;

    // distance (meters) to query nearby admins
    private static final double NEAR_BY_ADMIN_DIST = 200000;

    /**
     * Top-N size of each ring query in getNearbyCityDocIds, so at most 250 city doc ids come back
     * from the first ring that has hits.
     */
    private static int QUERY_NEARBY_CITY_NUM = 250;

    /**
     * Boundary read by StateWithDistancePopulation.compareTo. Candidates nearer than 50000 are
     * ranked by distance and placed ahead of farther ones, which are ranked by population.
     */
    private static int CITY_CENTER_RADIUS_IN_METER = 50000;

    /**
     * Upper bound on geohash term clauses per query. The loops test size() > GEOHASH_LIMIT before
     * adding, so a clause list can reach 501 entries: at 500 the test fails and a 501st clause is
     * added, and only the next cell breaks out. Cells after that point are left out of the query.
     */
    private static int GEOHASH_LIMIT = 500;

    /**
     * Radius in km to query state sequentially
     */
    private static double[] NEARBY_STATE_RADIUS = { 50, 100 };

    /**
     * Geohash len to query state sequentially
     */
    private static int[] NEARBY_STATE_GEOHASH = { 4, 3 };

    /**
     * Admin Types as field
     */
    private static String[] ADMIN_TYPE_FIELDS =
            { AddressSchema.STR_TYPE_STATE.getField(), AddressSchema.STR_TYPE_CITY.getField(),
                    AddressSchema.STR_TYPE_LOCALITY.getField(), AddressSchema.STR_TYPE_POSTALCODE.getField() };



    /**
     * Schema name handed to every LuceneQueryHelper and UnifiedLuceneQueryHelper builder and to
     * the query analyzer, so field queries are built for the admin-center schema.
     */
    private String schemaName = AddressSchema.getAdminCenterSchemaName();

    /**
     * Built by each constructor as a BooleanQuery whose single SHOULD clause matches documents
     * typed country; with no other clause, a document must match that term. getNearByCountries,
     * getCountriesByGeohash and getWithinCountries add this one shared instance as a MUST clause.
     */
    private BooleanQuery RGC_COUNTRY_TYPE_QUERY = null;

    /**
     * Near by countries cache, key: geohash, value: list of near by countries.
     */
    private ConcurrentMap<String, Collection<ACCountry>> nearByCountriesCache = new ConcurrentLinkedHashMap.Builder<String, Collection<ACCountry>>()
            .maximumWeightedCapacity(200).build();

    /**
     * Near by states cache, key: geohash, value: list of near by states.
     */
    private ConcurrentMap<String, Collection<State>> nearByStatesCache = new ConcurrentLinkedHashMap.Builder<String, Collection<State>>()
            .maximumWeightedCapacity(200).build();

    /**
     * Geohash length for getNearByCountries cache keys: points in the same length-6 cell (roughly
     * 1.2 km by 0.6 km) share one entry. Each cache holds up to 200 entries and evicts the least
     * recently used beyond that. nearByCountriesCache also receives getGeohashCacheKey keys, and
     * nearByStatesCache receives those plus the "geocode,radius" keys of getStatesNearBy.
     */
    private static int cacheGeoashLen = 6;

    /**
     * Labels a timing frame with its caller. It builds an Exception only to read the stack, skips
     * frames that are logSTimer of this class, and takes the first other frame, which is the
     * calling method. The label is that class name with two package prefixes removed, then the
     * method and its source line, for example AddressAdminSearcher.getCenters()@ followed by the
     * line. Each push must be balanced by a later STimer.pop() in the same calling method.
     */
    public static void logSTimer() {
        Exception ex = new Exception();
        StackTraceElement correct = null;
        StackTraceElement[] stackTraceElements = ex.getStackTrace();

        if (stackTraceElements != null) {
            for (StackTraceElement stackTrace : stackTraceElements) {
                if ((!(stackTrace.getClassName()).equals(AddressAdminSearcher.class.getName())) || !(stackTrace
                        .getMethodName()).equals("logSTimer")) {
                    correct = stackTrace;
                    break;
                }
            }
        }

        // Reached only when every frame was a logSTimer frame of this class; stack element 1 is
        // then used instead, and with no usable element the frame is pushed as "unknown-method".
        if ((correct == null) && (stackTraceElements != null) && (stackTraceElements.length > 1))
            correct = stackTraceElements[1];

        if (correct != null) {
            STimer.push(correct.getClassName().replaceAll("com.fenvovel.onboard.search.searchers.", "")
                    .replaceAll("com.fenvovel.onboard.search.address.helper.", "") + "." + correct.getMethodName() +
                    "()@" + correct.getLineNumber());
        } else {
            STimer.push("unknown-method");
        }
    }

    /**
     * Runs a query against one area's own index instead of the combined indexSearcher. The
     * per-area IndexSearcher is opened lazily and cached in searchers. The second lookup inside
     * the synchronized block keeps two threads from both opening a reader for the same area. Hits
     * go to the caller's collector; an IOException is printed and leaves the collector with
     * whatever it had already received.
     */
    public void searchInArea(Query query, IndexArea area, Collector collector) {
        try {
            IndexSearcher localSearcher = searchers.get(area);
            if (localSearcher == null) {
                synchronized (searchers) {
                    localSearcher = searchers.get(area);
                    if(localSearcher == null){
                        DirectoryReader reader = DirectoryReader.open(FSDirectory.open(new File(area.getIndexPath())));
                        localSearcher = new IndexSearcher(reader);
                        searchers.put(area, localSearcher);
                    }
                }
            }
            localSearcher.search(query, collector);
        }catch(IOException ioe){
            ioe.printStackTrace();
        }
    }

    /**
     * Fetches a stored document by an id local to that area's index, opening and caching the
     * area's searcher the same way as searchInArea. When several areas are loaded, ids from the
     * combined indexSearcher are offsets into the MultiReader built by initialize(), so they do
     * not address this per-area index. Returns null on IOException.
     */
    public Document getDocumentInArea(int docId, IndexArea area) {
        try {
            IndexSearcher localSearcher = searchers.get(area);
            if (localSearcher == null) {
                synchronized (searchers) {
                    localSearcher = searchers.get(area);
                    if (localSearcher == null) {
                        DirectoryReader reader = DirectoryReader.open(FSDirectory.open(new File(area.getIndexPath())));
                        localSearcher = new IndexSearcher(reader);
                        searchers.put(area, localSearcher);
                    }
                }
            }
            return localSearcher.doc(docId);
        }catch(IOException ioe){
            return null;
        }
    }

    /**
     * Per-area searchers, filled on first use by searchInArea and getDocumentInArea and not
     * replaced afterwards, so an area keeps the reader it first opened.
     */
    private final Map<IndexArea, IndexSearcher> searchers = new ConcurrentHashMap<IndexArea, IndexSearcher>();

    /**
     * Returns the top maxDoc hits of the query's Lucene query as doc ids under one key, a freshly
     * made StreetRegion, so the map always has a single entry. On IOException the list stays
     * empty, but the map is still returned and the timer frame is popped.
     */
    public Map<StreetRegion, List<Integer>> search(RGCSearchQuery query) {
        List<Integer> result = new ArrayList<Integer>();
        logSTimer();
        try {
            TopDocs topDocs = indexSearcher.search(query.getLuceneQuery(), maxDoc);
            if (topDocs.totalHits > 0) {
                ScoreDoc[] scoreDocs = topDocs.scoreDocs;
                for (ScoreDoc scoreDoc : scoreDocs) {
                    result.add(scoreDoc.doc);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        Map<StreetRegion, List<Integer>> resultMap = new HashMap<StreetRegion, List<Integer>>();
        resultMap.put(new StreetRegion(), result);
        STimer.pop();
        return resultMap;
    }

    /**
     * Loads a stored document by an id from indexSearcher; returns null when the read fails.
     */
    public Document getDocument(int docId) {
        try {
            return indexSearcher.doc(docId);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Both constructors build RGC_COUNTRY_TYPE_QUERY identically, so the country lookups behave
     * the same whichever source of index areas is used.
     */
    public AddressAdminSearcher(List<IndexArea> indexAreaList) {
        super(indexAreaList);
        RGC_COUNTRY_TYPE_QUERY = new BooleanQuery();
        RGC_COUNTRY_TYPE_QUERY.add(new TermQuery(new Term(AddressSchema.STR_INDEXED_TYPE.getField(),
                AddressSchema.STR_TYPE_COUNTRY.getField())), BooleanClause.Occur.SHOULD);
    }

    public AddressAdminSearcher(File indexFile) {
        super(indexFile);
        RGC_COUNTRY_TYPE_QUERY = new BooleanQuery();
        RGC_COUNTRY_TYPE_QUERY.add(new TermQuery(new Term(AddressSchema.STR_INDEXED_TYPE.getField(),
                AddressSchema.STR_TYPE_COUNTRY.getField())), BooleanClause.Occur.SHOULD);
    }

    /**
     * Loads every stored document among the top maxDoc hits, in score order. An IOException
     * partway through returns the documents read so far.
     */
    public List<Document> getCenterDocs(Query query) {
        logSTimer();
        List<Document> docList = new ArrayList<Document>();
        try {
            TopDocs topDocs = indexSearcher.search(query, maxDoc);
            ScoreDoc[] scoreDocs = topDocs.scoreDocs;
            for (ScoreDoc scoreDoc : scoreDocs) {
                docList.add(indexSearcher.getIndexReader().document(scoreDoc.doc));
            }
        } catch (IOException ignored) {
        }
        STimer.pop();
        return docList;
    }

    /**
     * Same walk as getCenterDocs, but keeps only documents that store a lat/lon value and unpacks
     * it into a GeoCode. Hits without coordinates are dropped from the list.
     */
    public List<GeoCode> getCenters(Query query) {
        logSTimer();
        List<GeoCode> centers = new ArrayList<GeoCode>();
        try {
            TopDocs topDocs = indexSearcher.search(query, maxDoc);
            ScoreDoc[] scoreDocs = topDocs.scoreDocs;
            for (ScoreDoc scoreDoc : scoreDocs) {
                Document doc = indexSearcher.getIndexReader().document(scoreDoc.doc);
                if (doc.getBinaryValue(AddressSchema.STR_STORED_LATLON.getField()) != null) {
                    centers.add(UnPackerFactory.getUnPacker().unpackDefaultLatLon(doc));
                }
            }
        } catch (IOException ignored) {
        }
        STimer.pop();
        return centers;
    }

    /**
     * Shortcut with an empty state. buildExactCityQuery adds a state clause only for non-blank
     * text, so no state restriction applies, and both city and salvage-city documents count.
     */
    public List<GeoCode> getCityCenters(String city, ACCountry acCountry) {
        return getCityCenters(city, "", acCountry);
    }

    /**
     * Centers of cities whose name matches exactly, narrowed by state and country when given. An
     * empty city returns an empty list at once, after popping the timer frame. With
     * needSalvageCity false only documents typed city are kept; with true, salvage-city documents
     * are kept as well.
     */
    public List<GeoCode> getCityCenters(String city, String state, ACCountry acCountry, boolean needSalvageCity) {
        logSTimer();
        List<GeoCode> centers = new ArrayList<GeoCode>();
        try {
            if (StringUtils.isEmpty(city)) {
                STimer.pop();
                return centers;
            }
            TopDocs topDocs = indexSearcher.search(buildExactCityQuery(city, state, acCountry, needSalvageCity),
                    maxDoc);
            ScoreDoc[] scoreDocs = topDocs.scoreDocs;
            for (ScoreDoc scoreDoc : scoreDocs) {
                Document doc = indexSearcher.getIndexReader().document(scoreDoc.doc);
                if (doc.getBinaryValue(AddressSchema.STR_STORED_LATLON.getField()) != null) {
                    centers.add(UnPackerFactory.getUnPacker().unpackDefaultLatLon(doc));
                }
            }
        } catch (IOException ignored) {
        }
        STimer.pop();
        return centers;
    }

    public List<GeoCode> getCityCenters(String city, String state, ACCountry acCountry) {
        return getCityCenters(city, state, acCountry, true);
    }

    /**
     * Centers of postal-code documents matched by buildZipQuery, which accepts the plain, rich and
     * rich-lat postal code types. A blank state or null country drops that restriction.
     */
    public List<GeoCode> getZipCenters(String zip, String state, ACCountry acCountry) {
        logSTimer();
        List<GeoCode> centers = new ArrayList<GeoCode>();
        try {
            TopDocs topDocs = indexSearcher.search(buildZipQuery(zip, state, acCountry), maxDoc);
            ScoreDoc[] scoreDocs = topDocs.scoreDocs;
            for (ScoreDoc scoreDoc : scoreDocs) {
                Document doc = indexSearcher.getIndexReader().document(scoreDoc.doc);
                if (doc.getBinaryValue(AddressSchema.STR_STORED_LATLON.getField()) != null) {
                    centers.add(UnPackerFactory.getUnPacker().unpackDefaultLatLon(doc));
                }
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        STimer.pop();
        return centers;
    }

    /**
     * Runs a query built by the caller, limited to its top firstN hits, and returns the
     * coordinates of those hits that store a lat/lon.
     */
    public List<GeoCode> getZipCenters(Query query, String state, ACCountry acCountry, int firstN) {
        logSTimer();
        List<GeoCode> centers = new ArrayList<GeoCode>();
        try {
            TopDocs topDocs = indexSearcher.search(query, firstN);
            ScoreDoc[] scoreDocs = topDocs.scoreDocs;
            for (ScoreDoc scoreDoc : scoreDocs) {
                Document doc = indexSearcher.getIndexReader().document(scoreDoc.doc);
                if (doc.getBinaryValue(AddressSchema.STR_STORED_LATLON.getField()) != null) {
                    centers.add(UnPackerFactory.getUnPacker().unpackDefaultLatLon(doc));
                }
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        STimer.pop();
        return centers;
    }

    public List<GeoCode> getZipCenters(String zip, ACCountry acCountry) {
        return getZipCenters(zip, "", acCountry);
    }

    private Query buildExactCityQuery(String city, String state, ACCountry acCountry) {
        return buildExactCityQuery(city, state, acCountry, true);
    }

    /**
     * Adds city, state and country as required clauses, each only when given. City and state are
     * trimmed first. The country term is the ISO-2 name lowercased with Locale.ROOT, so the result
     * does not depend on the default locale. The type restriction goes into a FilteredQuery, so it
     * narrows hits without adding to the score. Example: city "Springfield", state "IL" and a
     * country yield three MUST clauses, filtered to city or salvage-city documents.
     */
    private Query buildExactCityQuery(String city, String state, ACCountry acCountry, boolean needSalvageCity) {
        BooleanQuery searchCityQuery = new BooleanQuery();
        if (StringUtils.isNotBlank(city)) {
            Query cityQuery = LuceneQueryHelper.buildExactCityQuery(StringUtils.trim(city), schemaName);
            // The helper can return null; the city then goes unconstrained rather than failing the
            // build.
            if (cityQuery != null) {
                searchCityQuery.add(cityQuery, BooleanClause.Occur.MUST);
            }
        }
        if (StringUtils.isNotBlank(state)) {
            Query stateQuery = LuceneQueryHelper.buildExactStateQuery(StringUtils.trim(state), schemaName);
            if (stateQuery != null) {
                searchCityQuery.add(stateQuery, BooleanClause.Occur.MUST);
            }
        }

        // filter by country
        if (null != acCountry) {
            searchCityQuery.add(new TermQuery(new Term(AddressSchema.STR_INDEXED_COUNTRY.getField(), acCountry
                    .getIso2Name().toLowerCase(Locale.ROOT))), BooleanClause.Occur.MUST);
        }

        return needSalvageCity ? new FilteredQuery(searchCityQuery, new TermsFilter(new Term(
                AddressSchema.STR_INDEXED_TYPE.getField(), AddressSchema.STR_TYPE_CITY.getField()), new Term(
                AddressSchema.STR_INDEXED_TYPE.getField(), AddressSchema.STR_TYPE_SALVAGE_CITY.getField())))
                : new FilteredQuery(searchCityQuery, new TermFilter(new Term(AddressSchema.STR_INDEXED_TYPE
                        .getField(), AddressSchema.STR_TYPE_CITY.getField())));
    }

    /**
     * Prefix form of buildExactCityQuery: city and state text are matched as prefixes. The city
     * type is added through getTypeFilteredQuery as a required term clause rather than a filter,
     * so it also scores, and salvage-city documents are not included.
     */
    private Query buildPrefixCityQuery(String city, String state, ACCountry acCountry) throws IOException {
        BooleanQuery searchCityQuery = new BooleanQuery();
        if (StringUtils.isNotBlank(city)) {
            Query cityQuery = LuceneQueryHelper.buildPrefixCityQueryExact(StringUtils.trim(city), schemaName);
            if (cityQuery != null) {
                searchCityQuery.add(cityQuery, BooleanClause.Occur.MUST);
            }
        }
        if (StringUtils.isNotBlank(state)) {
            Query stateQuery = LuceneQueryHelper.buildPrefixStateQueryExact(StringUtils.trim(state), schemaName);
            if (stateQuery != null) {
                searchCityQuery.add(stateQuery, BooleanClause.Occur.MUST);
            }
        }

        // filter by country
        if (null != acCountry) {
            searchCityQuery.add(new TermQuery(new Term(AddressSchema.STR_INDEXED_COUNTRY.getField(), acCountry
                    .getIso2Name().toLowerCase(Locale.ROOT))), BooleanClause.Occur.MUST);
        }

        return getTypeFilteredQuery(searchCityQuery, AddressSchema.STR_TYPE_CITY.getField());
    }

    public List<Integer> getCitiesByPrefix(String cityPrefix, int firstN, ACCountry acCountry) throws IOException {
        return getCitiesByPrefix(cityPrefix, null, firstN, acCountry);
    }

    public List<Integer> getCitiesByPrefix(String cityPrefix, int firstN, List<ACCountry> acCountries)
            throws IOException {
        return getCitiesByPrefix(cityPrefix, null, firstN, acCountries);
    }

    /**
     * Wraps a single country in a list. A null country gives an empty list, which removes the
     * country restriction in the list-based overload.
     */
    public List<Integer> getCitiesByPrefix(String cityPrefix, List<String> prefixGeohashCodes, int firstN,
            ACCountry acCountry) throws IOException {
        List<ACCountry> acCountries = new ArrayList<ACCountry>();
        if (null != acCountry) {
            acCountries.add(acCountry);
        }
        return getCitiesByPrefix(cityPrefix, prefixGeohashCodes, firstN, acCountries);
    }

    /**
     * Finds cities whose name starts with the text or equals it. Both clauses are optional inside
     * one required group, and the exact one carries boost 2.0, so a city named exactly "san"
     * scores above "san diego" for the text "san" when other factors are equal. Geohash prefixes,
     * when given, keep documents whose admin geohash starts with any of them, and countries keep
     * any listed country. The top firstN city or salvage-city doc ids are returned.
     */
    public List<Integer> getCitiesByPrefix(String cityPrefix, List<String> prefixGeohashCodes, int firstN,
            List<ACCountry> acCountries) throws IOException {
        logSTimer();
        BooleanQuery searchCityQuery = new BooleanQuery();
        if (StringUtils.isNotEmpty(cityPrefix)) {
            BooleanQuery prefixCityClause = new BooleanQuery();
            Query cityQuery = LuceneQueryHelper.buildPrefixCityQueryExact(StringUtils.trim(cityPrefix), schemaName);
            if (cityQuery != null) {
                prefixCityClause.add(cityQuery, BooleanClause.Occur.SHOULD);
            }

            cityQuery = LuceneQueryHelper.buildExactCityQuery(StringUtils.trim(cityPrefix), schemaName);
            if (cityQuery != null) {
                // boost the exact one a bit
                cityQuery.setBoost(2.0f);
                prefixCityClause.add(cityQuery, BooleanClause.Occur.SHOULD);
            }

            searchCityQuery.add(prefixCityClause, BooleanClause.Occur.MUST);
        }

        if (prefixGeohashCodes != null && !prefixGeohashCodes.isEmpty()) {
            BooleanQuery geohashClause = new BooleanQuery();
            for (String prefixGeohash : prefixGeohashCodes) {
                geohashClause.add(new PrefixQuery(new Term(AddressSchema.STR_INDEXED_ADMIN_GEOHASH.getField(),
                        prefixGeohash)), BooleanClause.Occur.SHOULD);
            }
            searchCityQuery.add(geohashClause, BooleanClause.Occur.MUST);
        }

        if (CollectionUtils.isNotEmpty(acCountries)) {
            searchCityQuery.add(buildCountriesQuery(acCountries), BooleanClause.Occur.MUST);
        }

        // get top N
        TopDocs topDocs = indexSearcher.search(
                new FilteredQuery(searchCityQuery, new TermsFilter(
                        new Term(AddressSchema.STR_INDEXED_TYPE.getField(), AddressSchema.STR_TYPE_CITY.getField()),
                        new Term(AddressSchema.STR_INDEXED_TYPE.getField(),
                                AddressSchema.STR_TYPE_SALVAGE_CITY.getField()))), firstN);
        STimer.pop();
        return LuceneDocHelper.getDocIds(topDocs);
    }

    /**
     * Extract first part of string as exact city and 2nd part as state
     *
     * @param queryString
     * @return
     * @throws IOException
     */
    public List<Integer> getExactCityState(String queryString, int firstN, ACCountry acCountry) throws IOException {
        // Tries every split point of the whitespace-separated words, shortest city first, and
        // returns the hits of the first split that finds anything. For "san jose ca" it tries city
        // "san" with state "jose ca", then city "san jose" with state "ca". A single word never
        // enters the loop, so the result is an empty list. The timer frame is popped in finally,
        // so the early return releases it too.
        logSTimer();
        try {
            List<Integer> docIds = new ArrayList<>();
            String[] cityState = queryString.split("\\s+");
            for (int i = 0; i < cityState.length - 1; i++) {
                String city = StringUtils.join(cityState, " ", 0, i + 1);
                String state = StringUtils.join(cityState, " ", i + 1, cityState.length);
                Query query = buildExactCityQuery(city, state, acCountry);

                TopDocs topDocs = indexSearcher.search(query, firstN);
                if (topDocs.totalHits != 0) {
                    return LuceneDocHelper.getDocIds(topDocs);
                }
            }
            return docIds;
        } finally {
            STimer.pop();
        }
    }

    /**
     * Extract first part of string as exact city and 2nd part as state
     *
     * @param queryString
     * @param firstN
     * @param acCountries
     * @return
     * @throws IOException
     */
    public List<Integer> getExactCityState(String queryString, int firstN, List<ACCountry> acCountries)
            throws IOException {
        // Unlike the single-country form, only one split is tried: the last word is the state and
        // the rest is the city, so "new york ny" gives city "new york" and state "ny". One clause
        // per country is OR'ed. Fewer than two words returns an empty list.
        logSTimer();
        try {
            List<Integer> docIds = new ArrayList<Integer>();
            String[] terms = StringUtils.split(queryString);
            if (terms == null || terms.length <= 1) {
                return docIds;
            }
            String city = StringUtils.join(terms, ' ', 0, terms.length - 1);
            String state = terms[terms.length - 1];
            BooleanQuery query = new BooleanQuery();
            for (ACCountry acCountry : acCountries) {
                query.add(buildExactCityQuery(city, state, acCountry), BooleanClause.Occur.SHOULD);
            }
            TopDocs topDocs = indexSearcher.search(query, firstN);
            return LuceneDocHelper.getDocIds(topDocs);
        } finally {
            STimer.pop();
        }
    }

    /**
     * Extract first part of string as prefix city and 2nd part as state
     *
     * @param queryString
     * @param prefixGeohashCodes
     * @param firstN
     * @param acCountries
     * @return
     * @throws IOException
     */
    public List<Integer> getPrefixCityState(String queryString, List<String> prefixGeohashCodes, int firstN,
            List<ACCountry> acCountries) throws IOException {
        // Same split as the country-list getExactCityState: the last word is the state prefix and
        // the rest is the city prefix. When geohash prefixes are given, that group is required
        // alongside the country group. With an empty country list only the geohash group remains.
        logSTimer();
        try {
            List<Integer> docIds = new ArrayList<Integer>();
            String[] terms = StringUtils.split(queryString);
            if (terms == null || terms.length <= 1) {
                return docIds;
            }
            String city = StringUtils.join(terms, ' ', 0, terms.length - 1);
            String state = terms[terms.length - 1];
            BooleanQuery query = new BooleanQuery();
            // One prefix-city clause per country is OR'ed, so a match in any listed country
            // qualifies, as in getExactCityState.
            BooleanQuery countryClause = new BooleanQuery();
            for (ACCountry acCountry : acCountries) {
                countryClause.add(buildPrefixCityQuery(city, state, acCountry), BooleanClause.Occur.SHOULD);
            }
            if (!acCountries.isEmpty()) {
                query.add(countryClause, BooleanClause.Occur.MUST);
            }

            if (prefixGeohashCodes != null && !prefixGeohashCodes.isEmpty()) {
                BooleanQuery geohashClause = new BooleanQuery();
                for (String prefixGeohash : prefixGeohashCodes) {
                    geohashClause.add(new PrefixQuery(new Term(AddressSchema.STR_INDEXED_ADMIN_GEOHASH.getField(),
                            prefixGeohash)), BooleanClause.Occur.SHOULD);
                }
                query.add(geohashClause, BooleanClause.Occur.MUST);
            }

            TopDocs topDocs = indexSearcher.search(query, firstN);
            return LuceneDocHelper.getDocIds(topDocs);
        } finally {
            STimer.pop();
        }
    }

    /**
     * Returns null, not an empty set, when the locality or city body is empty. getStatesByCity
     * instead returns an empty TreeSet for a null name.
     */
    public Collection<State> getStatesByLocalityAndCity(StdAddress parsedAddress, ACCountry acCountry,
            LocationContext context, GeoCode geocode) {
        String locality = parsedAddress.getLocality().getBody();
        String city = parsedAddress.getCity().getBody();
        if (StringUtils.isNotEmpty(locality) && StringUtils.isNotEmpty(city)) {
            return getStatesByLocalityAndCity(locality, city, acCountry, context, geocode);
        } else {
            return null;
        }
    }

    /**
     * A null name gives an empty TreeSet. Otherwise states are ranked by getStatesByQuery against
     * geoCode, and the caller's current state counts as distance 0 when its country matches
     * acCountry.
     */
    public Collection<State> getStatesByCity(String cityName, ACCountry acCountry, LocationContext context,
            GeoCode geoCode) {
        if (null == cityName) {
            return new TreeSet<State>();
        }

        Query query = buildCityQuery(cityName, acCountry);
        return getStatesByQuery(geoCode, getCurrentState(acCountry, context), query);
    }

    /**
     * Ranks the states of all matching documents by closeness to geoCode and returns up to
     * ADMIN_LIMIT_NUM distinct non-blank ones. Each hit becomes a candidate with its distance, a
     * population taken from the stored priority field, and a State. NumberUtils.toInt turns
     * missing or non-numeric priority text into 0. The result is a TreeSet, so its iteration
     * follows State's own ordering; the rank decides only which states make the cut.
     */
    private Set<State> getStatesByQuery(GeoCode geoCode, String currentState, Query query) {
        logSTimer();
        Set<State> result = new TreeSet<State>();

        // calculate distance to geocode
        List<StateWithDistancePopulation> stateDis = new ArrayList<StateWithDistancePopulation>();
        try {
            TopDocs topDocs = indexSearcher.search(query, maxDoc);
            ScoreDoc[] scoreDocs = topDocs.scoreDocs;
            for (ScoreDoc scoreDoc : scoreDocs) {
                Document doc = indexSearcher.getIndexReader().document(scoreDoc.doc);
                String oneLineState = Doc2GeocodedAddressHelper.getShortStateName(doc, null);
                double dis = GisHelper.distance(UnPackerFactory.getUnPacker().unpackDefaultLatLon(doc), geoCode);

                // Force the distance of admin center to be 0
                String topIndicator = doc.get(AddressSchema.STR_STORED_TOP.getField());
                // A document stored with top indicator "Y" is treated as lying at the point
                // itself, which puts it first among candidates within CITY_CENTER_RADIUS_IN_METER.
                if (StringUtils.isNotBlank(topIndicator) && topIndicator.equalsIgnoreCase("Y"))
                    dis = 0;

                // Also for the state from current sate, set distance to 0
                if ((currentState != null) && currentState.equalsIgnoreCase(oneLineState))
                    dis = 0;

                String pop = doc.get(AddressSchema.STR_STORED_PRIORITY.getField());

                stateDis.add(new StateWithDistancePopulation(dis, NumberUtils.toInt(pop), new State(Doc2RichAddressHelper
                        .getCountry(doc), oneLineState)));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Sorting matters only when candidates exceed the cap. With 7 or fewer, the loop below
        // takes every distinct non-blank state anyway.
        if (stateDis.size() > ADMIN_LIMIT_NUM) {
            Collections.sort(stateDis);
        }

        // Repeats are skipped, so 10 candidates naming 4 distinct states yield 4 entries. The loop
        // stops once 7 distinct states are held.
        for (int index = 0; (index < stateDis.size()) && (result.size() < ADMIN_LIMIT_NUM); ++index) {
            // add check if state is empty
            if (StringUtils.isNotBlank(stateDis.get(index).state.getName())) {
                if (!result.contains(stateDis.get(index).state))
                    result.add(stateDis.get(index).state);
            }
        }
        STimer.pop();
        return result;
    }

    /**
     * Resolves the context's state to the short state name stored in the index, but only when the
     * context's country equals acCountry. The first hit with a non-empty short name wins. Any
     * exception, including one from a context without a state, is swallowed and gives null, which
     * getStatesByQuery reads as no current state.
     */
    private String getCurrentState(ACCountry acCountry, LocationContext currentLocation) {
        logSTimer();

        String currentState = null;
        try {
            if ((currentLocation != null) && (acCountry != null) && acCountry.equals(currentLocation.getAcCountry())) {
                Query query = buildStateQuery(currentLocation.getState().getOriginalName(), acCountry);
                for (ScoreDoc stateDoc : indexSearcher.search(query, maxDoc).scoreDocs) {
                    currentState = Doc2GeocodedAddressHelper.getShortStateName(indexSearcher.getIndexReader().document(
                            stateDoc.doc), null);
                    if (StringUtils.isNotEmpty(currentState)) {
                        break;
                    }
                }
            }
        } catch (Exception e) {
        } finally {
            STimer.pop();
        }

        return currentState;
    }

    /**
     * Collects exact-match city centers for the request's address and for each extra address in
     * getMultiAdmins(), all measured from the request's anchor point. addlocationList drops
     * candidates farther than NEAR_BY_ADMIN_DIST. The rest are sorted nearest first when more than
     * ADMIN_LIMIT_NUM remain, and the first 7 are returned. The same center found through two
     * addresses is kept twice.
     */
    public List<GeoCode> getCityCenters(GeoCodingRequest geocodingRequest, ACCountry acCountry) {
        logSTimer();

        // calculate distance to geocode
        List<GeoCode> result = new ArrayList<GeoCode>();
        if(null == geocodingRequest.getAddress().getCity()){
            return result;
        }
        List<LocationWithDistance> allCityWithDis = new ArrayList<LocationWithDistance>();

        addlocationList(geocodingRequest.getAnchorpoint(), acCountry, allCityWithDis, geocodingRequest.getAddress());

        if (CollectionUtils.isNotEmpty(geocodingRequest.getMultiAdmins())) {
            for (Address addr : geocodingRequest.getMultiAdmins()) {
                addlocationList(geocodingRequest.getAnchorpoint(), acCountry, allCityWithDis, addr);
            }
        }
        if (allCityWithDis.size() > ADMIN_LIMIT_NUM) {
            Collections.sort(allCityWithDis);
        }

        for (int i = 0; (i < allCityWithDis.size()) && (result.size() < ADMIN_LIMIT_NUM); ++i) {
            result.add(allCityWithDis.get(i).location);
        }
        STimer.pop();
        return result;
    }

    /**
     * Appends to the caller's list instead of returning one, so several addresses build a single
     * candidate pool. With NEAR_BY_ADMIN_DIST at 200000, a center at distance 150000 is kept and
     * one at 250000 is skipped.
     */
    protected void addlocationList(GeoCode geoCode, ACCountry acCountry, List<LocationWithDistance> cityWithDis,
            Address address) {
        try {
            for (ScoreDoc scoreDoc : indexSearcher
                    .search(buildExactCityQuery(address.getCity(), address.getState(), acCountry), maxDoc).scoreDocs) {

                Document doc = indexSearcher.getIndexReader().document(scoreDoc.doc);

                GeoCode location = UnPackerFactory.getUnPacker().unpackDefaultLatLon(doc);
                double dis = GisHelper.distance(location, geoCode);
                if (dis > NEAR_BY_ADMIN_DIST)
                    continue;

                cityWithDis.add(new LocationWithDistance(dis, location));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unranked form: every matching city or salvage-city document contributes its state. The
     * states are deduplicated in a HashSet with no cap and no defined order.
     */
    public Collection<State> getStatesByCity(String cityName, ACCountry acCountry) {
        logSTimer();

        Query query = buildCityQuery(cityName, acCountry);
        Set<State> result = new HashSet<State>();
        try {
            TopDocs topDocs = indexSearcher.search(query, maxDoc);
            ScoreDoc[] scoreDocs = topDocs.scoreDocs;
            for (ScoreDoc scoreDoc : scoreDocs) {
                Document doc = indexSearcher.getIndexReader().document(scoreDoc.doc);
                State newState = new State(Doc2RichAddressHelper.getCountry(doc), Doc2GeocodedAddressHelper
                        .getShortStateName(doc, null));
                if ((newState != null) && !result.contains(newState)) {
                    result.add(newState);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        STimer.pop();
        return result;
    }

    /**
     * Ranks the states of locality or salvage-locality documents whose name matches in any
     * searched language of the country.
     */
    public Collection<State> getStatesByLocality(String locality, ACCountry acCountry, LocationContext context,
            GeoCode geoCode) {
        Query query = buildLocalityQuery(locality, acCountry);
        return getStatesByQuery(geoCode, getCurrentState(acCountry, context), query);
    }

    /**
     * Requires the locality and the city to match on the same locality-type document.
     * buildCityLocalityQuery takes no country, so acCountry here only decides whether the
     * context's current state applies.
     */
    public Collection<State> getStatesByLocalityAndCity(String locality, String city, ACCountry acCountry,
            LocationContext context, GeoCode geoCode) {
        Query query = buildCityLocalityQuery(locality, city);
        return getStatesByQuery(geoCode, getCurrentState(acCountry, context), query);
    }

    /**
     * Returns the first element of the ranked TreeSet, which is first by State's ordering among
     * the kept states, or null when none match.
     */
    public State getStateShortNameByPostalCode(String zip, ACCountry acCountry, LocationContext context, GeoCode geoCode) {
        Query query = buildZipQuery(zip, null, acCountry);
        Set<State> stateWithDis = getStatesByQuery(geoCode, getCurrentState(acCountry, context), query);

        if (CollectionUtils.isEmpty(stateWithDis)) {
            return null;
        }

        return stateWithDis.iterator().next();
    }

    /**
     * Returns the state name of the first postal-code hit in the requested language; a null
     * language passes null to the helper. Returns null when nothing matches or the search fails;
     * the loop returns on its first pass.
     */
    public String getStateNameByPostalCode(String zip, ACCountry acCountry, ACLanguage acLanguage) {
        logSTimer();
        try {
            Query query = buildZipQuery(zip, null, acCountry);

            if (null != query) {
                for (ScoreDoc scoreDoc : indexSearcher.search(query, maxDoc).scoreDocs) {
                    Document doc = indexSearcher.getIndexReader().document(scoreDoc.doc);
                    return Doc2GeocodedAddressHelper.getStateName(doc, null == acLanguage ? null : acLanguage
                            .getLanguage());
                }
            }
            return null;
        } catch (IOException e) {
            return null;
        } finally {
            STimer.pop();
        }
    }

    /**
     * Same first-hit pattern for a state name: builds a State from the first state document's
     * country and short state name, or returns null.
     */
    public State getStateByStateString(String stateName, ACCountry acCountry) {
        logSTimer();
        try {
            Query query = buildStateQuery(stateName, acCountry);

            if (null != query) {
                for (ScoreDoc scoreDoc : indexSearcher.search(query, maxDoc).scoreDocs) {
                    Document doc = indexSearcher.getIndexReader().document(scoreDoc.doc);
                    return new State(Doc2RichAddressHelper.getCountry(doc), Doc2GeocodedAddressHelper
                            .getShortStateName(doc, null));
                }
            }
            return null;
        } catch (IOException e) {
            return null;
        } finally {
            STimer.pop();
        }
    }

    /**
     * Try the finest geohash level first
     *
     * @param geocode
     * @return
     */
    public List<String> getStateStrings(GeoCode geocode) {
        // Tries getStateStrings(geocode, level) for each length from 5 down to 3 and returns the
        // first non-empty name list, so the finest matching cell decides. Returns null when no
        // searcher is loaded or no level finds a state.
        logSTimer();
        if (indexSearcher == null)
            return null;

        for (int radius = STATE_GEOHASH_MAX; radius >= STATE_GEOHASH_MIN; radius--) {
            List<String> stateStrings = getStateStrings(geocode, radius);
            if (stateStrings != null && stateStrings.size() > 0) {
                STimer.pop();
                return stateStrings;
            }
        }
        STimer.pop();
        return null;
    }

    /**
     * Name-only form: copies State.getName() of each state that getStates finds at this one level.
     */
    public List<String> getStateStrings(GeoCode geocode, int geohashLevel) {
        if (indexSearcher == null)
            return null;

        Collection<State> states = getStates(geocode, geohashLevel);
        if (null == states || states.isEmpty()) {
            return null;
        } else {
            List<String> result = new ArrayList<String>();
            for (State state : states) {
                result.add(state.getName());
            }
            return result;
        }
    }

    /**
     * Same finest-first walk as getStateStrings, returning the State objects. The finally block
     * pops the frame on every return from the loop.
     */
    public List<State> getStates(GeoCode geocode) {
        logSTimer();
        try {
            if (indexSearcher == null)
                return null;
            for (int radius = STATE_GEOHASH_MAX; radius >= STATE_GEOHASH_MIN; radius--) {
                List<State> states = getStates(geocode, radius);
                if (states != null && states.size() > 0)
                    return states;
            }
        } finally {
            STimer.pop();
        }

        return null;
    }

    /**
     * Searches the analyzed admin text of the area across state, city, locality and postal code
     * documents and returns their distinct states. The country is read from the indexed country
     * field. Repeats collapse in a HashSet, because several documents can carry the same state.
     * Returns null when nothing matches or the search fails.
     */
    public List<State> getStates(GeoAdminArea geoAdminArea) throws ParseException, IOException {
        logSTimer();

        Query q =  getAdminAllFieldQuery(geoAdminArea);
        Query query = getTypesFilteredQuery(q, ADMIN_TYPE_FIELDS);
        try {
            TopDocs topDocs = indexSearcher.search(query, maxDoc);
            if (topDocs != null && topDocs.totalHits > 0) {

                // multiple geocodes could have same oneLineState
                Set<State> stateSet = new HashSet<State>();
                ScoreDoc[] scoreDocs = topDocs.scoreDocs;
                for (ScoreDoc scoreDoc : scoreDocs) {
                    Document doc = indexSearcher.getIndexReader().document(scoreDoc.doc);
                    String country = doc.get(AddressSchema.STR_INDEXED_COUNTRY.getField());
                    stateSet.add(new State(country, Doc2GeocodedAddressHelper.getShortStateName(doc, null),
                            Doc2RichAddressHelper.getState(doc)));
                }
                List<State> stateList = new ArrayList<State>();
                stateList.addAll(stateSet);
                return stateList;
            } else {
                return null;
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            STimer.pop();
        }

        return null;
    }

    /**
     * Chooses how the admin text is matched by region. In Region.CN or Region.TW, an area whose
     * isEmpty() is true has its one-line text tokenized with the Chinese name analyzer, and every
     * token must match one of the exact fields. Otherwise in those regions each non-empty part
     * (state, city, build-up) must match its own exact field. Other regions match the whole
     * one-line text once over the gram-exact fields plus postal code. A null area yields a query
     * with no clauses.
     */
    private Query getAdminAllFieldQuery(GeoAdminArea geoAdminArea) throws ParseException, IOException {
        BooleanQuery query = new BooleanQuery();

        Analyzer analyzer = UnifiedAnalyzerHelper.getQueryAnalyzer(this.schemaName);

        String[] withoutFields = new String[] { AddressSchema.STR_INDEXED_CITY_GRAM_EXACT.getField(),
                AddressSchema.STR_INDEXED_STATE_GRAM_EXACT.getField(), AddressSchema.STR_INDEXED_POSTALCODE.getField(),
                AddressSchema.STR_INDEXED_LOCALITY_GRAM_EXACT.getField() };

        String[] allFields = new String[] { AddressSchema.STR_INDEXED_CITY_EXACT.getField(),
                AddressSchema.STR_INDEXED_STATE_EXACT.getField(), AddressSchema.STR_INDEXED_POSTALCODE.getField(),
                AddressSchema.STR_INDEXED_LOCALITY_EXACT.getField() };

        if (null != geoAdminArea) {
            if (Region.is(Region.CN) || Region.is(Region.TW)) {
                if (geoAdminArea.isEmpty()) {
                    for (String token : TokenUtility.getTokens(
                            AddressSchema.STR_INDEXED_CITY_EXACT.getField(),
                            geoAdminArea.getAdminOneline(),
                            ChineseEntityAnalyzer.getChineseNameAnalyzer(true, true))) {
                        Query subQuery = LuceneQueryHelper
                                .createAllFieldQuery(token, allFields, analyzer, Boolean.TRUE);
                        query.add(subQuery, BooleanClause.Occur.MUST);
                    }
                } else {
                    // field query
                    Query subQuery =null;
                    if (!geoAdminArea.getState().isEmpty()) {
                        subQuery = UnifiedLuceneQueryHelper.getQueryShouldMatch(geoAdminArea.getState(),
                                AddressSchema.STR_INDEXED_STATE_EXACT.getField(), schemaName);
                        query.add(subQuery, BooleanClause.Occur.MUST);

                    }
                    if (!geoAdminArea.getCity().isEmpty()) {
                        subQuery =UnifiedLuceneQueryHelper.getQueryShouldMatch(geoAdminArea.getCity(),
                                AddressSchema.STR_INDEXED_CITY_EXACT.getField(), schemaName);
                        query.add(subQuery, BooleanClause.Occur.MUST);
                    }
                    if (!geoAdminArea.getBuildUp().isEmpty()) {
                        subQuery =UnifiedLuceneQueryHelper.getQueryShouldMatch(geoAdminArea.getBuildUp(),
                                AddressSchema.STR_INDEXED_LOCALITY_EXACT.getField(), schemaName);
                        query.add(subQuery, BooleanClause.Occur.MUST);
                    }
                }
            } else {
                Query subQuery = LuceneQueryHelper.createAllFieldQuery(geoAdminArea.getAdminOneline(),
                        withoutFields, analyzer, Boolean.TRUE);
                query.add(subQuery, BooleanClause.Occur.MUST);
            }
        }

        return query;
    }

    /**
     * Encodes the point as a geohash of the given length and uses it as a prefix on the admin
     * geohash field, so any admin document whose stored geohash lies inside that cell matches.
     * Hits are limited to ADMIN_TYPE_FIELDS types, blank state names are skipped, and repeats
     * collapse before the list is built.
     */
    public List<State> getStates(GeoCode geocode, int geohashLevel) {
        logSTimer();
        if (indexSearcher == null)
            return null;

        String geohash = GeohashHelper.getGeohash(geocode.getLatitude(), geocode.getLongitude(), geohashLevel);
        Term term = new Term(AddressSchema.STR_INDEXED_ADMIN_GEOHASH.getField(), geohash);
        Query query = new PrefixQuery(term);
        query = getTypesFilteredQuery(query, ADMIN_TYPE_FIELDS);
        try {
            TopDocs topDocs = indexSearcher.search(query, maxDoc);
            if (topDocs != null && topDocs.totalHits > 0) {

                // multiple geocodes could have same oneLineState
                Set<State> stateSet = new HashSet<State>();
                ScoreDoc[] scoreDocs = topDocs.scoreDocs;
                for (ScoreDoc scoreDoc : scoreDocs) {
                    Document doc = indexSearcher.getIndexReader().document(scoreDoc.doc);
                    String country = doc.get(AddressSchema.STR_INDEXED_COUNTRY.getField());
                    String stateName = Doc2GeocodedAddressHelper.getShortStateName(doc, null);
                    if(StringUtils.isNotEmpty(stateName))
                    stateSet.add(new State(country, stateName, Doc2RichAddressHelper.getState(doc)));
                }
                return new ArrayList<State>(stateSet);
            } else {
                return null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            STimer.pop();
        }

        return null;
    }

    /**
     * Requires both the query and one type term. Unlike the FilteredQuery wrappers, the type term
     * here also contributes to the score.
     */
    public static Query getTypeFilteredQuery(Query query, String type) {
        BooleanQuery filteredQuery = new BooleanQuery();
        filteredQuery.add(query, BooleanClause.Occur.MUST);
        filteredQuery.add(new TermQuery(new Term(AddressSchema.STR_INDEXED_TYPE.getField(), type)),
                BooleanClause.Occur.MUST);
        return filteredQuery;
    }

    /**
     * The type terms are optional clauses inside one required group, so a document of any listed
     * type passes.
     */
    public static Query getTypesFilteredQuery(Query query, String[] types) {
        BooleanQuery filteredQuery = new BooleanQuery();
        filteredQuery.add(query, BooleanClause.Occur.MUST);
        BooleanQuery typeQuery = new BooleanQuery();
        for (String type : types)
            typeQuery.add(new TermQuery(new Term(AddressSchema.STR_INDEXED_TYPE.getField(), type)),
                    BooleanClause.Occur.SHOULD);
        filteredQuery.add(typeQuery, BooleanClause.Occur.MUST);
        return filteredQuery;
    }

    /**
     * Asks for a single hit, since only the total count is read. Returns false when no searcher is
     * loaded or the search fails.
     */
    public boolean isState(String state, ACCountry acCountry) {
        if (indexSearcher == null)
            return false;
        Query query = buildStateQuery(state, acCountry);

        try {
            TopDocs topDocs = indexSearcher.search(query, 1);
            return topDocs.totalHits > 0;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Matches the combined city-state field by an exact term, with no trimming or lowercasing, so
     * the text must equal the indexed term. Returns the first hit or null.
     */
    public Document getDocumentByCombinedCityState(String cityState) {
        Document doc = null;
        logSTimer();
        try {
            Query query = buildCombinedCityStateQuery(cityState);

            for (ScoreDoc scoreDoc : indexSearcher.search(query, maxDoc).scoreDocs) {
                doc = indexSearcher.getIndexReader().document(scoreDoc.doc);
                break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        STimer.pop();
        return doc;
    }

    /**
     * Returns the first document whose city body matches in one of the country's searched
     * languages. There is no type restriction, so a document of any type with that city body can
     * be returned.
     */
    public Document getDocumentByCityForKnowledge(String cityName, ACCountry country) {
        Document doc = null;
        logSTimer();
        try {
            for (ScoreDoc scoreDoc : indexSearcher.search(buildCityQueryForKnowledge(cityName, country), maxDoc).scoreDocs) {
                doc = indexSearcher.getIndexReader().document(scoreDoc.doc);
                break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        STimer.pop();
        return doc;
    }

    /**
     * Returns the first state document for the lowercased state name and country, or null.
     */
    public Document getDocumentByState(String stateName, ACCountry acCountry) {
        logSTimer();
        try {
            Query query = buildStateQuery(stateName, acCountry);

            for (ScoreDoc scoreDoc : indexSearcher.search(query, maxDoc).scoreDocs) {
                return indexSearcher.getIndexReader().document(scoreDoc.doc);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            STimer.pop();
        }
        return null;
    }

    /**
     * Combines optional city (matched in several languages), state, postal code and country as
     * required clauses, with no type restriction. Centers of any matching document type are
     * returned, not only those of cities.
     */
    public List<GeoCode> getCenters(String city, String state, String postalCode, ACCountry acCountry) {
        logSTimer();
        List<GeoCode> centers = new ArrayList<GeoCode>();
        try {
            Query query = buildExactCityStateZipQuery(city, state, postalCode, acCountry);
            TopDocs topDocs = indexSearcher.search(query, maxDoc);
            ScoreDoc[] scoreDocs = topDocs.scoreDocs;
            for (ScoreDoc scoreDoc : scoreDocs) {
                Document doc = indexSearcher.getIndexReader().document(scoreDoc.doc);
                if (doc.getBinaryValue(AddressSchema.STR_STORED_LATLON.getField()) != null) {
                    centers.add(UnPackerFactory.getUnPacker().unpackDefaultLatLon(doc));
                }
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
        } finally {
            STimer.pop();
        }
        return centers;
    }

    /**
     * Every clause except the type group is optional: a blank zip, a blank state or a null country
     * leaves its clause out. If analyzing the zip throws, the zip clause is left out as well, and
     * the query then narrows only by state, country and postal type. The state is lowercased with
     * Locale.ROOT before the exact state query is built.
     */
    private Query buildZipQuery(String zip, String state, ACCountry acCountry) {
        BooleanQuery searchZipQuery = new BooleanQuery();
        if (StringUtils.isNotBlank(zip)) {
            try {
                Query subQuery = UnifiedLuceneQueryHelper.getQueryMustMatch(zip,
                        AddressSchema.STR_INDEXED_POSTALCODE.getField(), schemaName);
                if (null != subQuery) {
                    searchZipQuery.add(subQuery, BooleanClause.Occur.MUST);
                }
            } catch (IOException e) {
                //ignore this exception
            }
        }

        // filter by state
        if (StringUtils.isNotBlank(state)) {
            searchZipQuery.add(LuceneQueryHelper.buildExactStateQuery(state.toLowerCase(Locale.ROOT), schemaName),
                    BooleanClause.Occur.MUST);
        }

        // filter by country
        if (null != acCountry) {
            searchZipQuery.add(new TermQuery(new Term(AddressSchema.STR_INDEXED_COUNTRY.getField(), acCountry
                    .getIso2Name().toLowerCase(Locale.ROOT))), BooleanClause.Occur.MUST);
        }

        // Postal documents come in three types, and this group needs any one of them.
        BooleanQuery typeClause = new BooleanQuery();
        typeClause.add(
                new TermQuery(new Term(AddressSchema.STR_INDEXED_TYPE.getField(), AddressSchema.STR_TYPE_POSTALCODE
                        .getField())), BooleanClause.Occur.SHOULD);
        typeClause
                .add(new TermQuery(new Term(AddressSchema.STR_INDEXED_TYPE.getField(),
                        AddressSchema.STR_TYPE_RICH_POSTALCODE.getField())), BooleanClause.Occur.SHOULD);

        // add STR_TYPE_RICH_POSTALCODE_LAT as well
        typeClause
                .add(new TermQuery(new Term(AddressSchema.STR_INDEXED_TYPE.getField(),
                                AddressSchema.STR_TYPE_RICH_POSTALCODE_LAT.getField())),
                        BooleanClause.Occur.SHOULD);
        searchZipQuery.add(typeClause, BooleanClause.Occur.MUST);

        return searchZipQuery;
    }

    /**
     * Lowercases both names and requires both on one document; only locality or salvage-locality
     * documents pass the filter. Each argument is lowercased directly, so neither may be null.
     */
    private Query buildCityLocalityQuery(String locality, String city) {
        BooleanQuery localityQuery = new BooleanQuery();

        localityQuery.add(LuceneQueryHelper.buildExactLocalityQuery(locality.toLowerCase(Locale.ROOT), schemaName),
                BooleanClause.Occur.MUST);
        localityQuery.add(LuceneQueryHelper.buildExactCityQuery(city.toLowerCase(Locale.ROOT), schemaName),
                BooleanClause.Occur.MUST);
        return new FilteredQuery(localityQuery, new TermsFilter(new Term(AddressSchema.STR_INDEXED_TYPE.getField(),
                AddressSchema.STR_TYPE_LOCALITY.getField()), new Term(AddressSchema.STR_INDEXED_TYPE.getField(),
                AddressSchema.STR_TYPE_SALVAGE_LOCALITY.getField())));
    }

    /**
     * City or salvage-city documents with the lowercased exact name, narrowed by country when
     * given. A blank name leaves only the country clause.
     */
    private Query buildCityQuery(String cityName, ACCountry acCountry) {
        BooleanQuery searchCityQuery = new BooleanQuery();
        if (StringUtils.isNotBlank(cityName)) {
            searchCityQuery.add(LuceneQueryHelper.buildExactCityQuery(cityName.toLowerCase(Locale.ROOT), schemaName),
                    BooleanClause.Occur.MUST);
        }

        // filter by country
        if (null != acCountry) {
            searchCityQuery.add(new TermQuery(new Term(AddressSchema.STR_INDEXED_COUNTRY.getField(), acCountry
                    .getIso2Name().toLowerCase(Locale.ROOT))), BooleanClause.Occur.MUST);
        }

        return new FilteredQuery(searchCityQuery, new TermsFilter(new Term(
                AddressSchema.STR_INDEXED_TYPE.getField(), AddressSchema.STR_TYPE_CITY.getField()), new Term(
                AddressSchema.STR_INDEXED_TYPE.getField(), AddressSchema.STR_TYPE_SALVAGE_CITY.getField())));
    }



    /**
     * Matches the locality name in every language that LanguageConfigHelper.getSearchedLanguage
     * returns for the country, restricted to locality or salvage-locality documents.
     */
    private Query buildLocalityQuery(String localityName, ACCountry acCountry) {
        BooleanQuery searchLocalityQuery = new BooleanQuery();
        List<String> langList = LanguageConfigHelper.getSearchedLanguage(acCountry);
        if (StringUtils.isNotBlank(localityName)) {
            Query subQuery = LuceneQueryHelper.buildExactQueryInMultiLang(
                    AddressSchema.STR_INDEXED_LOCALITY.getField(), localityName.toLowerCase(Locale.ROOT), langList,
                    schemaName);
            searchLocalityQuery.add(subQuery, BooleanClause.Occur.MUST);
        }

        // filter by country
        if (null != acCountry) {
            searchLocalityQuery.add(
                    new TermQuery(new Term(AddressSchema.STR_INDEXED_COUNTRY.getField(), acCountry.getIso2Name()
                            .toLowerCase(Locale.ROOT))), BooleanClause.Occur.MUST);
        }

        return new FilteredQuery(searchLocalityQuery, new TermsFilter(new Term(
                AddressSchema.STR_INDEXED_TYPE.getField(), AddressSchema.STR_TYPE_LOCALITY.getField()), new Term(
                AddressSchema.STR_INDEXED_TYPE.getField(), AddressSchema.STR_TYPE_SALVAGE_LOCALITY.getField())));
    }

    /**
     * Multi-language match on the city body field plus the country, with no type clause.
     */
    private Query buildCityQueryForKnowledge(String cityName, ACCountry acCountry) {
        BooleanQuery searchCityQuery = new BooleanQuery();
        List<String> langList = LanguageConfigHelper.getSearchedLanguage(acCountry);
        if (StringUtils.isNotBlank(cityName)) {
            Query subQuery = LuceneQueryHelper.buildExactQueryInMultiLang(
                    AddressSchema.STR_INDEXED_CITY_BODY.getField(), cityName.toLowerCase(Locale.ROOT), langList,
                    schemaName);
            searchCityQuery.add(subQuery, BooleanClause.Occur.MUST);
        }

        // filter by country
        if (null != acCountry) {
            searchCityQuery.add(
                    new TermQuery(new Term(AddressSchema.STR_INDEXED_COUNTRY.getField(), acCountry.getIso2Name()
                            .toLowerCase(Locale.ROOT))), BooleanClause.Occur.MUST);
        }

        return searchCityQuery;
    }

    /**
     * Builds a query for state documents only. The type clause is added in every case, so a blank
     * state with no country matches every state document.
     */
    private Query buildStateQuery(String state, ACCountry acCountry) {
        BooleanQuery searchQuery = new BooleanQuery();
        if (StringUtils.isNotBlank(state)) {
            Query query = LuceneQueryHelper.buildExactStateQuery(state.toLowerCase(Locale.ROOT), schemaName);
            searchQuery.add(query, BooleanClause.Occur.MUST);
        }

        // filter by country
        if (null != acCountry) {
            searchQuery.add(new TermQuery(new Term(AddressSchema.STR_INDEXED_COUNTRY.getField(), acCountry.getIso2Name()
                    .toLowerCase(Locale.ROOT))), BooleanClause.Occur.MUST);
        }

        searchQuery.add(new TermQuery(new Term(AddressSchema.STR_INDEXED_TYPE.getField(), AddressSchema.STR_TYPE_STATE
                .getField())), BooleanClause.Occur.MUST);
        return searchQuery;
    }

    private Query buildCombinedCityStateQuery(String cityState) {
        BooleanQuery searchCityQuery = new BooleanQuery();
        if (StringUtils.isNotBlank(cityState)) {
            Query subQuery = new TermQuery(new Term(AddressSchema.STR_INDEXED_CITY_STATE.getField(), cityState));
            searchCityQuery.add(subQuery, BooleanClause.Occur.MUST);
        }

        return searchCityQuery;
    }

    /**
     * Matches the city in every searched language of the country. A failure while analyzing the
     * zip is printed and drops only the zip clause.
     */
    private Query buildExactCityStateZipQuery(String cityName, String stateName, String zip, ACCountry acCountry) {
        BooleanQuery searchQuery = new BooleanQuery();
        List<String> langList = LanguageConfigHelper.getSearchedLanguage(acCountry);
        if (StringUtils.isNotBlank(cityName)) {
            Query exactCityQuery = LuceneQueryHelper.buildExactQueryInMultiLang(
                    AddressSchema.STR_INDEXED_CITY.getField(), cityName.toLowerCase(Locale.ROOT), langList, schemaName);
            searchQuery.add(exactCityQuery, BooleanClause.Occur.MUST);
        }
        if (StringUtils.isNotBlank(stateName)) {
            searchQuery.add(LuceneQueryHelper.buildExactStateQuery(stateName, schemaName), BooleanClause.Occur.MUST);
        }
        if (StringUtils.isNotBlank(zip)) {
            try {
                Query subQuery = UnifiedLuceneQueryHelper.getQueryMustMatch(zip,
                        AddressSchema.STR_INDEXED_POSTALCODE.getField(), schemaName);
                if (null != subQuery) {
                    searchQuery.add(subQuery, BooleanClause.Occur.MUST);
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }

        }

        // filter by country
        if (null != acCountry) {
            searchQuery.add(new TermQuery(new Term(AddressSchema.STR_INDEXED_COUNTRY.getField(), acCountry.getIso2Name()
                    .toLowerCase(Locale.ROOT))), BooleanClause.Occur.MUST);
        }

        return searchQuery;
    }


    /**
     * Any listed country qualifies. An empty list gives null, so callers add this group only after
     * checking that the list is non-empty.
     */
    private Query buildCountriesQuery(List<ACCountry> acCountries) {
        if (CollectionUtils.isNotEmpty(acCountries)) {
            BooleanQuery checkCountries = new BooleanQuery();
            for (ACCountry acCountry : acCountries) {
                checkCountries.add(
                        new TermQuery(new Term(AddressSchema.STR_INDEXED_COUNTRY.getField(), acCountry.getIso2Name()
                                .toLowerCase(Locale.ROOT))), BooleanClause.Occur.SHOULD);
            }
            return checkCountries;
        }
        return null;
    }

    /**
     * Finds postal codes that start with zipPrefix. When
     * AreaStreetSearcher.splitToStreetToken(statePrefix, zipPrefix) yields more than one token,
     * the second token narrows the search as a city prefix. Countries and geohash prefixes add
     * required any-of groups. No type restriction applies, so a document of any type with a
     * matching postal code can come back.
     */
    public List<Integer> getCityPrefixZip(String zipPrefix, String statePrefix, List<String> prefixGeohashCodes,
            int firstN, List<ACCountry> acCountries) throws IOException {
        logSTimer();
        BooleanQuery searchQuery = new BooleanQuery();
        Query query = new PrefixQuery(new Term(AddressSchema.STR_INDEXED_POSTALCODE.getField(), zipPrefix));
        searchQuery.add(query, BooleanClause.Occur.MUST);
        List<String> tokens = AreaStreetSearcher.splitToStreetToken(statePrefix, zipPrefix);
        if (tokens.size() > 1) {
            Query cityQuery = LuceneQueryHelper.buildPrefixCityQueryExact(StringUtils.trim(tokens.get(1)), schemaName);
            if (cityQuery != null) {
                searchQuery.add(cityQuery, BooleanClause.Occur.MUST);
            }
        }

        if (CollectionUtils.isNotEmpty(acCountries)) {
            searchQuery.add(buildCountriesQuery(acCountries), BooleanClause.Occur.MUST);
        }

        if (prefixGeohashCodes != null && !prefixGeohashCodes.isEmpty()) {
            BooleanQuery geohashClause = new BooleanQuery();
            for (String prefixGeohash : prefixGeohashCodes) {
                geohashClause.add(
                        new PrefixQuery(new Term(AddressSchema.STR_INDEXED_ADMIN_GEOHASH.getField(), prefixGeohash)),
                        BooleanClause.Occur.SHOULD);
            }
            searchQuery.add(geohashClause, BooleanClause.Occur.MUST);
        }

        TopDocs topDocs = indexSearcher.search(searchQuery, firstN);
        STimer.pop();
        return LuceneDocHelper.getDocIds(topDocs);
    }

    /**
     * Exact postal term, narrowed the same way by a city prefix from the second token. The maxDoc
     * parameter shadows the inherited field, so the caller's limit is the one used.
     */
    public List<Integer> getZipPrefixCity(String zip, String statePrefix, int maxDoc, List<ACCountry> acCountries)
            throws IOException {
        logSTimer();
        BooleanQuery searchQuery = new BooleanQuery();
        if (CollectionUtils.isNotEmpty(acCountries)) {
            searchQuery.add(buildCountriesQuery(acCountries), BooleanClause.Occur.MUST);
        }
        Query query = new TermQuery(new Term(AddressSchema.STR_INDEXED_POSTALCODE.getField(), zip));
        searchQuery.add(query, BooleanClause.Occur.MUST);

        List<String> tokens = AreaStreetSearcher.splitToStreetToken(statePrefix, zip);
        if (tokens.size() > 1) {
            Query cityQuery = LuceneQueryHelper.buildPrefixCityQueryExact(StringUtils.trim(tokens.get(1)), schemaName);
            if (cityQuery != null) {
                searchQuery.add(cityQuery, BooleanClause.Occur.MUST);
            }
        }

        TopDocs topDocs = indexSearcher.search(searchQuery, maxDoc);
        STimer.pop();
        return LuceneDocHelper.getDocIds(topDocs);
    }

    /**
     * The prefix and exact postal clauses are both optional within one required group. An exact
     * code matches both and scores above codes that only start with it. Only postal code documents
     * count. A null zip leaves the query with no clauses and no country filter.
     */
    public List<Integer> getZips(String zip, int maxDoc, List<ACCountry> acCountries) throws IOException {
        BooleanQuery searchQuery = new BooleanQuery();
        logSTimer();

        BooleanQuery postalCodeClause = new BooleanQuery();
        if (zip != null) {
            postalCodeClause.add(new PrefixQuery(new Term(AddressSchema.STR_INDEXED_POSTALCODE.getField(), zip)),
                    BooleanClause.Occur.SHOULD);
            postalCodeClause.add(new TermQuery(new Term(AddressSchema.STR_INDEXED_POSTALCODE.getField(), zip)),
                    BooleanClause.Occur.SHOULD);
            searchQuery.add(postalCodeClause, BooleanClause.Occur.MUST);
            searchQuery.add(
                    new TermQuery(new Term(AddressSchema.STR_INDEXED_TYPE.getField(), AddressSchema.STR_TYPE_POSTALCODE
                            .getField())), BooleanClause.Occur.MUST);
            if (CollectionUtils.isNotEmpty(acCountries)) {
                // filter by country
                searchQuery.add(buildCountriesQuery(acCountries), BooleanClause.Occur.MUST);
            }
        }
        TopDocs topDocs = indexSearcher.search(searchQuery, maxDoc);
        STimer.pop();

        return LuceneDocHelper.getDocIds(topDocs);
    }

    /**
     * Converts doc ids from indexSearcher into GeoCodedAddress values in the same order. Null or
     * empty input returns a new empty list before any timer frame is pushed.
     */
    public List<GeoCodedAddress> retrieveGeocodedAddress(Locale locale, ServiceRequest request, AddressType addrType,
            List<Integer> docIdList) throws IOException {
        if ((docIdList == null) || docIdList.isEmpty()) {
            return new ArrayList<GeoCodedAddress>();
        }

        logSTimer();
        List<GeoCodedAddress> result = new ArrayList<GeoCodedAddress>();
        for (Integer docId : docIdList) {
            Document doc = indexSearcher.doc(docId);
            if (doc != null) {
                GeoCodedAddress oneAddress = Doc2GeocodedAddressHelper.doc2GeocodedAddress(doc, addrType, locale,
                        request);
                result.add(oneAddress);
            }
        }
        STimer.pop();
        return result;
    }

    /**
     * With a single area the index is opened directly, so a missing index fails here with an
     * IOException. With several areas, directories without an index are skipped and the rest are
     * joined in one MultiReader. Doc ids are then global across the joined readers, and every
     * indexSearcher-based method in this class works with those ids.
     */
    @Override
    public void initialize() throws IOException {
        if (areaList.size() == 1) {
            DirectoryReader reader = DirectoryReader.open(FSDirectory.open(new File(areaList.get(0).getIndexPath())));
            indexSearcher = new IndexSearcher(reader);
            return;
        }

        List<IndexReader> indexReaders = new ArrayList<IndexReader>();
        for (IndexArea area : areaList) {
            FSDirectory directory = FSDirectory.open(new File(area.getIndexPath()));

            if (DirectoryReader.indexExists(directory)) {
                DirectoryReader indexReader = DirectoryReader.open(directory);
                indexReaders.add(indexReader);
            }

        }

        // Sized to the readers actually opened, which can be fewer than the entries in areaList.
        IndexReader[] indexReaderArray = new IndexReader[indexReaders.size()];
        MultiReader indexReader = new MultiReader(indexReaders.toArray(indexReaderArray));
        indexSearcher = new IndexSearcher(indexReader);
    }

    /**
     * Finds countries within a ring around the point, keeping those that
     * AreaAddressSearcherFactory supports. It tries 50 km with length-4 cells, then 100 km with
     * length-3 cells. The first non-empty result is returned and cached under the point's length-6
     * geohash. A null or invalid point returns an empty list, and nothing is cached when both
     * rings come up empty.
     */
    public Collection<ACCountry> getNearByCountries(GeoCode geocode) {
        if (null == geocode || geocode.isInvalid()) {
            System.out.println("Parameter geocode is empty.");
            return Collections.emptyList();
        }

        // these regions bypass the spatial query
        if (Region.is(Region.CN) || Region.is(Region.TW) || Region.is(Region.TR) || Region.is(Region.IL)
                || Region.is(Region.KR)) {
            return getCountryListFromRegion();
        }

        // query from cache.
        String latLonDis = GeohashHelper.getGeohash(geocode.getLatitude(), geocode.getLongitude(), cacheGeoashLen);
        // A hit skips the search entirely. Entries this method writes are non-empty lists.
        Collection<ACCountry> nearbyCountries = nearByCountriesCache.get(latLonDis);

        if (null != nearbyCountries) {
            if (CollectionUtils.isEmpty(nearbyCountries)) {
                System.out.println("nearByCountriesCache is empty.");
            }

            return nearbyCountries;
        }

        STimer.push("getNearByCountries");

        try {

            for (int i = 0; i < NEARBY_STATE_RADIUS.length; i++) {
                // dist2Degrees turns the ring radius into an angle on a sphere of
                // EARTH_MEAN_RADIUS_KM: 50 km is about 0.45 degrees and 100 km about 0.90 degrees.
                // That angle and the paired length go to getCircleGeohashCells, whose cells become
                // exact-term clauses.
                List<Cell> geohashes = GeohashHelper.getCircleGeohashCells(geocode.getLatitude(),
                        geocode.getLongitude(),
                        DistanceUtils.dist2Degrees(NEARBY_STATE_RADIUS[i], DistanceUtils.EARTH_MEAN_RADIUS_KM),
                        NEARBY_STATE_GEOHASH[i]);
                BooleanQuery prefixClause = new BooleanQuery();
                for (Cell geohash : geohashes) {
                    // limitation of max geohash clauses.
                    if (prefixClause.clauses().size() > GEOHASH_LIMIT) {
                        break;
                    }

                    Term term = new Term(AddressSchema.STR_INDEXED_ADMIN_GEOHASH.getField(), geohash.getTokenString());
                    prefixClause.add(new TermQuery(term), BooleanClause.Occur.SHOULD);
                }

                BooleanQuery bQuery = new BooleanQuery();
                bQuery.add(prefixClause, BooleanClause.Occur.MUST);
                bQuery.add(RGC_COUNTRY_TYPE_QUERY, BooleanClause.Occur.MUST);

                Collection<ACCountry> countryList = getCountriesByQuery(bQuery);

                List<ACCountry> returnList = new ArrayList<ACCountry>();

                // keep only supported countries
                for (ACCountry ac : countryList) {
                    if (AreaAddressSearcherFactory.isSupported(ac)) {
                        returnList.add(ac);
                    }
                }

                // The first ring that yields a supported country decides and is cached; an empty
                // ring falls through to the next.
                if (CollectionUtils.isNotEmpty(returnList)) {
                    nearByCountriesCache.put(latLonDis, returnList);
                    return returnList;
                }
            }
        } finally {
            STimer.pop();
        }

        return Collections.emptyList();
    }

    /**
     * Maps doc ids from indexSearcher to their distinct countries through KnowledgeUtil. A
     * document that fails to load is printed and skipped.
     */
    public Collection<ACCountry> getCountiesByCityDocId(Collection<Integer> cityDocIds) {
        Set<ACCountry> results = new HashSet<ACCountry>();
        for (int doid : cityDocIds) {
            try {
                Document doc = indexSearcher.getIndexReader().document(doid);
                String countryStr = Doc2GeocodedAddressHelper.getCountry(doc);
                ACCountry country = KnowledgeUtil.getInstance().parseACCountry(countryStr);

                if (!results.contains(country))
                    results.add(country);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return results;
    }

    /**
     * Returns the distinct states of the given documents. Documents with a blank state name or a
     * blank country are skipped.
     */
    public Collection<State> getStatesByCityDocId(Collection<Integer> cityDocIds) {
        Set<State> results = new HashSet<State>();
        for (int doid : cityDocIds) {
            try {
                Document doc = indexSearcher.getIndexReader().document(doid);

                String stateName = Doc2GeocodedAddressHelper.getShortStateName(doc, null);

                RichState state = Doc2RichAddressHelper.getState(doc);

                String countryStr = Doc2GeocodedAddressHelper.getCountry(doc);

                // state is not allowed to be null
                // protect from null pointer exception
                if (StringUtils.isBlank(stateName) || StringUtils.isBlank(countryStr)) {
                    continue;
                }
                State newState = new State(countryStr, stateName, state);

                if (!results.contains(newState))
                    results.add(newState);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return results;
    }

    /**
     * In regions CN, TR and IL the answer comes from the region's configured country list instead
     * of the index. getNearByCountries bypasses for a wider set that also includes TW and KR.
     */
    private boolean noNeedToQueryAdminIndex() {
        return Region.is(Region.CN) || Region.is(Region.TR) || Region.is(Region.IL);
    }

    private Collection<ACCountry> getCountryListFromRegion() {
        return Region.getCurrentRegion().getCountryList();
    }

    /**
     * Exact term, not a prefix: a document matches only when its admin geohash term equals the
     * text.
     */
    public Query buildGeohashTermQuery(String geohash){
        Term term = new Term(AddressSchema.STR_INDEXED_ADMIN_GEOHASH.getField(), geohash);
        return new TermQuery(term);
    }

    /**
     * Checks the cache before the region bypass, so a cached entry is returned even in regions
     * that would otherwise use the configured list. Any non-null result, including an empty set,
     * is cached under the joined geohash key. A failed search returns null and is not cached.
     */
    public Collection<ACCountry> getCountriesByGeohash(Collection<String> prefixGeohashList) {
        if (indexSearcher == null)
            return null;

        /*
        * Attempt to get cache
        * */
        String cacheKey = getGeohashCacheKey(prefixGeohashList);
        Collection<ACCountry> countries = nearByCountriesCache.get(cacheKey);
        if (null != countries) {
            return countries;
        }

        if (noNeedToQueryAdminIndex()) {
            return getCountryListFromRegion();
        }

        BooleanQuery prefixClause = new BooleanQuery();
        for (String geohash : prefixGeohashList) {
            prefixClause.add(buildGeohashTermQuery(geohash),BooleanClause.Occur.SHOULD);
        }
        BooleanQuery bQuery = new BooleanQuery();
        bQuery.add(prefixClause, BooleanClause.Occur.MUST);
        bQuery.add(RGC_COUNTRY_TYPE_QUERY, BooleanClause.Occur.MUST);

        countries = getCountriesByQuery(bQuery);

        if (null != countries) {
            nearByCountriesCache.put(cacheKey, countries);
        }

        return countries;
    }

    /**
     * Finds countries whose admin geohash cells cover a small circle around the point, falling
     * back to the 50 km and 100 km rings that getNearByCountries uses. Results are neither cached
     * nor filtered by support. When every attempt is empty, the last ring's outcome is returned:
     * an empty set, or null if that search failed.
     */
    public Collection<ACCountry> getWithinCountries(GeoCode geocode, double distInMeters) {

        if (indexSearcher == null)
            return null;

        if (noNeedToQueryAdminIndex()) {
            return getCountryListFromRegion();
        }

        logSTimer();

        try {
            double maxRadiusInMeters = 4000;

            // Caps the radius at 4000 m and converts it to km: asking for 10000 m gives 4 km,
            // about 0.036 degrees, which is covered with length-5 cells.
            double radiusInDegrees = DistanceUtils.dist2Degrees(Math.min(maxRadiusInMeters, distInMeters) / 1000,
                    DistanceUtils.EARTH_MEAN_RADIUS_KM);

            List<Cell> geohashes = GeohashHelper.getCircleGeohashCells(geocode.getLatitude(), geocode.getLongitude(),
                    radiusInDegrees, 5);

            BooleanQuery prefixClause = new BooleanQuery();
            for (Cell geohash : geohashes) {
                if (prefixClause.clauses().size() > GEOHASH_LIMIT) {
                    break;
                }

                Term term = new Term(AddressSchema.STR_INDEXED_ADMIN_GEOHASH.getField(), geohash.getTokenString());
                prefixClause.add(new TermQuery(term), BooleanClause.Occur.SHOULD);
            }

            BooleanQuery bQuery = new BooleanQuery();
            bQuery.add(prefixClause, BooleanClause.Occur.MUST);
            bQuery.add(RGC_COUNTRY_TYPE_QUERY, BooleanClause.Occur.MUST);

            Collection<ACCountry> countries = getCountriesByQuery(bQuery);

            if (CollectionUtils.isNotEmpty(countries)) {
                return countries;
            }

            for (int i = 0; i < NEARBY_STATE_RADIUS.length; i++) {
                geohashes = GeohashHelper.getCircleGeohashCells(geocode.getLatitude(), geocode.getLongitude(),
                        DistanceUtils.dist2Degrees(NEARBY_STATE_RADIUS[i], DistanceUtils.EARTH_MEAN_RADIUS_KM),
                        NEARBY_STATE_GEOHASH[i]);

                prefixClause = new BooleanQuery();
                for (Cell geohash : geohashes) {
                    if (prefixClause.clauses().size() > GEOHASH_LIMIT) {
                        break;
                    }

                    Term term = new Term(AddressSchema.STR_INDEXED_ADMIN_GEOHASH.getField(), geohash.getTokenString());

                    prefixClause.add(new TermQuery(term), BooleanClause.Occur.SHOULD);
                }

                bQuery = new BooleanQuery();
                bQuery.add(prefixClause, BooleanClause.Occur.MUST);
                bQuery.add(RGC_COUNTRY_TYPE_QUERY, BooleanClause.Occur.MUST);

                countries = getCountriesByQuery(bQuery);

                if (CollectionUtils.isNotEmpty(countries)) {
                    return countries;
                }
            }

            return countries;

        } finally {
            STimer.pop();
        }

    }

    /**
     * Collects every hit through DocIdsCollector, not a top N, and maps each document's country
     * field through KnowledgeUtil. The LinkedHashSet keeps first-seen order and drops repeats. A
     * nested timer frame labeled with the query text wraps the search itself. Returns null on
     * IOException.
     */
    private Collection<ACCountry> getCountriesByQuery(Query query) {
        logSTimer();
        try {

            DocIdsCollector collector = new DocIdsCollector();
            STimer.push("search " + query.toString());
            indexSearcher.search(query, collector);
            STimer.pop();

            List<Integer> docIds = collector.getIds();
            Set<ACCountry> states = new LinkedHashSet<ACCountry>();

            for (int docId : docIds) {
                Document doc = indexSearcher.getIndexReader().document(docId);
                String countryStr = doc.get(AddressSchema.STR_INDEXED_COUNTRY.getField());

                ACCountry country = KnowledgeUtil.getInstance().parseACCountry(countryStr);

                states.add(country);
            }
            return states;
        } catch (IOException e) {
            return null;
        } finally {
            STimer.pop();
        }
    }

    /**
     * In Region.CN this returns a one-element list of ACCountry.CHINA without searching. Otherwise
     * it requires state documents and adds optional clauses for the standardized form of the state
     * from each continent country that has a region standardization cache. The country of each hit
     * is read through ACCountry.valueOf on the indexed country text. Returns null when there are
     * no hits or the search fails.
     */
    public Collection<ACCountry> getCountry(String state, Continent continent) {

        if (indexSearcher == null)
            return null;
        if (Region.is(Region.CN)) {
            List<ACCountry> countries = new ArrayList<ACCountry>();
            countries.add(ACCountry.CHINA);
            return countries;
        }

        logSTimer();
        Set<ACCountry> countries = new HashSet<ACCountry>();

        BooleanQuery bQuery = new BooleanQuery();
        bQuery.add(
                new TermQuery(new Term(AddressSchema.STR_INDEXED_TYPE.getField(), AddressSchema.STR_TYPE_STATE
                        .getField())), BooleanClause.Occur.MUST);
        Collection<ACCountry> countryList = Continent.getCountries(continent);
        for (ACCountry country : countryList) {
            RegionStdCache regionStd = StdCacheManager.getRegionCache(country, OfficialLanguageHelper.getOfficialLanguage(country));
            if (regionStd == null)
                continue;

            List<String> langList = LanguageConfigHelper.getSearchedLanguage(country);
            for (int j = 0; j < langList.size(); ++j) {
                if (regionStd.getStdSate(state) != null)
                    bQuery.add(LuceneQueryHelper.buildExactStateQuery(regionStd.getStdSate(state).getBody(), schemaName), BooleanClause.Occur.SHOULD);
            }
        }

        try {
            TopDocs topDocs = indexSearcher.search(bQuery, maxDoc);
            if (topDocs != null && topDocs.totalHits > 0) {
                for (ScoreDoc scoreDoc : topDocs.scoreDocs) {
                    ACCountry country = ACCountry.valueOf(indexSearcher.getIndexReader().document(scoreDoc.doc)
                            .get(AddressSchema.STR_INDEXED_COUNTRY.getField()));
                    countries.add(country);
                }
                return countries;
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            STimer.pop();
        }
        return null;
    }

    /**
     * Exact-cell state lookup from length 5 down to 3. Returns the first level that yields any
     * state, or null.
     */
    public Collection<State> getWithinStates(GeoCode geocode) {
        if (indexSearcher == null)
            return null;

        logSTimer();
        try {
            for (int radius = STATE_GEOHASH_MAX; radius >= STATE_GEOHASH_MIN; radius--) {
                List<State> states = getWithinStates(geocode, radius);
                if (states != null && states.size() > 0)
                    return states;
            }
        } finally {
            STimer.pop();
        }

        return null;
    }

    /**
     * Searches state documents in the 50 km ring and then the 100 km ring. When neither ring finds
     * a state, it falls back to the states of the cities that getNearbyCityDocIds finds in the
     * same rings.
     */
    public Collection<State> getNearByStates(GeoCode geocode) {

        logSTimer();

        try {
            for (int i = 0; i < NEARBY_STATE_RADIUS.length; i++) {
                List<Cell> geohashes = GeohashHelper.getCircleGeohashCells(geocode.getLatitude(),
                        geocode.getLongitude(),
                        DistanceUtils.dist2Degrees(NEARBY_STATE_RADIUS[i], DistanceUtils.EARTH_MEAN_RADIUS_KM),
                        NEARBY_STATE_GEOHASH[i]);
                BooleanQuery prefixClause = new BooleanQuery();
                for (Cell geohash : geohashes) {
                    // limitation of max geohash clauses.
                    if (prefixClause.clauses().size() > GEOHASH_LIMIT) {
                        break;
                    }

                    Term term = new Term(AddressSchema.STR_INDEXED_ADMIN_GEOHASH.getField(), geohash.getTokenString());
                    prefixClause.add(new TermQuery(term), BooleanClause.Occur.SHOULD);
                }
                Query query = getTypeFilteredQuery(prefixClause, AddressSchema.STR_TYPE_STATE.getField());
                List<State> states = getStatesByQuery(query);
                if (states != null && !states.isEmpty()) {
                    return states;
                }
            }

            // final try in city doc

            return this.getStatesByCityDocId(getNearbyCityDocIds(geocode));
        } finally {
            STimer.pop();
        }

    }

    /**
     * in km
     *
     * @param radius
     * @return
     */
    private int getProperGeohashLen(double radius) {
        // Maps a radius in km to a cell length. Above 156 gives 3, above 40 up to 156 gives 4, and
        // 40 or less gives 5. For example, 100 km fails the first check, passes the second and
        // returns 4.
        double[] radiusList = new double[] { 5000, 1260, 156, 40, 4.8f };
        int i = 3;
        for (; i < radiusList.length; i++) {
            if (radius > radiusList[i - 1]) {
                break;
            }
        }
        return i;
    }

    /**
     * Just to build the query cache key.
     *
     * @param prefixGeohashList
     * @return
     */
    private String getGeohashCacheKey(Collection<String> prefixGeohashList) {
        // Joins in iteration order, so the same geohashes in another order give a different key;
        // "u4pr" and "u4ps" become "u4pr+u4ps+".
        StringBuilder sb = new StringBuilder();
        for (String prefixGeohash : prefixGeohashList) {
            sb.append(prefixGeohash).append("+");
        }
        return sb.toString();
    }

    /**
     * Cached per joined key. Returns the states of documents whose admin geohash equals any listed
     * term, keeping all hits without deduplication. A failed search returns null and is not
     * cached.
     */
    public Collection<State> getStatesByGeohash(Collection<String> prefixGeohashList) {

        if (indexSearcher == null)
            return null;

        // get from cache.
        String cacheKey = getGeohashCacheKey(prefixGeohashList);
        Collection<State> states = nearByStatesCache.get(cacheKey);
        if (null != states) {
            return states;
        }

        BooleanQuery prefixClause = new BooleanQuery();
        for (String geohash : prefixGeohashList) {
            prefixClause.add(new TermQuery(new Term(AddressSchema.STR_INDEXED_ADMIN_GEOHASH.getField(), geohash)),
                    BooleanClause.Occur.SHOULD);
        }
        Query query = getTypeFilteredQuery(prefixClause, AddressSchema.STR_TYPE_STATE.getField());
        states = getStatesByQuery(query);
        if (null != states) {
            nearByStatesCache.put(cacheKey, states);
        }
        return states;
    }

    /**
     * The key combines geocode.toString() and the radius in km, so the same point at another
     * radius is cached separately. The cell length comes from getProperGeohashLen; for example, 30
     * km uses length-5 cells.
     */
    public Collection<State> getStatesNearBy(GeoCode geocode, double radius) {

        String cacheKey = geocode.toString() + "," + radius;
        Collection<State> cacheStates = nearByStatesCache.get(cacheKey);
        if (cacheStates != null) {
            return cacheStates;
        }

        List<Cell> geohashes = GeohashHelper.getCircleGeohashCells(geocode.getLatitude(), geocode.getLongitude(),
                DistanceUtils.dist2Degrees(radius, DistanceUtils.EARTH_MEAN_RADIUS_KM), getProperGeohashLen(radius));
        BooleanQuery prefixClause = new BooleanQuery();
        for (Cell geohash : geohashes) {
            // limitation of max geohash clauses.
            if (prefixClause.clauses().size() > GEOHASH_LIMIT) {
                break;
            }

            Term term = new Term(AddressSchema.STR_INDEXED_ADMIN_GEOHASH.getField(), geohash.getTokenString());
            prefixClause.add(new TermQuery(term), BooleanClause.Occur.SHOULD);
        }
        Query query = getTypeFilteredQuery(prefixClause, AddressSchema.STR_TYPE_STATE.getField());
        List<State> states = getStatesByQuery(query);
        if (null != states) {
            nearByStatesCache.put(cacheKey, states);
        }
        return states;
    }

    public Collection<State> getNearByStates(GeoCode geocode, ACCountry acCountry) {

        Collection<State> states = getNearByStates(geocode);
        return filterStateByCountry(states, acCountry);
    }

    /**
     * Returns null for null or empty input and a copy when the country is null. Otherwise it keeps
     * only the states whose country equals acCountry.
     */
    private Collection<State> filterStateByCountry(Collection<State> statesNotFiltered, ACCountry acCountry) {

        if (statesNotFiltered == null || statesNotFiltered.isEmpty()) {
            return null;
        }
        if (acCountry == null) {
            return new ArrayList<State>(statesNotFiltered);
        }

        Collection<State> results = new ArrayList<State>();
        for (State state : statesNotFiltered) {
            if (!state.getCountry().equals(acCountry))
                continue;
            results.add(state);
        }
        return results;
    }

    /**
     * Returns the countries that have a state document with this exact name, in hit order without
     * repeats. Returns an empty list for a blank name, no loaded searcher, no hits or a failed
     * search.
     */
    public List<ACCountry> getCountriesByState(String state) {
        logSTimer();
        try {
            List<ACCountry> result = new ArrayList<ACCountry>();

            if (StringUtils.isNotBlank(state) && (indexSearcher != null)) {

                Query query = LuceneQueryHelper.buildExactStateQuery(state, schemaName);

                query = getTypeFilteredQuery(query, AddressSchema.STR_TYPE_STATE.getField());

                try {
                    TopDocs topDocs = indexSearcher.search(query, maxDoc);
                    if (topDocs != null && topDocs.totalHits > 0) {

                        // multiple geocodes could have same oneLineState
                        ScoreDoc[] scoreDocs = topDocs.scoreDocs;
                        for (ScoreDoc scoreDoc : scoreDocs) {
                            Document doc = indexSearcher.getIndexReader().document(scoreDoc.doc);
                            String countryStr = doc.get(AddressSchema.STR_INDEXED_COUNTRY.getField());
                            ACCountry acCountry = KnowledgeUtil.getInstance().parseACCountry(countryStr);

                            if (!result.contains(acCountry)) {
                                result.add(acCountry);
                            }
                        }
                        return result;
                    }

                } catch (IOException e) {
                }
            }

            return result;
        } finally {
            STimer.pop();
        }
    }

    /**
     * Exact term on the point's geohash at this length, restricted to state documents.
     */
    private List<State> getWithinStates(GeoCode geocode, int geohashLevel) {

        if (indexSearcher == null)
            return null;

        String geohash = GeohashHelper.getGeohash(geocode.getLatitude(), geocode.getLongitude(), geohashLevel);
        Term term = new Term(AddressSchema.STR_INDEXED_ADMIN_GEOHASH.getField(), geohash);
        Query query = new TermQuery(term);
        query = getTypeFilteredQuery(query, AddressSchema.STR_TYPE_STATE.getField());

        return getStatesByQuery(query);

    }

    /**
     * Unranked: returns every hit's state in collection order, repeats kept, or null on
     * IOException.
     */
    private List<State> getStatesByQuery(Query query) {
        logSTimer();
        try {
            DocIdsCollector collector = new DocIdsCollector();
            indexSearcher.search(query, collector);

            List<Integer> docIds = collector.getIds();
            List<State> states = new ArrayList<State>();

            for (int docId : docIds) {
                Document doc = indexSearcher.getIndexReader().document(docId);
                String countryStr = doc.get(AddressSchema.STR_INDEXED_COUNTRY.getField());

                State state = new State(countryStr, Doc2GeocodedAddressHelper.getShortStateName(doc, null),
                        Doc2RichAddressHelper.getState(doc));
                states.add(state);
            }
            return states;
        } catch (IOException e) {
            return null;
        } finally {
            STimer.pop();
        }
    }

    /**
     * Returns city or salvage-city documents in the 50 km ring, or in the 100 km ring when the
     * first has none, up to 250 ids. Returns an empty list when both rings miss. A failed ring
     * search is printed and the next ring is tried.
     */
    public List<Integer> getNearbyCityDocIds(GeoCode geocode) {
        logSTimer();

        try {
            List<Integer> docIdList = new ArrayList<Integer>();

            for (int i = 0; i < NEARBY_STATE_RADIUS.length; i++) {
                List<Cell> geohashes = GeohashHelper.getCircleGeohashCells(geocode.getLatitude(),
                        geocode.getLongitude(),
                        DistanceUtils.dist2Degrees(NEARBY_STATE_RADIUS[i], DistanceUtils.EARTH_MEAN_RADIUS_KM),
                        NEARBY_STATE_GEOHASH[i]);
                BooleanQuery query = new BooleanQuery();

                // city or salvage city
                BooleanQuery typeQuery = new BooleanQuery();
                typeQuery.add(
                        new TermQuery(new Term(AddressSchema.STR_INDEXED_TYPE.getField(), AddressSchema.STR_TYPE_CITY
                                .getField())), BooleanClause.Occur.SHOULD);
                typeQuery.add(
                        new TermQuery(new Term(AddressSchema.STR_INDEXED_TYPE.getField(),
                                AddressSchema.STR_TYPE_SALVAGE_CITY.getField())), BooleanClause.Occur.SHOULD);
                query.add(typeQuery, BooleanClause.Occur.MUST);

                BooleanQuery prefixClause = new BooleanQuery();
                for (Cell geohash : geohashes) {
                    // limitation of max geohash clauses.
                    if (prefixClause.clauses().size() > GEOHASH_LIMIT) {
                        break;
                    }

                    Term term = new Term(AddressSchema.STR_INDEXED_ADMIN_GEOHASH.getField(), geohash.getTokenString());
                    prefixClause.add(new TermQuery(term), BooleanClause.Occur.SHOULD);
                }
                query.add(prefixClause, BooleanClause.Occur.MUST);

                try {
                    TopDocs topDocs = indexSearcher.search(query, QUERY_NEARBY_CITY_NUM);
                    if (topDocs != null && topDocs.totalHits > 0) {

                        ScoreDoc[] scoreDocs = topDocs.scoreDocs;
                        for (ScoreDoc scoreDoc : scoreDocs) {
                            docIdList.add(scoreDoc.doc);
                        }
                        return docIdList;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return docIdList;
        } finally {
            STimer.pop();
        }

    }

    /**
     * Extract first part of string as exact city and 2nd part as country
     *
     * @param queryString
     * @return
     * @throws IOException
     */
    public List<Integer> getExactCityCountry(String queryString, int firstN) throws IOException {
        // For three words w1 w2 w3 it tries city w1 with country text "w2 w3", then city "w1 w2"
        // with country w3, and returns the first split that hits. The state is empty, so only the
        // city, the country and the city or salvage-city type constrain the search.
        logSTimer();
        try {
            List<Integer> docIds = new ArrayList<Integer>();
            String[] cityCountry = queryString.split("\\s+");
            for (int i = 0; i < cityCountry.length - 1; i++) {
                String city = StringUtils.join(cityCountry, " ", 0, i + 1);
                String country = StringUtils.join(cityCountry, " ", i + 1, cityCountry.length);
                // The remaining words must spell an ACCountry constant name or code, for example
                // "beijing CHINA". A split whose remaining words are not one is skipped.
                ACCountry acCountry;
                try {
                    acCountry = ACCountry.valueOf(country);
                } catch (IllegalArgumentException e) {
                    continue;
                }
                Query query = buildExactCityQuery(city, "", acCountry);

                TopDocs topDocs = indexSearcher.search(query, firstN);
                if (topDocs.totalHits != 0) {
                    return LuceneDocHelper.getDocIds(topDocs);
                }
            }
            return docIds;
        } finally {
            STimer.pop();
        }
    }

    /**
     * Collects up to maxNumber distinct terms of the field across the whole index, in the term
     * dictionary's sorted order; the empty prefix lets PrefixTermsEnum accept every term. A field
     * absent from the index gives an empty set, and a read failure returns the terms gathered so
     * far.
     */
    public Set<String> getTermTextByField(String field, int maxNumber) {
        logSTimer();
        Set<String> termSet = new LinkedHashSet<String>();

        try {
            Terms terms = MultiFields.getFields(getIndexSearcher().getIndexReader()).terms(field);


            if (null != terms) {
                TermsEnum termsEnum = terms.iterator(null);
                PrefixTermsEnum prefixTermsEnum = new PrefixTermsEnum(termsEnum, new BytesRef(""));
                BytesRef byteRef = null;


                while ((byteRef = prefixTermsEnum.next()) != null) {
                    if (termSet.size() < maxNumber) {
                        termSet.add(byteRef.utf8ToString());
                    } else {
                        break;
                    }
                }
            }
        } catch (IOException e) {
            return termSet;
        } finally {
            STimer.pop();
        }

        return termSet;
    }

    /**
     * Ranks the states of county documents matching the lowercased county name, the same way as
     * the other ranked state lookups.
     */
    public Set<State> getStatesByCounty(String county, ACCountry acCountry, LocationContext context, GeoCode geoCode) {
        Query query = buildCountyQuery(county, acCountry);
        return getStatesByQuery(geoCode, getCurrentState(acCountry, context), query);
    }

    /**
     * An address with too few parts gives an empty TreeSet instead of running a query.
     */
    public Set<State> getStatesByAllFields(StdAddress addr, ACCountry acCountry, LocationContext context,
            GeoCode geoCode) {
        Query query = buildAllFieldsQuery(addr, acCountry);
        if (query == null) {
            return new TreeSet<State>();
        }

        return getStatesByQuery(geoCode, getCurrentState(acCountry, context), query);
    }

    /**
     * Requires every part the address carries and remembers the finest one, in the order country,
     * state, county, city, locality, postal code; that level picks the allowed document types.
     * With country, state and city the last level is city, so only city or salvage-city documents
     * pass. Fewer than two part clauses returns null: country with state is enough, but a lone
     * state or a lone country is not.
     */
    private Query buildAllFieldsQuery(StdAddress addr, ACCountry acCountry) {
        BooleanQuery query = new BooleanQuery();
        AddressSchema lastSchema = null;
        // country
        if (acCountry != null) {
            query.add(
                    new TermQuery(new Term(AddressSchema.STR_INDEXED_COUNTRY.getField(), acCountry.getIso2Name()
                            .toLowerCase(Locale.ROOT))), BooleanClause.Occur.MUST);
            lastSchema = AddressSchema.STR_TYPE_COUNTRY;
        }

        // state
        if ((addr.getState() != null) && StringUtils.isNotEmpty(addr.getState().getOriginalName())) {
            query.add(LuceneQueryHelper.buildExactStateQuery(addr.getState().getOriginalName(), schemaName),
                    BooleanClause.Occur.MUST);
            lastSchema = AddressSchema.STR_TYPE_STATE;
        }

        // county
        if ((addr.getCounty() != null) && StringUtils.isNotEmpty(addr.getCounty().getOriginalName())) {
            query.add(LuceneQueryHelper.buildExactCountyQuery(addr.getCounty().getOriginalName(), schemaName),
                    BooleanClause.Occur.MUST);
            lastSchema = AddressSchema.STR_TYPE_COUNTY;
        }

        // city
        if ((addr.getCity() != null) && StringUtils.isNotEmpty(addr.getCity().getOriginalName())) {
            query.add(LuceneQueryHelper.buildExactCityQuery(addr.getCity().getOriginalName(), schemaName),
                    BooleanClause.Occur.MUST);
            lastSchema = AddressSchema.STR_TYPE_CITY;
        }

        // locality
        if ((addr.getLocality() != null) && StringUtils.isNotEmpty(addr.getLocality().getOriginalName())) {
            query.add(LuceneQueryHelper.buildExactLocalityQuery(addr.getLocality().getOriginalName(), schemaName),
                    BooleanClause.Occur.MUST);
            lastSchema = AddressSchema.STR_TYPE_LOCALITY;
        }

        // postcode
        if ((addr.getPostalcode() != null) && StringUtils.isNotEmpty(addr.getPostalcode().getOriginalName())) {
            query.add(LuceneQueryHelper.buildExactPostalCodeQuery(addr.getPostalcode().getOriginalName(), schemaName),
                    BooleanClause.Occur.MUST);
            lastSchema = AddressSchema.STR_TYPE_POSTALCODE;
        }

        // must be over 1 (country not considered)
        if (query.clauses().size() <= 1) {
            return null;
        }

        // by last schema, correspondingly, add type query
        if (null != lastSchema) {

            BooleanQuery typeClause = new BooleanQuery();

            // Each case lists the document types that represent that level. Postal codes have
            // three types, and locality and city each include their salvage type.
            switch (lastSchema) {
                case STR_TYPE_POSTALCODE: {
                    typeClause.add(
                            new TermQuery(new Term(AddressSchema.STR_INDEXED_TYPE.getField(),
                                    AddressSchema.STR_TYPE_POSTALCODE.getField())), BooleanClause.Occur.SHOULD);
                    typeClause.add(
                            new TermQuery(new Term(AddressSchema.STR_INDEXED_TYPE.getField(),
                                    AddressSchema.STR_TYPE_RICH_POSTALCODE.getField())),
                            BooleanClause.Occur.SHOULD);

                    // add STR_TYPE_RICH_POSTALCODE_LAT as well
                    typeClause.add(
                            new TermQuery(new Term(AddressSchema.STR_INDEXED_TYPE.getField(),
                                    AddressSchema.STR_TYPE_RICH_POSTALCODE_LAT.getField())),
                            BooleanClause.Occur.SHOULD);
                }
                    break;
                case STR_TYPE_LOCALITY: {
                    typeClause.add(
                            new TermQuery(new Term(AddressSchema.STR_INDEXED_TYPE.getField(),
                                    AddressSchema.STR_TYPE_LOCALITY.getField())), BooleanClause.Occur.SHOULD);
                    typeClause.add(
                            new TermQuery(new Term(AddressSchema.STR_INDEXED_TYPE.getField(),
                                    AddressSchema.STR_TYPE_SALVAGE_LOCALITY.getField())),
                            BooleanClause.Occur.SHOULD);
                }
                    break;
                case STR_TYPE_CITY: {
                    typeClause.add(
                            new TermQuery(new Term(AddressSchema.STR_INDEXED_TYPE.getField(),
                                    AddressSchema.STR_TYPE_CITY.getField())), BooleanClause.Occur.SHOULD);
                    typeClause.add(
                            new TermQuery(new Term(AddressSchema.STR_INDEXED_TYPE.getField(),
                                    AddressSchema.STR_TYPE_SALVAGE_CITY.getField())), BooleanClause.Occur.SHOULD);
                }
                    break;
                case STR_TYPE_COUNTY:
                    typeClause.add(
                            new TermQuery(new Term(AddressSchema.STR_INDEXED_TYPE.getField(),
                                    AddressSchema.STR_TYPE_COUNTY.getField())), BooleanClause.Occur.SHOULD);
                    break;
                case STR_TYPE_STATE:
                    typeClause.add(
                            new TermQuery(new Term(AddressSchema.STR_INDEXED_TYPE.getField(),
                                    AddressSchema.STR_TYPE_STATE.getField())), BooleanClause.Occur.SHOULD);
                    break;
                case STR_TYPE_COUNTRY:
                    typeClause.add(
                            new TermQuery(new Term(AddressSchema.STR_INDEXED_TYPE.getField(),
                                    AddressSchema.STR_TYPE_COUNTRY.getField())), BooleanClause.Occur.SHOULD);
                    break;
                default:
                    break;
            }

            if (typeClause.clauses().size() > 0)
                query.add(typeClause, BooleanClause.Occur.MUST);
        }

        return query;
    }

    /**
     * The county name and the county type are added together, and only for a non-blank county. A
     * blank county leaves just the country clause, which matches documents of every type in that
     * country.
     */
    private Query buildCountyQuery(String county, ACCountry acCountry) {
        BooleanQuery searchCityQuery = new BooleanQuery();
        if (StringUtils.isNotBlank(county)) {
            searchCityQuery.add(LuceneQueryHelper.buildExactCountyQuery(county.toLowerCase(Locale.ROOT), schemaName),
                    BooleanClause.Occur.MUST);
            searchCityQuery.add(
                    new TermQuery(new Term(AddressSchema.STR_INDEXED_TYPE.getField(), AddressSchema.STR_TYPE_COUNTY
                            .getField())), BooleanClause.Occur.MUST);
        }

        // filter by country
        if (null != acCountry) {
            searchCityQuery.add(new TermQuery(new Term(AddressSchema.STR_INDEXED_COUNTRY.getField(), acCountry
                    .getIso2Name().toLowerCase(Locale.ROOT))), BooleanClause.Occur.MUST);
        }

        return searchCityQuery;
    }

    /**
     * Merges the base searcher's hits with those of the shared rich zip searcher. The decision
     * reads the query's text form: when it names no type field at all, or names one of the rich
     * postal code types, the rich zip index is searched too. Its documents are appended after the
     * base ones.
     */
    @Override
    public List<Document> search(AddressSearchQuery addrQuery) {
        String queryStr = addrQuery.getLuceneQuery().toString();
        List<Document> fullList = new ArrayList<Document>();
        List<Document> docList = super.search(addrQuery);

        if (docList != null) {
            fullList.addAll(docList);
        }

        AddressRichZipSearcher addrRichZipSearcher = AddressRichZipSearcherSingleton.getInstance().getSingleton();

        if (addrRichZipSearcher != null) {
            // pass to rich zip searcher only if the query has no type or asks for rich postal code types
            if (!queryStr.contains(AddressSchema.STR_INDEXED_TYPE.getField())
                    || queryStr.contains(AddressSchema.STR_TYPE_RICH_POSTALCODE
                    .getField()) || queryStr.contains(AddressSchema.STR_TYPE_RICH_POSTALCODE_LAT.getField())) {
                List<Document> richDocs = addrRichZipSearcher.search(addrQuery);
                if (richDocs != null) {
                    fullList.addAll(richDocs);
                }
            }
        }
        return fullList;
    }

    /**
     * Same merge with a size limit. limitSize is passed to each searcher separately rather than
     * applied to the merged list.
     */
    @Override
    public List<Document> search(AddressSearchQuery addrQuery, long limitSize) {
        String queryStr = addrQuery.getLuceneQuery().toString();
        List<Document> fullList = new ArrayList<Document>();
        List<Document> docList = super.search(addrQuery, limitSize);

        if (docList != null) {
            fullList.addAll(docList);
        }

        AddressRichZipSearcher addrRichZipSearcher = AddressRichZipSearcherSingleton.getInstance().getSingleton();

        if (addrRichZipSearcher != null) {
            // pass to rich zip searcher only if the query has no type or asks for rich postal code types
            if (!queryStr.contains(AddressSchema.STR_INDEXED_TYPE.getField())
                    || queryStr.contains(AddressSchema.STR_TYPE_RICH_POSTALCODE
                    .getField()) || queryStr.contains(AddressSchema.STR_TYPE_RICH_POSTALCODE_LAT.getField())) {
                List<Document> richDocs = addrRichZipSearcher.search(addrQuery, limitSize);
                if (richDocs != null) {
                    fullList.addAll(richDocs);
                }
            }
        }
        return fullList;
    }

    /**
     * Pairs a center with its distance from the anchor. Orders ascending by distance, so sorting
     * puts the nearest center first.
     */
    class LocationWithDistance implements Comparable<LocationWithDistance> {

        public LocationWithDistance(double dis, GeoCode location) {
            this.distance = dis;
            this.location = location;
        }

        public double distance;

        public GeoCode location;

        @Override
        public int compareTo(LocationWithDistance other) {
            // first order by distance
            return Double.compare(distance, other.distance);
        }

    }

    /**
     * Candidate row for getStatesByQuery. The distance may have been forced to 0, and the
     * population comes from the priority field. toString prints the name, distance and population
     * separated by tabs.
     */
    class StateWithDistancePopulation implements Comparable<StateWithDistancePopulation> {
        public double distance;

        public State state;

        public int population;

        @Override
        public String toString() {
            return state.getName() + "\t" + distance + "\t" + population;
        }

        public StateWithDistancePopulation(double dis, int pop, State oneLineState) {
            this.distance = dis;
            this.state = oneLineState;
            this.population = pop;

        }

        /**
         * Ranks states within CITY_CENTER_RADIUS_IN_METER (50000) first, nearer first, so a
         * top-level or current state, forced to 0, comes first. States beyond the radius follow,
         * more populous first.
         */
        @Override
        public int compareTo(StateWithDistancePopulation other) {
            // first order by distance
            if (distance < CITY_CENTER_RADIUS_IN_METER && other.distance < CITY_CENTER_RADIUS_IN_METER) {
                // for cities within 50km, order by distance
                return Double.compare(distance, other.distance);
            }
            // Only this side is within the radius, so it comes first: distance 10000 ranks ahead
            // of 80000 whatever the populations.
            if (distance < CITY_CENTER_RADIUS_IN_METER) {
                return -1;
            }
            // When both sides are beyond the radius, the order falls through to population, larger
            // first: 60000 with population 500 ranks after 90000 with population 2000.
            if (other.distance < CITY_CENTER_RADIUS_IN_METER) {
                return 1;
            }
            // then order by population
            return (other.population - population);
        }

    }

}
