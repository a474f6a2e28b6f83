/*
 * Runs Lucene searches over per-area street indexes and turns the hits into street documents,
 * area-local doc-number lists or geocoded addresses. Searchers are opened lazily by getSearcher
 * from the paths recorded in initialize and kept in a shared, bounded static cache, so initialize
 * must run before any search can find an index. The address search path filters streets with the
 * main and geohash queries, narrows them through the door index by the door query, and enriches
 * street documents with door data and a position taken from the door searcher. The autosuggest
 * methods build prefix, exact, admin-area and geohash queries, run them per area, some under a
 * wall-clock time limit, and the retrieve helpers later reload those documents by doc number to
 * build addresses. KeyCollector groups hits by their id value and turns them back into a boosted
 * id query.
 */
package com.fenvovel.onboard.search.searchers;

import com.googlecode.concurrentlinkedhashmap.ConcurrentLinkedHashMap;
import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.address.common.datatype.address.Door;
import com.fenvovel.address.common.datatype.address.Street;
import com.fenvovel.address.common.helper.KnowledgeHelper;
import com.fenvovel.address.common.helper.LanguageConfigHelper;
import com.fenvovel.lucene.core.builder.query.StreetQueryBuilder;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.commons.analyzers.langs.ChineseEntityAnalyzer;
import com.fenvovel.onboard.commons.analyzers.region.UnifiedAnalyzerHelper;
import com.fenvovel.onboard.commons.datatypes.GeoAdminArea;
import com.fenvovel.onboard.commons.datatypes.TransLangCode;
import com.fenvovel.onboard.commons.request.ServiceRequest;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexArea;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.commons.tag.TagQ;
import com.fenvovel.onboard.commons.utils.AddressNameAttribute;
import com.fenvovel.onboard.commons.utils.AutoSuggestUtils;
import com.fenvovel.onboard.commons.utils.Doc2GeocodedAddressHelper;
import com.fenvovel.onboard.commons.utils.Doc2RichAddressHelper;
import com.fenvovel.onboard.commons.utils.FeatureManager;
import com.fenvovel.onboard.commons.utils.GeohashHelper;
import com.fenvovel.onboard.commons.utils.LuceneDocHelper;
import com.fenvovel.onboard.commons.utils.LuceneQueryHelper;
import com.fenvovel.onboard.commons.utils.QueryUtil;
import com.fenvovel.onboard.commons.utils.StringFuncs;
import com.fenvovel.onboard.commons.utils.TokenUtility;
import com.fenvovel.onboard.commons.utils.UnifiedLuceneQueryHelper;
import com.fenvovel.onboard.commons.utils.unpacker.UnPackerFactory;
import com.fenvovel.onboard.index.address.street.RichName;
import com.fenvovel.onboard.index.address.street.TransName;
import com.fenvovel.onboard.search.address.commands.querybuilder.LuceneQueryBuilder;
import com.fenvovel.onboard.search.address.config.GeocodingConfig;
import com.fenvovel.onboard.search.address.datatype.AddressType;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.address.datatype.rich.RichAddress;
import com.fenvovel.onboard.search.address.door.DoorMatchResult;
import com.fenvovel.onboard.search.address.helper.PYNHelper;
import com.fenvovel.onboard.search.address.lucene.AddressSearchQuery;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.rank.config.RankingConfig;
import com.fenvovel.onboard.search.rgc.datatype.RGCSearchQuery;
import com.fenvovel.onboard.search.wordsuggestion.datatype.WordSuggestionResponse;
import com.fenvovel.onboard.search.wordsuggestion.datatype.WordSuggestionResult;
import com.fenvovel.onboard.search.wordsuggestion.util.Util;
import com.fenvovel.query.knowledge.address.doornumber.DoorNumberPattern;
import com.fenvovel.search.commons.types.SearchMode;
import com.fenvovel.search.commons.util.LanguageCode;
import com.fenvovel.search.cose.common.utils.lucene.ExistsCollector;
import com.fenvovel.search.knowledge.util.KnowledgeUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.regex.Pattern;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.core.SimpleAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.index.AtomicReaderContext;
import org.apache.lucene.index.BinaryDocValues;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.CachingWrapperFilter;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.ConstantScoreQuery;
import org.apache.lucene.search.FieldCache;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.QueryWrapperFilter;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TimeLimitingCollector;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.TopScoreDocCollector;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.ArrayUtil;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.BytesRefHash;
import org.apache.lucene.util.Counter;

/**
 * Besides areaList from the superclass, schemaName is the only per-instance state; the searcher
 * cache, path map, field selector, geohash filter cache and tag mapping are static and shared by
 * every instance.
 */
public class AreaStreetSearcher extends AbstractSearcher {

    /**
     * Open searchers keyed by area, bounded by the configured street searcher capacity;
     * ConcurrentLinkedHashMap drops the least recently used entry once that capacity is passed,
     * and getSearcher reopens the index on the next request for it.
     */
    private static Map<IndexArea, IndexSearcher> searcherMap = new ConcurrentLinkedHashMap.Builder<IndexArea, IndexSearcher>()
            .maximumWeightedCapacity(GeocodingConfig.getStreetSearcherMaxCacheSize()).build();


    /**
     * Upper bound on hits per area for address and reverse-geocoding searches; getQueryNumber and
     * search(RGCSearchQuery, int) both clamp to it.
     */
    private static int maxDoc = 150;
    /**
     * Cap used by getQueryNumber in place of maxDoc when the current region is CN.
     */
    private static int maxDoc_CN = 100;
    /**
     * Number of street hits collected in the first stage of a door search; those ids become SHOULD
     * clauses of the door-index query, so this value also keeps that query below BooleanQuery's
     * default limit of 1024 clauses.
     */
    private static int maxStreetDoc = 500;
    /**
     * Geohash filters reused across autosuggest calls, keyed by the set of locality geohashes so
     * list order and duplicates do not matter; the map holds its keys weakly and is synchronized
     * for concurrent callers.
     */
    private static final Map<Set<String>, CachingWrapperFilter> geohashCWFMap = Collections.synchronizedMap(new WeakHashMap<Set<String>, CachingWrapperFilter>());

    /**
     * Index directory per area, filled by initialize and read by getSearcher; an area missing here
     * never gets a searcher.
     */
    private static Map<IndexArea, File> searcherPathMap = new HashMap<IndexArea, File>();

    /**
     * The street index geohash group length
     */
    private static final int GEOHASH_LEN_5 = 5;

    /**
     * Characters that may directly follow a door number in CN queries; trimChineseDoorMarker drops
     * one of them before the door text is cut out of the query.
     */
    private static final List<String> CHINESE_DOOR_MARKERS = Arrays.asList(new String[]{"号", "弄"});
    /**
     * TW counterpart of CHINESE_DOOR_MARKERS used by trimTaiwanDoorMarker; the lists differ in
     * their first character.
     */
    private static final List<String> TAIWAN_DOOR_MARKERS = Arrays.asList(new String[]{"號", "弄"});

    /**
     * Stored-field selector holding only the indexed id field, so getStreetIds and getDoorIds read
     * just the id of each hit. initialize adds the field; before that the set is empty, those
     * document loads read no field and the ids come back null.
     */
    private static final Set<String> fieldSet = new HashSet<String>();

    /**
     * Schema name derived from the current region, for example address.cn for region CN; passed to
     * the query builders and to UnifiedAnalyzerHelper for the query analyzer.
     */
    private String schemaName = "address." + Region.getCurrentRegion().name().toLowerCase(Locale.ROOT);

    /**
     * Time budget for the autosuggest searches run through retrieveDocsWithTimeLimit; that
     * method's clock counts wall-clock milliseconds, so the value is read as milliseconds.
     */
    public static final long AUTOSUGGEST_TIMEOUT =
            RankingConfig.getInstance().getAutoSuggestQueryTimeOut();


    /**
     * Returns the shared map itself, not a copy, so callers see and can change the live cache.
     */
    public static Map<IndexArea, IndexSearcher> getSearcherMap() {
        return searcherMap;
    }

    /**
     * Only records the areas; no index is touched until initialize and getSearcher run.
     */
    public AreaStreetSearcher(List<IndexArea> areaList) {
        super(areaList);
    }


    /**
     * Records each area's index directory and registers the id field in the shared selector.
     * Nothing is opened here, but getSearcher returns null for any area this has not recorded, so
     * it must run before searching.
     */
    @Override
    public void initialize() throws IOException {
        for (IndexArea indexArea : areaList) {
            String keyWithLang = indexArea.getIndexPath();
            File file = new File(keyWithLang);
            searcherPathMap.put(indexArea, file);
        }

        // fieldSet is a HashSet, so calling initialize on several instances still leaves a single
        // entry.
        fieldSet.add(AddressSchema.STR_INDEXED_ID.getField());
    }

    /**
     * Lazily opens and caches the searcher of an area. The first lookup takes no lock; on a miss
     * the code locks on the area's index path string and looks again, so concurrent callers
     * sharing that path object open the directory once. Returns null when the path is null, when
     * initialize recorded no file for the area, or when opening throws IOException or
     * NullPointerException.
     */
    public static IndexSearcher getSearcher(IndexArea indexArea) {
        IndexSearcher searcher = searcherMap.get(indexArea);
        if (searcher == null && indexArea.getIndexPath() != null) {
            synchronized (indexArea.getIndexPath()) {
                try {
                    // Second lookup under the lock, because another thread may have opened and
                    // cached the searcher while this one waited.
                    searcher = searcherMap.get(indexArea);
                    if (searcher == null) {
                        File file = searcherPathMap.get(indexArea);
                        if (file != null) {
                            // DirectoryReader.open gives a point-in-time view, so changes written
                            // to the index later are not seen through this cached searcher.
                            searcher = new IndexSearcher(DirectoryReader.open(FSDirectory.open(file)));
                            searcherMap.put(indexArea, searcher);
                        }
                    }
                } catch (IOException e) {
                } catch (NullPointerException e) {
                }


            }

        }
        return searcher;
    }


    /**
     * Returns the stored documents of every hit of the lucene query in each street area; no
     * geohash or door clause is added and no door data is appended. An IOException in one area is
     * printed and only that area is skipped.
     */
    public List<Document> wildSearch(AddressSearchQuery searchQuery) {
        List<Document> results = new ArrayList<Document>();
        for (IndexArea indexArea : searchQuery.getStreetAreass()){
            IndexSearcher searcher = getSearcher(indexArea);
            if (searcher==null) continue;
            try {
                // n is the reader's maxDoc, the largest possible hit count, so no match is cut
                // off; every matching document is loaded.
                TopDocs hits = searcher.search(searchQuery.getLuceneQuery(), searcher.getIndexReader().maxDoc());
                for(ScoreDoc scoreDoc: hits.scoreDocs){
                    results.add(searcher.getIndexReader().document(scoreDoc.doc));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return results;
    }



    /**
     * Address search without a time limit. In each street area the lucene query is ANDed with the
     * optional geohash query. With both a door query and a door index there are three stages: up
     * to maxStreetDoc street ids matching the main query, then the door index restricted to those
     * streets and filtered by the door query, then the street documents of the door hits. Without
     * a door index the door query joins the street query directly. Results from all areas go into
     * one list in area order.
     */
    @Override
    public List<Document> search(AddressSearchQuery searchQuery) {
        // Hit count for the final stage and for the door stage, taken from getQueryNumber.
        final int queryNumber = this.getQueryNumber(searchQuery);

        final List<Document> results = new ArrayList<Document>();
        for (IndexArea indexArea : searchQuery.getStreetAreass()) {
            IndexSearcher searcher = getSearcher(indexArea);
            if (searcher == null) continue;
            try {

                // Rebuilt for each area because the no-door-index branch below adds the door query
                // to it.
                BooleanQuery mainQuery = new BooleanQuery();
                Query subDoorQueries = searchQuery.getDoorQuery();
                Query geoHashQuery = searchQuery.getGeoHashQuery();
                mainQuery.add(searchQuery.getLuceneQuery(), BooleanClause.Occur.MUST);
                if (geoHashQuery!=null){
                    mainQuery.add(searchQuery.getGeoHashQuery(), BooleanClause.Occur.MUST);
                }
                // Door index of the same area; null when the area has none, which picks the branch
                // used below.
                final IndexSearcher doorSearcher = SearcherFactory.getAreaDoorSeacher().getSearcher(indexArea);
                BooleanQuery finalQuery = mainQuery;
                // Passed through to appendDoorAndLatLon on both result paths as its needDoor
                // argument.
                boolean hasDoorQuery = searchQuery.isRequestDoor();
                if (subDoorQueries != null && doorSearcher != null) {
                    // Integer.MAX_VALUE as the timeout keeps the time-limiting collector from
                    // ending this stage in practice; the fresh TimeCounter reads wall-clock
                    // milliseconds.
                    Set<String> streetIdsSetSubDoor = this.getStreetIds(Integer.MAX_VALUE, maxStreetDoc, searcher, new TimeCounter(), mainQuery);
                    // getStreetIds returns null when nothing matched, and isEmpty treats that like
                    // an empty set: no candidate streets, so the area is skipped.
                    if (CollectionUtils.isEmpty(streetIdsSetSubDoor)){
                        continue;
                    }
                    String[] streetIdsSubDoor = this.getDoorIds(queryNumber, subDoorQueries, doorSearcher, streetIdsSetSubDoor);
                    // No door of the candidate streets matches the door query, so this area
                    // contributes nothing.
                    if (streetIdsSubDoor == null || streetIdsSubDoor.length <= 0) {
                        continue;
                    }
                    BooleanQuery secondStageQuery = new BooleanQuery();
                    // Street documents whose doc numbers are already cached are loaded and added
                    // to results here; only ids without a cache entry become SHOULD clauses of
                    // secondStageQuery.
                    addDoorStreetDocuments(results, indexArea, searcher, streetIdsSubDoor, secondStageQuery,hasDoorQuery);

                    // When every id was served from the cache the query has no clauses and the
                    // final search is skipped; running the main query instead would add streets
                    // that lack the requested door.
                    if (secondStageQuery.clauses().size() > 0) {
                        finalQuery = secondStageQuery;
                    } else {
                        finalQuery = null;
                    }
                } else if (null == doorSearcher && null != subDoorQueries) {
                    mainQuery.add(subDoorQueries, BooleanClause.Occur.MUST);
                    finalQuery = mainQuery;
                }
                // With no door query finalQuery is still the plain main query.
                if (finalQuery != null) {
                    executeFinalQuery(queryNumber, results, indexArea, searcher, doorSearcher, finalQuery,hasDoorQuery);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return results;
    }


    /**
     * Runs the final query for up to queryNumber hits and adds the street documents to results in
     * score order. When the area has a door index, the door documents of all hit ids are cached in
     * one call, then each street document gets its door data and position.
     */
    private void executeFinalQuery(int queryNumber, List<Document> results, IndexArea indexArea, IndexSearcher searcher,
                                   IndexSearcher doorsearcher, Query finalQuery, boolean hasDoorQuery) throws IOException {

        //for the door doc's loading
        Set<String> hitIds = new HashSet<String>();

        // Plain top-N search with no time limit.
        TopDocs hits = searcher.search(finalQuery, queryNumber);

        List<Document> streetDocs = new ArrayList<Document>();
        for (ScoreDoc scoreDoc : hits.scoreDocs) {
            Document doc = searcher.getIndexReader().document(scoreDoc.doc);
            streetDocs.add(doc);
            hitIds.add(doc.get(AddressSchema.STR_INDEXED_ID.getField()));
        }


        // results holds the same Document objects that appendDoorAndLatLon extends below, so its
        // entries gain the door fields too.
        results.addAll(streetDocs);

        if (hitIds.size() > 0) {
            // Without a door index the street documents stay as stored, without door fields or
            // position.
            if (doorsearcher != null) {
                //load the corresponding door docs to the indexed street document
                SearcherFactory.getAreaDoorSeacher().cacheDoorDocs(hitIds.toArray(new String[0]),indexArea);
                for (Document streetDoc : streetDocs) {
                    appendDoorAndLatLon(streetDoc, indexArea, hasDoorQuery);
                }
            }
        }
    }

    /**
     * Looks up the door documents for the street's indexed id in the door searcher and merges them
     * into the street document; needDoor goes to getDoorDoc unchanged.
     */
    private static void appendDoorAndLatLon(Document streetDoc, IndexArea indexArea,boolean needDoor) {
        List<Document> doorDocs = SearcherFactory.getAreaDoorSeacher().getDoorDoc(streetDoc.get(AddressSchema.STR_INDEXED_ID.getField()),indexArea,needDoor);
        mergeDoorDocs2StreetDoc(streetDoc, doorDocs);
    }


    /**
     * Adds door data to a street document. The door documents are sorted in place by their version
     * field, highest first; the position field of the highest version is copied to the street, and
     * each door document with binary data adds a stored field named after the door-number field,
     * an underscore and its version. For versions 3, 1 and 2 the order becomes 3, 2, 1, the
     * position comes from version 3 and fields ending in _3, _2 and _1 are added. A null or empty
     * list leaves the street unchanged.
     */
    public static void mergeDoorDocs2StreetDoc(Document streetDoc, List<Document> doorDocs) {
        if (CollectionUtils.isNotEmpty(doorDocs)){
            // reverseOrder over an ascending version comparison puts the highest version first.
            Collections.sort(doorDocs, Collections.reverseOrder(new Comparator<Document>() {
                @Override
                public int compare(Document d1, Document d2) {
                    // Every door document needs a numeric version: a missing or non-numeric one
                    // makes parseInt throw NumberFormatException out of the sort.
                    return Integer.parseInt(d1.get("version")) - Integer.parseInt(d2.get("version"));
                }
            }));

            // Read after sorting so the position belongs to the newest door version.
            streetDoc.add(doorDocs.get(0).getField(AddressSchema.STR_STORED_LATLON.getField()));
            for(Document doorDoc: doorDocs){
                String version = doorDoc.get("version");
                // Door documents without a data value add no field, but their version still counts
                // in the sort.
                if (doorDoc.getBinaryValue("data") != null) {
                    streetDoc.add(new StoredField(AddressSchema.STR_STORED_DOORNUM.getField() + "_" + version, doorDoc.getBinaryValue("data")));
                }
            }
        }
    }


    /**
     * Time-limited form of search(AddressSearchQuery) with the same stages. timeout, in
     * milliseconds, bounds the street-id stage and the final stage, each measured from the start
     * of its own collection; the door stage has no limit. Any exception in an area, including the
     * collector's time-limit exception, is printed and ends that area, but documents already added
     * for it by addDoorStreetDocuments stay in results.
     */
    @Override
    public List<Document> search(AddressSearchQuery searchQuery, final long timeout) {
        final int queryNumber = this.getQueryNumber(searchQuery);

        final List<Document> results = new ArrayList<Document>();
        for (IndexArea indexArea : searchQuery.getStreetAreass()) {
            IndexSearcher searcher = getSearcher(indexArea);
            if (searcher == null) continue;

            try {

                BooleanQuery mainQuery = new BooleanQuery();
                Query subDoorQueries = searchQuery.getDoorQuery();
                Query geoHashQuery = searchQuery.getGeoHashQuery();
                mainQuery.add(searchQuery.getLuceneQuery(), BooleanClause.Occur.MUST);
                if (geoHashQuery!=null){
                    mainQuery.add(searchQuery.getGeoHashQuery(), BooleanClause.Occur.MUST);
                }
                final IndexSearcher doorSearcher = SearcherFactory.getAreaDoorSeacher().getSearcher(indexArea);
                BooleanQuery finalQuery = mainQuery;
                boolean hasDoorQuery = searchQuery.isRequestDoor();

                if (subDoorQueries != null && doorSearcher != null) {
                    // Street-id stage under the request's timeout; if it runs out the collector
                    // throws and the catch below abandons the area.
                    Set<String> streetIdsSetSubDoor = this.getStreetIds(timeout, maxStreetDoc, searcher, new TimeCounter(), mainQuery);
                    if (CollectionUtils.isEmpty(streetIdsSetSubDoor)){
                        continue;
                    }
                    String[] streetIdsSubDoor = this.getDoorIds(queryNumber, subDoorQueries, doorSearcher, streetIdsSetSubDoor);
                    if (streetIdsSubDoor == null || streetIdsSubDoor.length <= 0) {
                        continue;
                    }
                    BooleanQuery secondStageQuery = new BooleanQuery();
                    addDoorStreetDocuments(results, indexArea, searcher, streetIdsSubDoor, secondStageQuery,hasDoorQuery);

                    if (secondStageQuery.clauses().size() > 0) {
                        finalQuery = secondStageQuery;
                    } else {
                        finalQuery = null;
                    }
                } else if (doorSearcher == null && subDoorQueries != null) {
                    mainQuery.add(subDoorQueries, BooleanClause.Occur.MUST);
                    finalQuery = mainQuery;
                }
                if (finalQuery != null) {
                    // Passes timeout on to the time-limited overload of executeFinalQuery.
                    executeFinalQuery(timeout, queryNumber, results, indexArea, searcher, doorSearcher, finalQuery, hasDoorQuery);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return results;
    }


    /**
     * Execute final query
     *
     * @param timeout        timeout
     * @param queryNumber    queryNumber
     * @param results        results
     * @param indexArea      indexArea
     * @param searcher       searcher
     * @param doorsearcher   doorsearcher
     * @param finalQuery     finalQuery
     * @param hasDoorQuery   whether door docs are requested
     * @throws IOException
     */
    private void executeFinalQuery(final long timeout, int queryNumber, List<Document> results, IndexArea indexArea,
                                   IndexSearcher searcher, IndexSearcher doorsearcher, Query finalQuery, boolean hasDoorQuery)
            throws IOException {
        // Set up results set to be collected
        TopScoreDocCollector topDocsCollector = TopScoreDocCollector.create(queryNumber, true);
        // Wall-clock clock for the limit: the collector throws
        // TimeLimitingCollector.TimeExceededException once more than timeout milliseconds pass
        // after collection starts, and that exception leaves this method before any document is
        // added.
        Counter s = new TimeCounter();
        TimeLimitingCollector collectToTimeout = new TimeLimitingCollector(topDocsCollector, s, timeout);
        //for the door doc's loading
        Set<String> hitIds = new HashSet<String>();

        TopDocs topDocs;
        // topDocsCollector is only read after search returns, so only a run that finished in time
        // reaches the loading below.
        searcher.search(finalQuery, collectToTimeout);
        List<Document> streetDocs = new ArrayList<Document>();
        topDocs = topDocsCollector.topDocs();
        // With zero hits results is untouched and no door caching is done.
        if (topDocs.totalHits > 0) {
            for (ScoreDoc scoreDoc : topDocs.scoreDocs) {
                Document doc = searcher.getIndexReader().document(scoreDoc.doc);
                streetDocs.add(doc);
                hitIds.add(doc.get(AddressSchema.STR_INDEXED_ID.getField()));
            }

            results.addAll(streetDocs);
        }
        if (hitIds.size() > 0) {
            if (doorsearcher != null) {
                // One caching call for all hit ids, made before the per-document
                // appendDoorAndLatLon calls.
                SearcherFactory.getAreaDoorSeacher().cacheDoorDocs(hitIds.toArray(new String[0]), indexArea);
                for (Document streetDoc : streetDocs) {
                    appendDoorAndLatLon(streetDoc, indexArea, hasDoorQuery);
                }
            }
        }
    }

    /**
     * Add door street documents
     *
     * @param results                results
     * @param subIdaWk               subIdaWk
     * @param street_searcher        street_searcher
     * @param streetIdsDoor          streetIdsDoor
     * @param secondStageQuery       secondStageQuery
     * @param hasDoorQuery           whether door docs are requested
     */
    private void addDoorStreetDocuments(List<Document> results, IndexArea subIdaWk, IndexSearcher street_searcher,
                                        String[] streetIdsDoor, BooleanQuery secondStageQuery, boolean hasDoorQuery) throws IOException {
        // Caches door documents for all ids in one call before the per-street merges below.
        SearcherFactory.getAreaDoorSeacher().cacheDoorDocs(streetIdsDoor, subIdaWk);

        for (String streetIdDoor : streetIdsDoor) {
            //find the corresponding doc, from the cached ones
            List<Integer> streetDocsDoor = DocCache.tngeoid2streetdoc.get(streetIdDoor);//first check the cache
            // Cached doc numbers are read from this area's reader, so they must have been recorded
            // for the same index; an id with several doc numbers yields several result documents,
            // and an id listed twice in streetIdsDoor is added twice.
            if (streetDocsDoor != null) {
                for (Integer docKey: streetDocsDoor) {
                    Document idMatchedDocument = street_searcher.getIndexReader().document(docKey);
                    appendDoorAndLatLon(idMatchedDocument, subIdaWk, hasDoorQuery);
                    results.add(idMatchedDocument);
                }
            } else {
                // Ids without cached doc numbers are matched by term on the id field in the final
                // query instead.
                secondStageQuery.add(new TermQuery(new Term("id", streetIdDoor)), BooleanClause.Occur.SHOULD);
            }
        }
    }

    /**
     * Get streetIdsSubDoor
     *
     * @param queryNumber            queryNumber
     * @param subDoorQueries         subDoorQueries
     * @param doorsearcher           doorsearcher
     * @param streetIdsSetSubDoor    streetIdsSetSubDoor
     * @return get streetIdsSubDoor
     * @throws IOException
     */
    private String[] getDoorIds(int queryNumber, Query subDoorQueries, IndexSearcher doorsearcher, Set<String> streetIdsSetSubDoor)
            throws IOException {
        // An OR of the candidate street ids on the door index's id field; the door query is
        // applied as a QueryWrapperFilter, so it restricts the hits without adding to their
        // scores. The top queryNumber door hits are mapped to the value of their indexed id field,
        // one entry per door hit, so an id repeats when several doors of the same street match.
        BooleanQuery bqSubDoor = new BooleanQuery();
        for (String streetId : streetIdsSetSubDoor) {
            TermQuery tqStreetDoor = new TermQuery(new Term("id", streetId));
            bqSubDoor.add(tqStreetDoor, BooleanClause.Occur.SHOULD);
        }
        QueryWrapperFilter qwf = new QueryWrapperFilter(subDoorQueries);
        TopScoreDocCollector topDocs = TopScoreDocCollector.create(queryNumber, true);
        doorsearcher.search(bqSubDoor, qwf, topDocs);
        TopDocs doorDocs = topDocs.topDocs();

        String[] streetIdsSubDoor = new String[doorDocs.scoreDocs.length];
        int i = 0;
        for (ScoreDoc sd : doorDocs.scoreDocs) {
            // Loads only the id field, through fieldSet.
            streetIdsSubDoor[i] = doorsearcher.getIndexReader().document(sd.doc, fieldSet).get(AddressSchema.STR_INDEXED_ID.getField());
            i++;
        }
        return streetIdsSubDoor;
    }


    /**
     * Get street ids
     *
     * @param timeout        timeout
     * @param subDoorMax     subDoorMax
     * @param mainSearcher   mainSearcher
     * @param tc             tc
     * @param pmq            pmq
     * @return street ids set
     * @throws IOException
     */
    private Set<String> getStreetIds(final long timeout, int subDoorMax, IndexSearcher mainSearcher, Counter tc, BooleanQuery pmq) throws IOException {
        // Collects up to subDoorMax street hits under the time limit and, along the way, records
        // each hit's doc number in DocCache.tngeoid2streetdoc under its indexed id, which
        // addDoorStreetDocuments reads later to skip another search. Returns the distinct ids, or
        // null when nothing matched.
        TopScoreDocCollector topDocsCollector = TopScoreDocCollector.create(subDoorMax, true);
        TimeLimitingCollector collectToTimeout = new TimeLimitingCollector(topDocsCollector, tc, timeout);
        mainSearcher.search(pmq, collectToTimeout);
        TopDocs docs = topDocsCollector.topDocs();

        Set<String> streetIdsSetSubDoor = new HashSet<String>();

        for (ScoreDoc scoreDoc : docs.scoreDocs) {
            // Only the id field is read, through fieldSet.
            Document document = mainSearcher.getIndexReader().document(scoreDoc.doc, fieldSet);
            String id = document.get(AddressSchema.STR_INDEXED_ID.getField());
            List<Integer> documents = DocCache.tngeoid2streetdoc.get(id);
            // New id: start a list with this doc number; putIfAbsent leaves any entry already
            // present in place.
            if (CollectionUtils.isEmpty(documents)){
                documents = new ArrayList<Integer>();
                documents.add(scoreDoc.doc);
                DocCache.tngeoid2streetdoc.putIfAbsent(id,documents);
            }else if(!documents.contains(scoreDoc.doc)){          //if not contained id,add it to list
                documents.add(scoreDoc.doc);
            }
            streetIdsSetSubDoor.add(id);
        }

        // Null rather than an empty set; callers test with CollectionUtils.isEmpty, which accepts
        // both.
        if (streetIdsSetSubDoor.size() < 1) {
            return null;
        }
        return streetIdsSetSubDoor;
    }


    /**
     * Reverse-geocoding search with the default recall of maxDoc.
     */
    public Map<IndexArea, List<Integer>> search(RGCSearchQuery RGCSearchQuery) {
        return search(RGCSearchQuery, maxDoc);
    }

    /**
     * Returns area-local doc numbers of the top hits per area, at most min(recallSize, maxDoc):
     * recallSize 300 gives 150, recallSize 20 gives 20. Nothing is searched when the query has no
     * street regions; the areas searched are getAreas(), and areas with no hit are left out of the
     * map rather than mapped to an empty list.
     */
    public Map<IndexArea, List<Integer>> search(RGCSearchQuery RGCSearchQuery, int recallSize) {
        final Map<IndexArea, List<Integer>> results = new HashMap<IndexArea, List<Integer>>();
        if (RGCSearchQuery.getStreetRegions() != null) {

            for (IndexArea indexArea : RGCSearchQuery.getAreas()) {
                IndexSearcher searcher = getSearcher(indexArea);
                if (searcher == null) continue;
                try {
                TopDocs hits = searcher.search(RGCSearchQuery.getLuceneQuery(), Math.min(recallSize, maxDoc));

                    if (hits.totalHits > 0) {
                        List<Integer> streetDocs = new ArrayList<Integer>();
                        for (ScoreDoc sd : hits.scoreDocs) {
                            streetDocs.add(sd.doc);
                        }
                        results.put(indexArea, streetDocs);
                    }
                }catch(IOException e){
                    e.printStackTrace();
                }
            }
        }
        return results;
    }

    /**
     * Loads a document by its area-local doc number and appends door data and position with door
     * documents requested; returns null when the area has no searcher or the load fails. The
     * number must come from a search of this same area's index.
     */
    public static Document getDocument(IndexArea indexArea, int docInd) {
        IndexSearcher indexSearcher = getSearcher(indexArea);
        if (indexSearcher != null) {
            try {
                Document document = indexSearcher.doc(docInd);
                appendDoorAndLatLon(document, indexArea,true);
                return document;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }


    /**
     * Finds a street by its indexed id, takes the first hit, and appends position and door data
     * with needDoor false; returns null when the area has no searcher, nothing matches or the
     * search fails.
     */
    public Document getDocumentByStreetID(IndexArea indexArea, long streetID){
        IndexSearcher indexSearcher = getSearcher(indexArea);

        if (indexSearcher != null) {
            Query idQuery = new TermQuery(new Term(AddressSchema.STR_INDEXED_ID.getField(),String.valueOf(streetID)));
            try {
                TopDocs hits = indexSearcher.search(idQuery, 1);
                if (hits.totalHits<=0){
                    return null;
                }
                Document document = indexSearcher.getIndexReader().document(hits.scoreDocs[0].doc);
                appendDoorAndLatLon(document, indexArea,false);
                return document;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Same id lookup as getDocumentByStreetID, but returns only the street name for tgtLang as
     * Doc2GeocodedAddressHelper picks it, without door data.
     */
    public String getStreetName(IndexArea indexArea, int streetID, String tgtLang){
        IndexSearcher indexSearcher = getSearcher(indexArea);

        if (indexSearcher != null) {
            Query idQuery = new TermQuery(new Term(AddressSchema.STR_INDEXED_ID.getField(),String.valueOf(streetID)));
            try {
                TopDocs hits = indexSearcher.search(idQuery, 1);
                if (hits.totalHits<=0){
                    return null;
                }
                return Doc2GeocodedAddressHelper.getStreetName(indexSearcher.getIndexReader().document(hits.scoreDocs[0].doc),tgtLang);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }


    /**
     * search doorstreet given prefix
     *
     * @param subDoor
     * @param prefix
     * @param areaList
     * @param doorStreetTokens
     * @param locality
     * @param limit
     * @return
     * @throws IOException
     * @throws ParseException
     */
    public Map<IndexArea, List<Integer>> getDoorStreetsByPrefix(String subDoor, String prefix, List<IndexArea> areaList, String doorStreetTokens, String locality, int limit) throws IOException, ParseException {
        // Wraps the single locality geohash in a list and delegates to the six-argument
        // getDoorStreetsByPrefix.
        List<String> localityList = new ArrayList<String>();
        localityList.add(locality);
        return getDoorStreetsByPrefix( subDoor,  prefix,  areaList,  doorStreetTokens,  localityList, limit);

    }

    /**
     *
     * @param subDoor
     * @param localityList
     * @param region
     * @param langCodes
     * @param limit
     * @param exactMatch
     * @return
     * @throws ParseException
     * @throws IOException
     */
    public Query getSpecialStreetTypeQuery(String subDoor, List<String> localityList,
                                          GeoAdminArea region, Collection<String> langCodes, int limit, boolean exactMatch) throws ParseException, IOException {
        // Builds a query for streets whose type field exactly equals INTERCHANGE, restricted by
        // the admin query when region is given, otherwise by the geohash filter when localities
        // are given; with neither, the type clause alone decides.
        BooleanQuery queryBody = new BooleanQuery();

        String schemaNameStrs = AddressSchema.getStreetSchemaName();

        //append the street type query
        Query streetTypeQuery = LuceneQueryBuilder.exactBuilder.build(AddressSchema.STR_INDEX_STREET_TYPE.getField(), "INTERCHANGE", schemaNameStrs);
        queryBody.add(streetTypeQuery, BooleanClause.Occur.MUST);

        if (region != null) {
            // An empty field array makes getAdminAllFieldsSuggestionQuery use its default admin
            // fields.
            queryBody.add(getAdminAllFieldsSuggestionQuery(region, new String[]{}, true), BooleanClause.Occur.MUST);
        } else {
            if (localityList != null && !localityList.isEmpty())
                queryBody.add(generateGeohashQuery(localityList), BooleanClause.Occur.MUST);
        }

        return queryBody;
    }

    /**
     *
     * @param prefix
     * @param localityList
     * @param region
     * @param langCodes
     * @return
     * @throws ParseException
     * @throws IOException
     */
    public Query getStreetsByPrefixQuery(String prefix, List<String> localityList,
                                       GeoAdminArea region, Collection<String> langCodes, int limit, boolean exactMatch) throws ParseException, IOException {

        // Builds a street-name query. The field is the exact street field, its ENG twin in
        // Chinese-habit regions when ENG is requested, and in TW the ENG street field or the exact
        // field. Outside CN, TW and TR exactMatch picks exact over prefix. In those three regions
        // exactMatch is not read: a short SZM prefix is matched exactly, anything else by prefix
        // OR exact with exact boosted. Location comes from region when given, otherwise from the
        // locality geohashes.
        BooleanQuery queryBody = new BooleanQuery();
        // Trimmed so leading or trailing spaces do not become part of the prefix or exact term.
        prefix = StringUtils.trim(prefix);

        String schemaNameStrs = AddressSchema.getStreetSchemaName();

        //append the street prefix query
        String field = AddressSchema.STR_INDEXED_STREET_EXACT.getField();
      Query streetPrefixQuery, streetPrefixQueryIE = null;

        if(KnowledgeHelper.isChineseHabitRegion() && langCodes != null && langCodes.contains("ENG")){
            field = AddressSchema.STR_INDEXED_STREET_EXACT_ENG.getField();
        }

        // The TW choice is made after the one above, so in TW it replaces whatever field was
        // picked there.
        if(Region.is(Region.TW)){
            if(langCodes != null && langCodes.contains("ENG")){
                field = AddressSchema.getFieldName(AddressSchema.STR_INDEX_STREET,"ENG");
            }else{
                field = AddressSchema.STR_INDEXED_STREET_EXACT.getField();
            }
        }

        streetPrefixQuery = LuceneQueryBuilder.prefixBuilder.build(field, prefix, schemaNameStrs);
        // Both forms are built up front; the region and language rules below decide which one
        // stays.
        streetPrefixQueryIE = LuceneQueryBuilder.exactBuilder.build(field, prefix, schemaNameStrs);

        // Outside CN, TW and TR: the prefix query, unless exactMatch asks for the exact one.
        if(!Region.is(Region.CN) && !Region.is(Region.TW) && !Region.is(Region.TR)){
            if(exactMatch) {
                streetPrefixQuery = streetPrefixQueryIE;
            }
        }else if(langCodes != null && langCodes.contains("SZM") && prefix.length() <= 3 && !StringFuncs.hasQueryTermNumeric(prefix)){
            streetPrefixQuery = streetPrefixQueryIE;
        }else{
            BooleanQuery bqTemp = new BooleanQuery();

            // Boost 2 on the exact clause, so a document matching both clauses scores above one
            // that matches only the prefix.
            streetPrefixQueryIE.setBoost(2);
            bqTemp.add(streetPrefixQuery,BooleanClause.Occur.SHOULD);

            bqTemp.add(streetPrefixQueryIE,BooleanClause.Occur.SHOULD);

            streetPrefixQuery = bqTemp;
        }

        queryBody.add(streetPrefixQuery, BooleanClause.Occur.MUST);

        if (region != null) {
            queryBody.add(getAdminAllFieldsSuggestionQuery(region, new String[]{}, true), BooleanClause.Occur.MUST);
        } else {
            if (localityList != null && !localityList.isEmpty())
                queryBody.add(generateGeohashQuery(localityList), BooleanClause.Occur.MUST);
        }

        return queryBody;
    }


    public Query getXStreetsByPrefixQuery(String prefix,String xstreet, List<String> localityList,
                                         GeoAdminArea region, Collection<String> langCodes, int limit, boolean exactMatch) throws ParseException, IOException {

        // Builds a street plus cross-street query on English fields: either both names match by
        // prefix or both match exactly, with the exact pair boosted 2 so it ranks above
        // prefix-only pairs. With a region, five ENG admin fields are passed to
        // getAdminAllFieldsSuggestionQuery; otherwise localities add the geohash filter.
        BooleanQuery queryBody = new BooleanQuery();
        prefix = StringUtils.trim(prefix);
        xstreet = StringUtils.trim(xstreet);

        String schemaNameStrs = AddressSchema.getStreetSchemaName();

        //append the street prefix query
        String field = AddressSchema.getFieldName(AddressSchema.STR_INDEX_STREET, "ENG");
        String xstreetField = AddressSchema.getFieldName(AddressSchema.STR_INDEXED_XSTREET, "ENG");
        Query streetPrefixQuery = LuceneQueryBuilder.prefixBuilder.build(field, prefix, schemaNameStrs);
        Query xStreetPrefixQuery = LuceneQueryBuilder.prefixBuilder.build(xstreetField, xstreet, schemaNameStrs);
        Query streetExactQuery = LuceneQueryBuilder.exactBuilder.build(field, prefix, schemaNameStrs);
        Query xStreetExactQuery = LuceneQueryBuilder.exactBuilder.build(xstreetField, xstreet, schemaNameStrs);

        BooleanQuery bqAll = new BooleanQuery();
        BooleanQuery bqPrefix = new BooleanQuery();
        BooleanQuery bqExact = new BooleanQuery();

        bqPrefix.add(streetPrefixQuery,BooleanClause.Occur.MUST);
        bqPrefix.add(xStreetPrefixQuery,BooleanClause.Occur.MUST);

        bqExact.add(streetExactQuery,BooleanClause.Occur.MUST);
        bqExact.add(xStreetExactQuery,BooleanClause.Occur.MUST);
        bqExact.setBoost(2f);

        bqAll.add(bqPrefix,BooleanClause.Occur.SHOULD);
        bqAll.add(bqExact,BooleanClause.Occur.SHOULD);

        queryBody.add(bqAll, BooleanClause.Occur.MUST);

        if (region != null) {
            queryBody.add(getAdminAllFieldsSuggestionQuery(region, new String[]{AddressSchema.getFieldName(AddressSchema.STR_INDEXED_COUNTRY, "ENG"),AddressSchema.getFieldName(AddressSchema.STR_INDEXED_STATE, "ENG"),AddressSchema.getFieldName(AddressSchema.STR_INDEXED_COUNTY, "ENG"),AddressSchema.getFieldName(AddressSchema.STR_INDEXED_CITY, "ENG"),AddressSchema.getFieldName(AddressSchema.STR_INDEXED_LOCALITY, "ENG")}, true), BooleanClause.Occur.MUST);
        } else {
            if (localityList != null && !localityList.isEmpty())
                queryBody.add(generateGeohashQuery(localityList), BooleanClause.Occur.MUST);
        }

        return queryBody;
    }


    /**
     *
     * @param areaList
     * @param subDoor
     * @param localityList
     * @param region
     * @param langCodes
     * @param limit
     * @param exactMatch
     * @return
     * @throws IOException
     * @throws ParseException
     */
    public Map<IndexArea, List<Integer>> getSpecialStreets(List<IndexArea> areaList, String subDoor, List<String> localityList,
                                                              GeoAdminArea region, Collection<String> langCodes, int limit, boolean exactMatch) throws IOException, ParseException {
        // Builds the INTERCHANGE query once and runs it in every listed area, returning up to
        // limit area-local doc numbers per area; an area without a searcher maps to an empty list,
        // and a null or empty area list gives an empty map.
        Query queryBody = this.getSpecialStreetTypeQuery(subDoor, localityList, region, langCodes,  limit,  exactMatch);
        Map<IndexArea, List<Integer>> results = new HashMap<IndexArea, List<Integer>>();
        if (areaList == null || areaList.isEmpty()) return results;
        for (IndexArea ida : areaList) {
            List<Integer> streetDocs = new ArrayList<Integer>();
            // Each STimer push is matched by the pop after the timed step.
            STimer.push("Get the searcher");

            IndexSearcher indexSearcher = getSearcher(ida);
            STimer.pop();
            if(indexSearcher != null) {
                // Set up results set to be collected
                STimer.push("Actual Search ");
                // limit applies per area, so several areas together can return more documents.
                TopDocs topDocs = indexSearcher.search(queryBody, limit);
                STimer.pop();
                streetDocs.addAll(LuceneDocHelper.getDocIds(topDocs));
            }
            results.put(ida, streetDocs);
        }

        return results;
    }


    /**
     * search street given street name prefix in given areas
     *
     * @param areaList        The IndexAreas that to be searched
     * @param prefix         The street name prefix that to be searched
     * @param localityList   The main city geohash
     * @param region         The high level region query
     * @param langCodes      languages that will be in Index
     * @param limit          The number returned per segment
     * @param exactMatch     Whether will exact match the query request.
     * @return
     * @throws IOException
     * @throws ParseException
     */
    public Map<IndexArea, List<Integer>> getStreetsByPrefix(List<IndexArea> areaList, String prefix, List<String> localityList,
                                                                 GeoAdminArea region, Collection<String> langCodes, int limit, boolean exactMatch) throws IOException, ParseException {
        // Same per-area loop as getSpecialStreets, with the street prefix query from
        // getStreetsByPrefixQuery.
        Query queryBody = this.getStreetsByPrefixQuery(prefix, localityList, region, langCodes, limit, exactMatch);
        Map<IndexArea, List<Integer>> results = new HashMap<IndexArea, List<Integer>>();
        if (areaList == null || areaList.isEmpty()) return results;
        for (IndexArea ida : areaList) {
            List<Integer> streetDocs = new ArrayList<Integer>();
            STimer.push("Get the searcher");

            IndexSearcher indexSearcher = getSearcher(ida);
            STimer.pop();
            if(indexSearcher != null) {
                // Set up results set to be collected
                STimer.push("Actual Search ");
                TopDocs topDocs =   indexSearcher.search(queryBody, limit);
                STimer.pop();
                streetDocs.addAll(LuceneDocHelper.getDocIds(topDocs));
            }
            results.put(ida, streetDocs);
        }

        return results;
    }

    /**
     *
     * @param areaList
     * @param prefix
     * @param xprefix
     * @param localityList
     * @param region
     * @param langCodes
     * @param limit
     * @param exactMatch
     * @return
     * @throws IOException
     * @throws ParseException
     */

    public Map<IndexArea, List<Integer>> getXStreetsByPrefix(List<IndexArea> areaList, String prefix, String xprefix, List<String> localityList,
                                                            GeoAdminArea region, Collection<String> langCodes, int limit, boolean exactMatch) throws IOException, ParseException {
        // Same per-area loop, with the street plus cross-street query from
        // getXStreetsByPrefixQuery.
        Query queryBody = this.getXStreetsByPrefixQuery(prefix, xprefix, localityList, region, langCodes, limit, exactMatch);

        Map<IndexArea, List<Integer>> results = new HashMap<IndexArea, List<Integer>>();
        if (areaList == null || areaList.isEmpty()) return results;
        for (IndexArea ida : areaList) {
            List<Integer> streetDocs = new ArrayList<Integer>();
            STimer.push("Get the searcher");

            IndexSearcher indexSearcher = getSearcher(ida);
            STimer.pop();
            if(indexSearcher != null) {
                // Set up results set to be collected
                STimer.push("Actual Search ");
                TopDocs topDocs =   indexSearcher.search(queryBody, limit);
                STimer.pop();
                streetDocs.addAll(LuceneDocHelper.getDocIds(topDocs));
            }
            results.put(ida, streetDocs);
        }

        return results;
    }

    /**
     * search street given street name prefix in given areas
     *
     * @param areaList        The IndexAreas that to be searched
     * @param prefix         The street name prefix that to be searched
     * @param localityList   The main city geohash
     * @param limit          The number returned per segment
     * @param exactMatch     Whether will exact match the query request.
     * @return
     * @throws IOException
     * @throws ParseException
     */
    public Map<IndexArea, List<Integer>> getStreetsByPrefix(List<IndexArea> areaList, String prefix,
                                                            List<String> localityList, int limit, boolean exactMatch)
            throws IOException, ParseException {
        // Delegates with no region and no languages, so location comes only from the locality
        // geohashes and the default field choice applies.
        return getStreetsByPrefix(areaList, prefix, localityList, null, null, limit, exactMatch);
    }

    /**
     *  fetch doorstreet given door and dong
     *
     * @param door
     * @param areaList
     * @param dong
     * @param localityList
     * @param region
     * @param langCodes
     * @param limit
     * @param exactMatch
     * @return
     * @throws IOException
     * @throws ParseException
     */
    public Map<IndexArea, List<Integer>> getDongDoorByPrefix(String door, List<IndexArea> areaList, String dong,
                                                             List<String> localityList, GeoAdminArea region, Collection<String> langCodes, int limit, boolean exactMatch) throws IOException, ParseException {

        // Builds a door and dong query. A door containing the marker character is stripped of it
        // and expanded with getSanDoorRange, any other door with getDoorRange; a door that does
        // not parse makes the method return null. The door forms are ORed into one required clause
        // on the door-number field, a non-blank dong is a required prefix on the exact street
        // field, and region or locality filtering follows. Returns up to limit area-local doc
        // numbers per area.
        String[] subDoorIds = null;
        BooleanQuery queryBody = new BooleanQuery();

        if(StringUtils.isNotBlank(door)){
            if(door.contains("산"))
                subDoorIds =  getSanDoorRange(door.replace("산", ""));
            else
                subDoorIds = getDoorRange(door);
            // Example: door 123 yields the terms 123, 121-129 and 101-199, and a street indexed
            // with any of them matches.
            if (subDoorIds == null) return null;

            BooleanQuery subDoorQueries = new BooleanQuery();
            for (String subDoorId : subDoorIds) {
                TermQuery tq = new TermQuery(new Term(AddressSchema.STR_INDEXED_DOORNUM.getField(), subDoorId));
                subDoorQueries.add(tq,BooleanClause.Occur.SHOULD);
            }
            // The OR of door forms is required as a whole: at least one form must match.
            queryBody.add(subDoorQueries, BooleanClause.Occur.MUST);
        }

        if (StringUtils.isNotBlank(dong)){
            queryBody.add(LuceneQueryBuilder.prefixBuilder.build(AddressSchema.STR_INDEXED_STREET_EXACT.getField(),dong, schemaName), BooleanClause.Occur.MUST);
        }

        if (region != null) {
            queryBody.add(getAdminAllFieldsSuggestionQuery(region, new String[]{}, true), BooleanClause.Occur.MUST);
        } else {
            if (localityList != null && !localityList.isEmpty())
                queryBody.add(generateGeohashQuery(localityList), BooleanClause.Occur.MUST);
        }

        Map<IndexArea, List<Integer>> results = new HashMap<IndexArea, List<Integer>>();

        if (areaList == null || areaList.isEmpty()) return results;
        for (IndexArea ida : areaList) {
            List<Integer> topDocs = new ArrayList<Integer>();
            IndexSearcher indexSearcher = getSearcher(ida);
            if(indexSearcher != null) {
                TopDocs topDocs_ida = indexSearcher.search(queryBody, limit);
                topDocs.addAll(LuceneDocHelper.getDocIds(topDocs_ida));
            }
            results.put(ida, topDocs);
        }
        return results;
    }

    /**
     * fetch doorstreet by prefix in given indexareas
     *
     * @param street
     * @param dong
     * @param areaList
     * @param localityMain
     * @param localityList
     * @param region
     * @param langCodes
     * @param limit
     * @param exactMatch
     * @return
     * @throws IOException
     * @throws ParseException
     */
    public Map<IndexArea, List<Integer>> getDoorStreetsByPrefix(String street, String dong, List<IndexArea> areaList,
                                                                String localityMain, List<String> localityList, GeoAdminArea region, Collection<String> langCodes, int limit, boolean exactMatch)
            throws IOException, ParseException {
        // Builds a door-street query from a street value searched inside localityMain, plus an
        // optional numeric dong used as a door number. A blank street returns null, and so does a
        // dong that passes isNumeric but cannot be parsed as an int, such as a digit string beyond
        // int range; with commons-lang 2, an empty dong passes isNumeric and therefore also
        // returns null.
        if (StringUtils.isBlank(street)) return null;

        String[] subDoorIds = null;
        BooleanQuery queryBody = new BooleanQuery();
        if(StringUtils.isNumeric(dong)){
            subDoorIds = getDoorRange(dong);
            if (subDoorIds == null) return null;

            BooleanQuery subDoorQueries = new BooleanQuery();
            for (String subDoorId : subDoorIds) {
                TermQuery tq = new TermQuery(new Term(AddressSchema.STR_INDEXED_DOORNUM.getField(), subDoorId));
                subDoorQueries.add(tq,BooleanClause.Occur.SHOULD);
            }
            queryBody.add(subDoorQueries, BooleanClause.Occur.MUST);
        }

        // localityMain is split around street: when it contains street the first token is street
        // itself and the second is the rest of localityMain, otherwise the only token is
        // localityMain trimmed.
        List<String> tokenList = splitToStreetToken(localityMain, street);
        //append the street query
        if (tokenList.size() < 1 || StringUtils.isAlpha(tokenList.get(0))) {
            return null;
        } else if (tokenList.size() > 1) {
            String streetPart = tokenList.get(1);
            String streetPartTrim = StringUtils.trim(streetPart);

            Query streetNameQuery = null;
            String fieldName = AddressSchema.STR_INDEXED_STREET_EXACT.getField();
            String schemaNameStrs = AddressSchema.getStreetSchemaName();
            // Field choice mirrors getStreetsByPrefixQuery: the ENG exact field in Chinese-habit
            // regions with ENG, and in TW the ENG street field or the exact field.
            if(KnowledgeHelper.isChineseHabitRegion() &&  langCodes != null && langCodes.contains("ENG")){
                fieldName = AddressSchema.STR_INDEXED_STREET_EXACT_ENG.getField();
            }
            if(Region.is(Region.TW)){
                if(langCodes != null && langCodes.contains("ENG")){
                    fieldName = AddressSchema.getFieldName(AddressSchema.STR_INDEX_STREET,"ENG");
                }else{
                    fieldName = AddressSchema.STR_INDEXED_STREET_EXACT.getField();
                }
            }
            // CN with SZM and a street part of at most three characters: exact match only.
            if (Region.is(Region.CN) && langCodes != null && langCodes.contains("SZM") && streetPartTrim.length() <= 3) {
                streetNameQuery = LuceneQueryBuilder.exactBuilder.build(fieldName, streetPartTrim, schemaNameStrs);
            }else{
                // splitToStreetToken already trims the second token, so the lengths are equal here
                // and the choice comes down to exactMatch: prefix when false, exact when true.
                if (streetPart.length() == streetPartTrim.length() && !exactMatch) {
                    streetNameQuery = LuceneQueryBuilder.prefixBuilder.build(fieldName, streetPart, schemaNameStrs);
                } else {
                    streetNameQuery = LuceneQueryBuilder.exactBuilder.build(fieldName, streetPartTrim, schemaNameStrs);
                }
            }
            // The street clause is required.
            queryBody.add(streetNameQuery, BooleanClause.Occur.MUST);
        }
        if (region != null) {
            queryBody.add(getAdminAllFieldsSuggestionQuery(region, new String[]{}, true), BooleanClause.Occur.MUST);
        } else {
            if (localityList != null && !localityList.isEmpty())
                queryBody.add(generateGeohashQuery(localityList), BooleanClause.Occur.MUST);
        }

        Map<IndexArea, List<Integer>> results = new HashMap<IndexArea, List<Integer>>();
        if (areaList == null || areaList.isEmpty()) return results;
        for (IndexArea ida : areaList) {
            List<Integer> topDocs = new ArrayList<Integer>();

            IndexSearcher indexSearcher = getSearcher(ida);
            if(indexSearcher != null) {
                TopDocs topDocs_ida = indexSearcher.search(queryBody, limit);

                topDocs.addAll(LuceneDocHelper.getDocIds(topDocs_ida));
            }

            results.put(ida, topDocs);
        }
        return results;
    }

    /**
     * Build a cached geohash filter query; 4-char geohashes are matched by prefix, others exactly.
     *
     * @param localityList
     * @return
     */
    private Query generateGeohashQuery(List<String> localityList) {
        // Returns a constant-score query over a cached filter, so geohashes restrict results
        // without changing scores. For entries 9q8y and 9q8yy, the four-character one also matches
        // 9q8yz and any other longer hash starting with it, while the other matches only itself.
        // The filter is reused by any later call with the same set of entries.
        Set<String> localityListSet = new HashSet<String>(localityList);
        CachingWrapperFilter geohashFilter = geohashCWFMap.get(localityListSet);
        if (geohashFilter == null) {
            BooleanQuery filterQuery = new BooleanQuery();
            for (String subLoc : localityList) {
                if (subLoc.length() == 4) {
                    PrefixQuery pq = new PrefixQuery(new Term(AddressSchema.STR_INDEXED_STREET_GEOHASH.getField(), subLoc));
                    filterQuery.add(pq, BooleanClause.Occur.SHOULD);
                } else {
                    Query tq = new TermQuery(new Term(AddressSchema.STR_INDEXED_STREET_GEOHASH.getField(), subLoc));
                    filterQuery.add(tq, BooleanClause.Occur.SHOULD);
                }
            }
            QueryWrapperFilter qwf = new QueryWrapperFilter(filterQuery);
            geohashFilter = new CachingWrapperFilter(qwf);

            // Two threads that miss at the same time both build a filter; the later put replaces
            // the earlier, and both match the same documents.
            geohashCWFMap.put(localityListSet,geohashFilter);
        }
        // Constant score keeps ranking decided by the text clauses.
        return new ConstantScoreQuery(geohashFilter );
    }

    /**
     * fetch doorstreet by prefix in defined region
     *
     * @param subDoor
     * @param street
     * @param areaList
     * @param doorStreetTokens
     * @param localityList
     * @param limit
     * @return
     * @throws IOException
     * @throws ParseException
     */
    public Map<IndexArea, List<Integer>> getDoorStreetsByPrefix(String subDoor, String street, List<IndexArea> areaList,
                                                                   String doorStreetTokens, List<String> localityList,
                                                                   int limit) throws IOException, ParseException {
        // Delegates with no region, no languages and exactMatch false; subDoor fills the street
        // slot, street the dong slot, and doorStreetTokens serves as localityMain of the
        // nine-argument overload.
        return getDoorStreetsByPrefix(subDoor,street,areaList,doorStreetTokens,localityList,null,null,limit,false);
    }



    /**
     * fetch doorstreet by all field prefix query
     *
     * @param subDoor
     * @param areaList
     * @param street
     * @param preferedSearcher
     * @param doorStreetTokens
     * @param region
     * @param limit
     * @return
     * @throws IOException
     * @throws ParseException
     */
    @Deprecated
    public Map<IndexArea, List<Integer>> getDoorStreetsAllFieldByPrefix(String subDoor, List<IndexArea> areaList, String street,
                                                                              SearchMode preferedSearcher, String doorStreetTokens, GeoAdminArea region, int limit) throws IOException, ParseException {
        // Treats doorStreetTokens as the single locality geohash and passes no languages and
        // exactMatch false.
        List<String> localityList = new ArrayList<String>();
        localityList.add(doorStreetTokens);
        return getDoorStreetsAllFieldByPrefix( subDoor,  areaList,  street,
         preferedSearcher, localityList, region, null, limit, false);
    }

    /**
     * fetch doorstreet by all field prefix query
     *
     * @param subDoor
     * @param areaList
     * @param street
     * @param preferedSearcher
     * @param localityList
     * @param region
     * @param langCodes
     * @param limit
     * @param exactMatch
     * @return
     * @throws IOException
     * @throws ParseException
     */
    public Map<IndexArea, List<Integer>> getDoorStreetsAllFieldByPrefix(String subDoor, List<IndexArea> areaList, String street,
                                                                              SearchMode preferedSearcher, List<String> localityList, GeoAdminArea region, Collection<String> langCodes, int limit, boolean exactMatch) throws TimeLimitingCollector.TimeExceededException, IOException, ParseException {
        // Builds and runs a door-street autosuggest query: a numeric subDoor adds a required
        // door-range clause, the street text with subDoor taken out is matched across street, area
        // and postal fields, and each area is searched under AUTOSUGGEST_TIMEOUT. Returns null for
        // a blank subDoor, an unparseable numeric one, or a first token made only of letters.
        if(StringUtils.isBlank(subDoor)) return null;
        String[] subDoorIds = null;
        BooleanQuery queryBody = new BooleanQuery();
        // Only a numeric subDoor adds a door-number clause; a non-numeric one is used just to
        // split the street text.
        if(StringUtils.isNumeric(subDoor)){
            subDoorIds = getDoorRange(subDoor);
            if (subDoorIds == null) return null;

            BooleanQuery subDoorQueries = new BooleanQuery();
            for (String subDoorId : subDoorIds) {
                TermQuery tq = new TermQuery(new Term(AddressSchema.STR_INDEXED_DOORNUM.getField(), subDoorId));
                subDoorQueries.add(tq,BooleanClause.Occur.SHOULD);
            }
            queryBody.add(subDoorQueries, BooleanClause.Occur.MUST);
        }

        // For street 12 Main St and subDoor 12 the tokens are 12 and Main St; when subDoor does
        // not occur in street, the single token is street trimmed.
        List<String> tokenList = splitToStreetToken(street, subDoor);
        //append the street query
        if (tokenList.size() < 1 || StringUtils.isAlpha(tokenList.get(0))) {
            return null;
        } else if (tokenList.size() > 1) {
            BooleanQuery bqStreet = new BooleanQuery();
            String streetPart = tokenList.get(1);

            // A street part containing a postal code is also tried as postal code plus the
            // remaining text, ORed with the full text; when nothing but the postal code remains,
            // only the full-text form is added.
            if(AutoSuggestUtils.hasMultiTermPostalCode(streetPart)) {
                BooleanQuery bqPostal = new BooleanQuery();
                String querySansPostal = AutoSuggestUtils.getQuerySansPostalCode(streetPart);
                Query postalCodeQuery = AutoSuggestUtils.getPostalCodeQuery(streetPart,
                        AddressSchema.STR_INDEXED_POSTALCODE.getField());
                bqPostal.add(postalCodeQuery, BooleanClause.Occur.MUST);
                if(querySansPostal != null && StringUtils.isNotEmpty(querySansPostal)){
                    Query streetQuery = getStreetAllFieldByPrefixSuggestQuery(querySansPostal, preferedSearcher, region, langCodes, exactMatch);
                    bqPostal.add(streetQuery, BooleanClause.Occur.MUST);
                    bqStreet.add(bqPostal, BooleanClause.Occur.SHOULD);
                }
            }

            // The full street part is always one alternative; without the postal form it is the
            // only SHOULD clause, which makes it required inside the MUST group.
            Query streetNameQuery = getStreetAllFieldByPrefixSuggestQuery(tokenList.get(1),preferedSearcher,region, langCodes, exactMatch);
            bqStreet.add(streetNameQuery, BooleanClause.Occur.SHOULD);
            queryBody.add(bqStreet, BooleanClause.Occur.MUST);
        }
        // With a region, getStreetAllFieldByPrefixSuggestQuery already applies it inside the
        // street clause, so geohashes are used only when there is no region.
        if (region == null && localityList !=null && !localityList.isEmpty()) {
            queryBody.add(generateGeohashQuery(localityList), BooleanClause.Occur.MUST);
        }

        Map<IndexArea, List<Integer>> results = new HashMap<IndexArea, List<Integer>>();
        if (areaList == null || areaList.isEmpty()) return results;
        for (IndexArea ida : areaList) {
            List<Integer> ida_topDocs = new ArrayList<Integer>();

            IndexSearcher indexSearcher = getSearcher(ida);
            if(indexSearcher != null) {
                // A time-limit overrun in any area throws TimeExceededException out of the method,
                // so the areas searched before it are not returned.
                ida_topDocs.addAll(retrieveDocsWithTimeLimit(indexSearcher, queryBody,limit, AUTOSUGGEST_TIMEOUT));
            }
            results.put(ida, ida_topDocs);
        }

        return results;
    }


    /**
     *
     * @param query
     * @param searchPreference
     * @param region
     * @param langCodes
     * @param exactMatch
     * @return
     * @throws ParseException
     * @throws IOException
     */
    private Query getStreetAllFieldByPrefixSuggestQuery(String query, SearchMode searchPreference,
                                                        GeoAdminArea region, Collection<String> langCodes, boolean exactMatch)
            throws ParseException, IOException {

        //query on main field
        String fieldMain = KnowledgeHelper.isChineseHabitRegion() && (langCodes != null && langCodes.contains("ENG")) ?
                AddressSchema.STR_INDEXED_STREET_GRAM_EXACT_ENG.getField() : AddressSchema.STR_INDEXED_STREET_GRAM_EXACT.getField();
        // With a region, the text must match the main field and the admin query must match too.
        // Without one, the text may match the city, state, locality and main street fields, plus
        // the postal field when it has an alphanumeric token, and
        // createAllFieldQueryLastTokenSpecial also receives a set of AND fields: the area fields,
        // or only the postal field when the last space-separated token is numeric, as in Main
        // 94105.
        if (region != null) {
            BooleanQuery query_sub = new BooleanQuery();
            query_sub.add(LuceneQueryHelper.createAllFieldQuery(query, new String[]{fieldMain},
                    getQueryAnalyzer(), true), BooleanClause.Occur.MUST);
            query_sub.add(getAdminAllFieldsSuggestionQuery(region, new String[]{}, true), BooleanClause.Occur.MUST);
            return query_sub;
        } else {

            List<String> fieldsASArea = new ArrayList<String>(Arrays.asList(new String[]
                    {AddressSchema.STR_INDEXED_CITY_GRAM_EXACT.getField(),
                            AddressSchema.STR_INDEXED_STATE_EXACT.getField(),
                            AddressSchema.STR_INDEXED_LOCALITY_GRAM_EXACT.getField()}));
            String fieldsZip = AddressSchema.STR_INDEXED_POSTALCODE.getField();


            List<String> fieldsOr = new ArrayList<String>(fieldsASArea);
            fieldsOr.add(fieldMain);
            // The postal field joins the OR fields only for queries with an alphanumeric token.
            if (StringFuncs.hasAlphanumericToken(query)) {
                fieldsOr.add(fieldsZip);
            }
            List<String> fieldsAnd = new ArrayList<String>(fieldsASArea);

            // The query needs at least one non-space character, since the last token is read from
            // this array.
            String[] tokens = StringUtils.split(query, " ");
            if (StringUtils.isNumeric(tokens[tokens.length - 1])) {
                fieldsAnd.clear();
                fieldsAnd.add(fieldsZip);
            }
            return LuceneQueryHelper.createAllFieldQueryLastTokenSpecial(query, searchPreference, fieldsOr.toArray(new String[0]), fieldsAnd.toArray(new String[0]), getQueryAnalyzer(), exactMatch);
        }
    }

    /**
     * build admin query for city search, suggest
     *
     * @param region
     * @param langCodes
     * @param exactMatch
     * @return
     * @throws ParseException
     * @throws IOException
     */
    public Query getAdminAllFieldsSuggestionQuery(GeoAdminArea region, String[] langCodes, boolean exactMatch)
            throws ParseException, IOException {

        // Builds the admin restriction for a region; the array named langCodes holds field names
        // and, when non-empty, replaces the default field list. With strict admin on, an empty
        // region's one-line admin text is tokenized with the Chinese name analyzer and every token
        // must match, while a populated region must match its structured parts and may get a
        // center boost. Without strict admin, the one-line text is matched across city, state,
        // postal and locality gram fields. A null region yields an empty BooleanQuery.
        BooleanQuery bq = new BooleanQuery();
        if (region != null) {
            if (FeatureManager.isStrictAdmin()) {
                if (region.isEmpty()) {
                    // Each token is a required clause: one-line text yielding two tokens needs
                    // both of them found among the admin fields.
                    List<String> tokens = TokenUtility.getTokens(AddressSchema.STR_INDEXED_CITY_EXACT.getField(), region.getAdminOneline(), ChineseEntityAnalyzer.getChineseNameAnalyzer(true, false));
                    for (String token : tokens) {
                        Query subQuery = LuceneQueryHelper.createAllFieldQuery(token, langCodes.length > 0 ? langCodes : new String[]{AddressSchema.STR_INDEXED_CITY_EXACT.getField(), AddressSchema.STR_INDEXED_STATE_EXACT.getField(), AddressSchema.STR_INDEXED_LOCALITY_EXACT.getField()}, getQueryAnalyzer(), exactMatch);
                        bq.add(subQuery, BooleanClause.Occur.MUST);
                    }
                } else {
                    Query matchQuery = getAdminMatchQuery(region, langCodes.length > 0 ? langCodes : new String[]{
                            AddressSchema.STR_INDEXED_COUNTRY.getField(),
                            AddressSchema.STR_INDEXED_STATE_EXACT.getField(),
                            AddressSchema.STR_INDEXED_COUNTY_EXACT.getField(), AddressSchema.STR_INDEXED_CITY_EXACT.getField(),
                            AddressSchema.STR_INDEXED_LOCALITY_EXACT.getField()});
                    bq.add(matchQuery, BooleanClause.Occur.MUST);
                    // The center clause is SHOULD: it raises streets near the center and never
                    // excludes one.
                    if (region.hasCenter()) {
                        bq.add(getAdminCenterQuery(region.getCenter()), BooleanClause.Occur.SHOULD);
                    }
                }
            } else {
                bq.add(LuceneQueryHelper.createAllFieldQuery(region.getAdminOneline(), langCodes.length > 0 ? langCodes : new String[]{AddressSchema.STR_INDEXED_CITY_GRAM_EXACT.getField(), AddressSchema.STR_INDEXED_STATE_EXACT.getField(), AddressSchema.STR_INDEXED_POSTALCODE.getField(), AddressSchema.STR_INDEXED_LOCALITY_GRAM_EXACT.getField()}, getQueryAnalyzer(), exactMatch), BooleanClause.Occur.MUST);
            }
        }
        return bq;
    }

    /**
     * build admin query matched
     *
     * @param region
     * @return
     * @throws IOException
     */
    public Query getAdminMatchQuery(String[] region) throws IOException {
        // Matches region parts by position against the state, city and locality fields, requiring
        // every non-empty part; the loop starts at 1, so region[0], the country slot, is not read.
        // Example: {X, empty, C, L} requires city C and locality L. The assert checks for four
        // entries only when assertions are enabled.
        assert (region != null && region.length == 4);
        String[] fields = new String[]{
                AddressSchema.STR_INDEXED_COUNTRY.getField(),
                AddressSchema.STR_INDEXED_STATE_EXACT.getField(),
                AddressSchema.STR_INDEXED_CITY_EXACT.getField(),
                AddressSchema.STR_INDEXED_LOCALITY_EXACT.getField()};
        List<Query> qlist = new ArrayList<Query>();
        for (int i = 1; i < region.length; i++) {
           if(!region[i].isEmpty()){
               qlist.add(UnifiedLuceneQueryHelper.getQueryShouldMatch(region[i], fields[i], this.schemaName));
           }
        }
        return QueryUtil.combineQueryTogether(BooleanClause.Occur.MUST, qlist);
    }


    /**
     * build admin query matched
     *
     * @param region
     * @param fields
     * @return
     * @throws IOException
     */
    public Query getAdminMatchQuery(GeoAdminArea region, String[] fields) throws IOException {
        // Requires each non-blank part among state, county, city and build-up to match fields[1]
        // through fields[4]; fields[0] is not read, and with fewer than five fields no part is
        // added. What an empty list combines into is up to QueryUtil.combineQueryTogether.
        List<Query> qlist = new ArrayList<Query>();
        if(fields.length>=5){
            if(StringUtils.isNotBlank(region.getState())){
                qlist.add(UnifiedLuceneQueryHelper.getQueryShouldMatch(region.getState(), fields[1], this.schemaName));
            }
            if(StringUtils.isNotBlank(region.getCounty())){
                qlist.add(UnifiedLuceneQueryHelper.getQueryShouldMatch(region.getCounty(), fields[2], this.schemaName));
            }
            if(StringUtils.isNotBlank(region.getCity())){
                qlist.add(UnifiedLuceneQueryHelper.getQueryShouldMatch(region.getCity(), fields[3], this.schemaName));
            }
            if(StringUtils.isNotBlank(region.getBuildUp())){
                qlist.add(UnifiedLuceneQueryHelper.getQueryShouldMatch(region.getBuildUp(), fields[4], this.schemaName));
            }
        }
        return QueryUtil.combineQueryTogether(BooleanClause.Occur.MUST, qlist);
    }


    /**
     * build geo centered query
     *
     * @param center
     * @return
     * @throws IOException
     */
    private BooleanQuery getAdminCenterQuery(GeoCode center) throws IOException {
        // Boosts streets near the center in three rings: geohash blocks of length GEOHASH_LEN_5
        // within radius 1, then 5, then 10. Boosts are the array length minus the index, so 3, 2
        // and 1 from the inner ring outward; a ring that brings no new block adds no clause. All
        // clauses are SHOULD terms on the street_geohash field.
        BooleanQuery bq = new BooleanQuery();
        double[] radiusList = {1.0, 5.0, 10.0};
        Set<String> hashbox = new HashSet<String>();
        for (int i = 0; i < radiusList.length; i++) {
            List<String> geoHashListPerRadius = GeohashHelper.getGeohashBlocksByRadius(center.getLatitude(), center.getLongitude(),
                    radiusList[i], GEOHASH_LEN_5);
            BooleanQuery hashRadiusQuery = new BooleanQuery();
            boolean hasNew = false;
            for (String geo : geoHashListPerRadius) {
                // hashbox keeps blocks already used by a smaller radius, so a block appears only
                // in the innermost ring containing it, at that ring's higher boost.
                if (!hashbox.contains(geo)) {
                    hasNew = true;
                    hashbox.add(geo);
                    hashRadiusQuery.add(new TermQuery(new Term("street_geohash", geo)),BooleanClause.Occur.SHOULD);
                }
            }
            if (hasNew) {
                hashRadiusQuery.setBoost(radiusList.length - i);
                bq.add(hashRadiusQuery,BooleanClause.Occur.SHOULD);
            }
        }
        return bq;
    }


    public Query getMultifieldPrefixQuery(String prefix, SearchMode searchPreference,
                                                                          List<String> localityList, GeoAdminArea region, Collection<String> langCodes, int limit, boolean exactMatch) throws ParseException, IOException {
        // Builds the all-field autosuggest query for a free prefix; an empty prefix returns an
        // empty BooleanQuery, which matches no document. A prefix containing a postal code is also
        // tried as postal code plus remaining text. Unlike getDoorStreetsAllFieldByPrefix, the
        // geohash filter is added whenever localities are given, even together with a region.
        BooleanQuery queryBody = new BooleanQuery();
        BooleanQuery bqStreet = new BooleanQuery();
        if(StringUtils.isEmpty(prefix)) return queryBody;

        if(AutoSuggestUtils.hasMultiTermPostalCode(prefix)) {
            BooleanQuery bqPostal = new BooleanQuery();
            String querySansPostal = AutoSuggestUtils.getQuerySansPostalCode(prefix);
            Query postalCodeQuery = AutoSuggestUtils.getPostalCodeQuery(prefix,
                    AddressSchema.STR_INDEXED_POSTALCODE.getField());
            bqPostal.add(postalCodeQuery, BooleanClause.Occur.MUST);
            if(querySansPostal != null && StringUtils.isNotEmpty(querySansPostal)){
                Query streetQuery = getStreetAllFieldByPrefixSuggestQuery(querySansPostal, searchPreference, region, langCodes, exactMatch);
                bqPostal.add(streetQuery, BooleanClause.Occur.MUST);
                // Only added when text remains besides the postal code; otherwise the full-prefix
                // clause below stands alone.
                bqStreet.add(bqPostal, BooleanClause.Occur.SHOULD);
            }
        }

        Query streetQuery = getStreetAllFieldByPrefixSuggestQuery(prefix,searchPreference,region, langCodes, exactMatch);
        bqStreet.add(streetQuery, BooleanClause.Occur.SHOULD);
        queryBody.add(bqStreet, BooleanClause.Occur.MUST);

        if (localityList !=null && !localityList.isEmpty()) {
            queryBody.add(generateGeohashQuery(localityList), BooleanClause.Occur.MUST);
        }
        return queryBody;
    }


    /**
     * Get street details by all field prefix query.
     *
     * @param areaList
     * @param prefix
     * @param searchPreference
     * @param localityList
     * @param region
     * @param langCodes
     * @param limit
     * @param exactMatch
     * @return
     * @throws TimeLimitingCollector.TimeExceededException
     * @throws IOException
     * @throws ParseException
     */

    public Map<IndexArea, List<Integer>> getStreetsAllFieldByPrefix(List<IndexArea> areaList, String prefix, SearchMode searchPreference,
                                                                          List<String> localityList, GeoAdminArea region, Collection<String> langCodes, int limit, boolean exactMatch) throws TimeLimitingCollector.TimeExceededException, IOException, ParseException {

        // Runs the getMultifieldPrefixQuery query in each area under AUTOSUGGEST_TIMEOUT,
        // returning up to limit area-local doc numbers per area; a time-limit overrun throws out
        // of the method.
        Query queryBody = this.getMultifieldPrefixQuery(prefix, searchPreference, localityList, region, langCodes,
                                                        limit,  exactMatch);

        Map<IndexArea, List<Integer>> results = new HashMap<IndexArea, List<Integer>>();
        if (areaList == null || areaList.isEmpty()) return results;
        if (areaList == null || areaList.isEmpty()) return results;
        for (IndexArea ida : areaList) {
            List<Integer> ida_topDocs = new ArrayList<Integer>();

            IndexSearcher indexSearcher = getSearcher(ida);
            // Set up results set to be collected
            if(indexSearcher != null) {
                ida_topDocs.addAll(retrieveDocsWithTimeLimit(indexSearcher, queryBody,limit, AUTOSUGGEST_TIMEOUT));
            }
            results.put(ida, ida_topDocs);
        }

        return results;
    }

    /**
     * retrieve geocodedaddress from lucene search result
     *
     * @param locale
     * @param sc
     * @param streetsResultsPerArea
     * @param keyWithLang
     * @param centerString
     * @return
     * @throws IOException
     */
    public static List<GeoCodedAddress> retrieveGeocodedAddress(Locale locale, ServiceRequest sc, Map<IndexArea, List<Integer>> streetsResultsPerArea,
                                                                String keyWithLang, String centerString) throws IOException {
        // Converts per-area doc numbers into street addresses in map and list order. Each document
        // is reloaded with getDocument, which appends door data and position first; areas without
        // a searcher and documents that fail to load are skipped.
        List<GeoCodedAddress> streetsResults_lucene = new ArrayList<GeoCodedAddress>();
        if(streetsResultsPerArea != null && !streetsResultsPerArea.isEmpty()) {
            for (IndexArea indexArea_street : streetsResultsPerArea.keySet()) {
                IndexSearcher sSearcher = getSearcher(indexArea_street);
                if(sSearcher == null)
                    continue;
                // The doc numbers must come from a search of the same area's index.
                for(Integer docInd_S : streetsResultsPerArea.get(indexArea_street)) {

                    Document doc_street = getDocument(indexArea_street,docInd_S);
                    if(doc_street == null){
                        continue;
                    }
                    GeoCodedAddress streets_sc = Doc2GeocodedAddressHelper.doc2GeocodedAddress(doc_street, AddressType.STREET, locale, sc, keyWithLang, null, centerString);
                    streetsResults_lucene.add(streets_sc);
                }
            }
        }
        return streetsResults_lucene;
    }

    /**
     * retrieve geocodedaddress with rich address from lucene search result
     *
     * @param locale
     * @param sc
     * @param streetsResultsPerArea
     * @param keyWithLang
     * @param centerString
     * @return
     * @throws IOException
     */
    public static List<GeoCodedAddress> retrieveRichGeocodedAddress(Locale locale, ServiceRequest sc, Map<IndexArea, List<Integer>> streetsResultsPerArea,
                                                                String keyWithLang, String centerString) throws IOException {
        // Same as retrieveGeocodedAddress, but each address also gets a rich address built from
        // the same document, and its id is replaced by the rich address id.
        List<GeoCodedAddress> streetsResults_lucene = new ArrayList<GeoCodedAddress>();
        if(streetsResultsPerArea != null && !streetsResultsPerArea.isEmpty()) {
            for (IndexArea indexArea_street : streetsResultsPerArea.keySet()) {
                IndexSearcher sSearcher = getSearcher(indexArea_street);
                if(sSearcher == null)
                    continue;
                for(Integer docInd_S : streetsResultsPerArea.get(indexArea_street)) {

                    Document doc_street = getDocument(indexArea_street,docInd_S);
                    if(doc_street == null){
                        continue;
                    }
                    GeoCodedAddress streets_sc = Doc2GeocodedAddressHelper.doc2GeocodedAddress(doc_street, AddressType.STREET, locale, sc, keyWithLang, null, centerString);

                    //generate rich address
                    RichAddress richAddress = Doc2RichAddressHelper.getRichAddress(doc_street, locale);
                    streets_sc.setRichAddress(richAddress);
                    streets_sc.setId(richAddress.getId());
                    streetsResults_lucene.add(streets_sc);
                }
            }
        }
        return streetsResults_lucene;
    }

    /**
     * Collects cross-street matches area by area with prefix matching enabled, stopping once the
     * total reaches xstreetLimit; a whole area's batch is added before the check, so the list can
     * end up longer than the limit.
     */
    public List<GeoCodedAddress> retrieveXstreet( Locale userLanguage, ServiceRequest sc,
                                                                  Map<IndexArea, List<Integer>> streetsResultsPerArea,
                                                                  String keyWithLang, String xstreetName, int xstreetLimit) throws IOException {
        List<GeoCodedAddress> streetsResults_lucene = new ArrayList<GeoCodedAddress>();
        if(streetsResultsPerArea != null && !streetsResultsPerArea.isEmpty()) {
            for (Map.Entry<IndexArea, List<Integer>> entry : streetsResultsPerArea.entrySet()) {
                List<GeoCodedAddress> xstreets= getXStreetMatches(userLanguage, sc, entry.getKey(),entry.getValue(), keyWithLang, xstreetName,
                                                                   xstreetLimit, true);
                if (CollectionUtils.isNotEmpty(xstreets)){
                    streetsResults_lucene.addAll(xstreets);
                }
                if (streetsResults_lucene.size() >= xstreetLimit){
                    return streetsResults_lucene;
                }
            }
        }
        return streetsResults_lucene;
    }

    /**
     * For each street document that has stored cross-street data, unpacks the crossing points
     * keyed by crossing street id, loads each crossing street by id in the same area and checks
     * its names against xstreetName. A crossing without a document or without a point is logged to
     * standard output and skipped. When xstreetName is empty, the first name flagged ON is taken
     * instead. At most one match per crossing street is kept, and the method returns as soon as
     * xstreetLimit results exist.
     */
    public List<GeoCodedAddress> getXStreetMatches(Locale userLocale, ServiceRequest sc,
                                                                      IndexArea indexArea_street, List<Integer> docIds,
                                                                      String keyWithLang, String xstreetName, int xstreetLimit,
                                                                      boolean considerONTypKeyword) throws IOException {
        List<GeoCodedAddress> streetsResults_lucene = new ArrayList<GeoCodedAddress>();
        for(Integer docId : docIds) {
            Document doc_street = getDocument(indexArea_street,docId);
            if (doc_street == null || doc_street.getBinaryValue(AddressSchema.STR_STORED_XSTREET.getField()) == null) continue;
            // Crossing points per crossing street id, as stored in the street document.
            Map<Long,Set<GeoCode>> xPoints = UnPackerFactory.getUnPacker().unpackXStreet(doc_street).getXpoints();
            for(Map.Entry<Long,Set<GeoCode>> entry : xPoints.entrySet()){
                // Looked up in the same area, with needDoor false, through the factory's street
                // searcher.
                Document xStreetDoc = AreaAddressSearcherFactory.getStreetSearcher().getDocumentByStreetID(indexArea_street,entry.getKey() );
                if (xStreetDoc == null){
                    System.out.println("can't find the intersected id of " + entry.getKey() + " in street of " + doc_street.get(AddressSchema.STR_INDEXED_ID.getField()));
                    continue;
                }

                if (entry.getValue() == null || entry.getValue().size() == 0){
                    System.out.println("missing latlon of the intersection of " + entry.getKey() + " in street of " + doc_street.get(AddressSchema.STR_INDEXED_ID.getField()));
                    continue;
                }

                // Only one point of the crossing is used, whichever the set's iterator yields
                // first; the copy keeps just latitude and longitude.
                GeoCode geoCode = entry.getValue().iterator().next();
                GeoCode refinedCode = new GeoCode();
                refinedCode.setLatitude(geoCode.getLatitude());
                refinedCode.setLongitude(geoCode.getLongitude());

                ACCountry country = KnowledgeUtil.getInstance().parseACCountry(xStreetDoc.get(AddressSchema.STR_INDEXED_COUNTRY.getField()));
                // Languages for the name lookup: the request's display languages, otherwise the
                // locale's ISO 639-2/B code followed by the languages configured for the crossing
                // street's country.
                List<String> searchedLangList = sc==null?null:(sc.getLanguageContext()==null?null:sc.getLanguageContext().getDisplayLanguages());
                if(CollectionUtils.isEmpty(searchedLangList)){
                    searchedLangList = new ArrayList<String>();
                    if (userLocale!=null){
                        String langCode = LanguageCode.getISO6392BLanguageCodeFromLocale(userLocale);
                        if(StringUtils.isNotBlank(langCode)){
                             searchedLangList.add(langCode);
                        }
                    }
                    List<String> searchedLanguages = LanguageConfigHelper.getSearchedLanguage(country);
                    if(CollectionUtils.isNotEmpty(searchedLanguages)){
                        searchedLangList.addAll(searchedLanguages);
                    }
                }
                String[] allStreetNames = Doc2GeocodedAddressHelper.getStreetNames(xStreetDoc, searchedLangList, country);
                if (!ArrayUtils.isEmpty(allStreetNames)){
                    boolean isMatched = false;
                    for (String streetName : allStreetNames) {
                        if (StringUtils.isEmpty(streetName)){
                            continue;
                        }
                        // Candidate spellings are the main name and every transliteration; PYN
                        // transliterations are converted with PYNHelper.getSZM first, others are
                        // used as stored.
                        List<String> range = new ArrayList<String>();
                        RichName richName = RichName.parse(streetName);
                        if (!StringUtils.isEmpty(xstreetName)){
                            range.add(richName.getName());
                            if (CollectionUtils.isNotEmpty(richName.getTransNames())){
                                for (TransName transName : richName.getTransNames()){
                                    String transNameStr = transName.getName();
                                    if (transName.getTransLanCode() == TransLangCode.PYN.ordinal()) {
                                        transNameStr = PYNHelper.getSZM(transNameStr);
                                    }
                                    range.add(transNameStr);
                                }
                            }
                            // xstreetName is overwritten with its normalized form, and in TW with
                            // ENG also with its replaced form, so later names compare against that
                            // value.
                            xstreetName = Util.normalize4Query(xstreetName);
                            for (String name : range) {
                                String normalizedName = Util.normalize4Query(name);
                                // In TW with ENG both sides go through the same English
                                // common-word replacement before comparing.
                                if(Region.is(Region.TW) && searchedLangList.contains("ENG")){
                                    normalizedName = com.fenvovel.onboard.search.autosuggest.QueryUtil.getStdStreetCommonWordReplaceBodyQuery(normalizedName,
                                            ACLanguage.ENGLISH.getLanguage(), ACCountry.TAIWAN.getIso3Name());
                                    xstreetName = com.fenvovel.onboard.search.autosuggest.QueryUtil.getStdStreetCommonWordReplaceBodyQuery(xstreetName,
                                            ACLanguage.ENGLISH.getLanguage(), ACCountry.TAIWAN.getIso3Name());
                                }

                                // A match is equality ignoring case with the trimmed query; with
                                // considerONTypKeyword also a case-insensitive prefix of the name
                                // or of the body from getXStreetBody; without it, equality
                                // ignoring case. If normalization leaves them unchanged, query
                                // main matches the name main street only when considerONTypKeyword
                                // is true.
                                if (StringUtils.equalsIgnoreCase(normalizedName,StringUtils.trim(xstreetName)) ||
                                        (considerONTypKeyword && StringUtils.startsWithIgnoreCase(normalizedName, xstreetName)) ||
                                        (considerONTypKeyword && StringUtils.startsWithIgnoreCase(getXStreetBody(sc, userLocale, country.getIso2Name(), normalizedName), xstreetName)) ||
                                        (!considerONTypKeyword && StringUtils.equalsIgnoreCase(normalizedName,xstreetName))
                                        ){
                                    geoCode = refinedCode;
                                    GeoCodedAddress xstreetDoc2GeocodedAddress = Doc2GeocodedAddressHelper
                                            .xstreetDoc2GeocodedAddress(doc_street, xStreetDoc, userLocale,sc, null, keyWithLang, richName.getName(),
                                                                        geoCode);
                                    streetsResults_lucene.add(xstreetDoc2GeocodedAddress);
                                    isMatched = true;
                                    break;
                                }
                            }
                        }else if(richName.getAttribute() == AddressNameAttribute.getMaskValue(AddressNameAttribute.Tag.ON)) {
                            geoCode = refinedCode;
                            GeoCodedAddress xstreetDoc2GeocodedAddress = Doc2GeocodedAddressHelper
                                    .xstreetDoc2GeocodedAddress(doc_street, xStreetDoc, userLocale, sc, null, keyWithLang, richName.getName(), geoCode);
                            streetsResults_lucene.add(xstreetDoc2GeocodedAddress);
                            isMatched = true;
                            break;
                        }
                        // Stops scanning this crossing street's names after its first match.
                        if (isMatched){
                            break;
                        }
                    }
                }
                // Checked after each crossing, so the limit can be reached inside one street
                // document.
                if (streetsResults_lucene.size() >= xstreetLimit){
                    return streetsResults_lucene;
                }
            }
        }

        return streetsResults_lucene;
    }


    /**
     * Parses the xstreet to get the xstreetbody
     * Uses the locale language, falling back to the first primary language of the service request
     * @param serviceRequest
     * @param userLocale
     * @param country
     * @param body
     * @return the xstreetbody
     */
    private static String getXStreetBody(ServiceRequest serviceRequest, Locale userLocale, String country, String body )	{
        // userLocale must be non-null, since its language is read before any fallback.
        String languageCode = userLocale.getLanguage()!= null ? userLocale.getLanguage() : serviceRequest.getLanguageContext().getPrimaryLanguages().get(0);
        return com.fenvovel.onboard.search.autosuggest.QueryUtil.getStdStreetCommonWordReplaceBodyQuery(body, languageCode, country);
    }




    /**
     * fetch door range for street query
     *
     * @param door
     * @return
     */
    public static String[] getDoorRange(Door door) {
        // Expands a parsed door into three terms: the door itself, its block of ten and its block
        // of a hundred, each limited to the door's parity. Each term gets the lower-cased door
        // pattern in front unless the original name is numeric or the matched door number has the
        // Numeric pattern. A body that does not parse as an int returns null.
        int door_int = NumberUtils.toInt(door.getBody(), Integer.MIN_VALUE);
        if(door_int == Integer.MIN_VALUE)
            return null;

        int sub_rang = 10;
        int subDoorStart = (door_int / sub_rang) * sub_rang;
        int doorRang = door_int / (sub_rang * sub_rang) * (sub_rang * sub_rang);
        // Odd doors shift both block starts by one so the blocks hold odd numbers; in Java, % 2 is
        // -1 for negative odd numbers, so negative doors keep the even start.
        if (door_int % 2 == 1) {
            subDoorStart = subDoorStart + 1;
            doorRang = doorRang + 1;
        }

        String[] doors = new String[3];
        //build complete door representation
        String prefix = getPattern(door);
        // Numeric doors, judged by the original name or by the matched pattern, get no pattern
        // prefix.
        if(StringUtils.isNumeric(door.getOriginalName()) || (door.getMatchedDoorNumber()!= null && door.getMatchedDoorNumber().getPattern().equals(DoorNumberPattern.Numeric))){
            prefix = "";
        }
        doors[0] = prefix + door.getBody();
        // Block of ten: start to start plus 8, so door 123 gives 121-129 and door 124 gives
        // 120-128.
        doors[1] = prefix + String.valueOf(subDoorStart) + "-" + String.valueOf(subDoorStart + sub_rang - 2);
        // Block of a hundred: start to start plus 98, so door 123 gives 101-199 and door 124 gives
        // 100-198.
        doors[2] = prefix + String.valueOf(doorRang) + "-" + String.valueOf(doorRang + sub_rang * sub_rang - 2);

        return doors;
    }

    /**
     * convert door to lower case
     *
     * @param door
     * @return
     */
    private static String getPattern(Door door) {
        // Joins prefix name, a # character, conjunction, sub name and suffix name, then
        // lower-cases; string concatenation turns a null part into the text null.
        return StringUtils.lowerCase(door.getPrefixName() + "#" + door.getConjunctionName() + door.getSubName() + door.getSuffixName());
    }

    /**
     * fetch door range for street query
     *
     * @param door
     * @return
     */
    public static String[] getDoorRange(String door) {
        // String form of getDoorRange(Door) without the pattern prefix; the first term is the
        // input unchanged. Integer.MIN_VALUE doubles as the parse-failure marker, so text equal to
        // that value returns null just like non-integer or out-of-range text.
        int door_int = NumberUtils.toInt(door, Integer.MIN_VALUE);
        if(door_int == Integer.MIN_VALUE)
            return null;

        int sub_rang = 10;
        int subDoorStart = (door_int / sub_rang) * sub_rang;
        int doorRang = door_int / (sub_rang * sub_rang) * (sub_rang * sub_rang);
        if (door_int % 2 == 1) {
            subDoorStart = subDoorStart + 1;
            doorRang = doorRang + 1;
        }

        String[] doors = new String[3];
        doors[0] = door;
        doors[1] = String.valueOf(subDoorStart) + "-" + String.valueOf(subDoorStart + sub_rang - 2);
        doors[2] = String.valueOf(doorRang) + "-" + String.valueOf(doorRang + sub_rang * sub_rang - 2);

        return doors;
    }

    /**
     * fetch special korean door name
     *
     * @param door
     * @return
     */
    private static String[] getSanDoorRange(String door) {
        // Runs getDoorRange on the door without its marker and puts the marker in front of each of
        // the three terms; returns null when the number does not parse.
        String[] doorRangs =  getDoorRange(door);
        if (doorRangs == null)
            return null;
        String[] sanDoorRangs = new String[3];
        for(int i=0;i<doorRangs.length;i++)
            sanDoorRangs[i] = "산" + doorRangs[i];

        return sanDoorRangs;
    }

    /**
     * Split query by space
     *
     * @param query
     * @return token list
     */
    public static List<String> splitToStreetToken(String query) {
        // Splits at the first space only: 12 Main St gives 12 and Main St, Main gives Main, 12
        // followed by one space gives just 12, and a leading space gives an empty first token. A
        // null or blank query gives an empty list; the second token is not trimmed.
        List<String> streetTokens = new ArrayList<String>();
        if (query == null || query.trim().length() == 0) return streetTokens;
        int firstIndex = query.indexOf(" ");
        if (firstIndex < 0) {
            streetTokens.add(query.trim());
        } else {
            String subDoor = query.substring(0, firstIndex);
            streetTokens.add(subDoor);
            if (firstIndex + 1 < query.length()) {
                streetTokens.add(query.substring(firstIndex + 1));
            }
        }
        return streetTokens;
    }


    /**
     * Split query by door
     *
     * @param query
     * @param subDoor
     * @return token list
     */
    public static List<String> splitToStreetToken(String query, String subDoor) {
        // Returns subDoor and the query with the first occurrence of subDoor removed, trimmed and
        // kept only if non-empty; in CN and TW a door marker directly after subDoor is dropped
        // first. If subDoor does not occur, the single token is the trimmed query; a null or blank
        // query gives an empty list.
        List<String> streetTokens = new ArrayList<String>();
        if (query == null || query.trim().length() == 0) return streetTokens;
        int firstIndex = query.indexOf(subDoor);
        if (firstIndex < 0) {
            streetTokens.add(query.trim());
        } else {
            streetTokens.add(subDoor);
            if(Region.is(Region.CN))
                query = trimChineseDoorMarker(query, subDoor);
            if(Region.is(Region.TW))
                query = trimTaiwanDoorMarker(query, subDoor);
            // Pattern.quote makes subDoor literal, so characters such as a dot or plus sign in a
            // door are not read as regex syntax.
            String streetQuery = query.replaceFirst(Pattern.quote(subDoor), "");
            if (streetQuery.trim().length() > 0) {
                streetTokens.add(streetQuery.trim());
            }
        }
        return streetTokens;
    }

    /**
     * Removes one marker character directly after the first occurrence of subDoor: with query
     * A12xB, where x is a marker, and subDoor 12, the result is A12B. A query that ends with the
     * door is returned as it is.
     */
    public static String trimChineseDoorMarker(String query, String subDoor) {
        int doorEndIdx  = query.indexOf(subDoor) + subDoor.length();
        if(query.length() > doorEndIdx && CHINESE_DOOR_MARKERS.contains(query.substring(doorEndIdx, doorEndIdx+1))) {
            query = query.substring(0, doorEndIdx) + query.substring(doorEndIdx+1);
        }
        return query;
    }

    /**
     * Same as trimChineseDoorMarker, using the TW marker list.
     */
    public static String trimTaiwanDoorMarker(String query, String subDoor) {
        int doorEndIdx  = query.indexOf(subDoor) + subDoor.length();
        if(query.length() > doorEndIdx && TAIWAN_DOOR_MARKERS.contains(query.substring(doorEndIdx, doorEndIdx+1))) {
            query = query.substring(0, doorEndIdx) + query.substring(doorEndIdx+1);
        }
        return query;
    }



    /**
     * true if the street index has records for the given term in the SZM street field
     * @param indexArea
     * @param fieldLang Term language
     * @param term Term to be searched on street area
     * @return True if yes, false otherwise
     */
    public boolean containTerm(IndexArea indexArea, ACLanguage fieldLang, String term) {

        // Existence check on the SZM variant of the street field, with the term lower-cased in the
        // root locale; a missing searcher or an IOException gives false.
        IndexSearcher searcher = getSearcher(indexArea);
        if (searcher != null) {

            try {
                Query query;
                String field = AddressSchema.getFieldName_SZM(AddressSchema.STR_INDEXED_STREET);
                Term highway = new Term(field, term.toLowerCase(Locale.ROOT));
                query = new TermQuery(highway);
                TopDocs hits = searcher.search(query, 1);
                return hits != null && hits.totalHits > 0;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * true if the street name index has records
     * @param indexArea
     * @param fieldLang Term language
     * @param street Term to be searched in the  area
     * @return True if yes, false otherwise
     */
    public boolean containsStreetName(IndexArea indexArea, ACLanguage fieldLang, Street street) {

        // Exact street query for the single given language, checked with ExistsCollector; a
        // missing searcher or any exception gives false.
        IndexSearcher searcher = getSearcher(indexArea);
        if (searcher != null) {

            try {
                Query query = StreetQueryBuilder.buildExactQuery(street, Arrays.asList(fieldLang), schemaName);
                ExistsCollector collector = new ExistsCollector();
                searcher.search(query, collector);
                return collector.exists();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * true if the street area index has records
     * @param indexArea
     * @param country  Country for which the term has to be searched
     * @param fieldLang Language for which the term will be searched
     * @param street Term to be searched in the street area
     * @return True if yes, false otherwise
     */
    public boolean containsStreetBody(IndexArea indexArea, ACCountry country, ACLanguage fieldLang, Street street) {

        // Language and country street query checked with a one-hit search; any exception is
        // printed and reported as false.
        IndexSearcher searcher = getSearcher(indexArea);
        if (searcher != null) {

            try {
                Query query = StreetQueryBuilder.buildLanguageQuery(street, country, Arrays.asList(fieldLang), schemaName);
                TopDocs hits = searcher.search(query, 1);
                return hits != null && hits.totalHits > 0;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Clock for TimeLimitingCollector that reads wall-clock milliseconds plus whatever addAndGet
     * has added, so timeouts handed to the collector count milliseconds. It is an inner class, so
     * only instance methods can create it.
     */
    class TimeCounter extends Counter {
        long delta = 0;
        @Override
        public long addAndGet(long l) {
            // Moves the clock forward by l instead of counting ticks; the returned value includes
            // the current time.
            delta+=l;
            return get();
        }

        @Override
        public long get() {
            return System.currentTimeMillis()+delta;
        }



    }

    /**
     * Retrieve docs with a time limit on the search.
     */
    public static List<Integer> retrieveDocsWithTimeLimit(IndexSearcher searcher, Query query, int limit,
                                                                              long timeout)
            throws TimeLimitingCollector.TimeExceededException, IOException {
        // Collects up to limit hits under a wall-clock limit in milliseconds and returns their doc
        // numbers. If the limit passes, TimeExceededException goes to the caller and no list is
        // returned. false tells the collector that documents may arrive out of order.
        TopScoreDocCollector topCollector = TopScoreDocCollector.create(limit, false);
        // Anonymous copy of TimeCounter, because this static method has no enclosing instance to
        // create the inner class with.
        Counter timer = new Counter() {
            long delta = 0;
            @Override
            public long addAndGet(long l) {
                delta+=l;
                return get();
            }

            @Override
            public long get() {
                return System.currentTimeMillis()+delta;
            }
        };
        Collector collector = new TimeLimitingCollector(topCollector, timer, timeout);
        searcher.search(query, collector);
        TopDocs topDocs = topCollector.topDocs();
        return LuceneDocHelper.getDocIds(topDocs);
    }

    /**
     * Get street details by all fields - exact query
     *
     * @param areaList
     * @param wsResp
     * @param localityList
     * @param langCodes
     * @param limit
     * @return
     * @throws TimeLimitingCollector.TimeExceededException
     * @throws IOException
     */

    public Map<IndexArea, List<Integer>> getStreetsAllFieldByWordSuggestionExact(List<IndexArea> areaList, WordSuggestionResponse wsResp, List<String> localityList, Collection<String> langCodes, int limit, SimpleAnalyzer analyzer) throws TimeLimitingCollector.TimeExceededException, IOException {

        // Turns word-suggestion results into an OR of exact-match clauses, one per tag query, and
        // searches each area under AUTOSUGGEST_TIMEOUT with a required geohash filter. With no
        // usable clause, or with no localities, it searches nothing and returns an empty map.
        Map<IndexArea, List<Integer>> results = new HashMap<IndexArea, List<Integer>>();
        List<WordSuggestionResult> wsResultsList = wsResp.getResults();
        BooleanQuery queryBody = new BooleanQuery();

        for (WordSuggestionResult wsResItem : wsResultsList) {
            List<TagQ> tagQs= wsResItem.getTagQueries().getTagQs();
            for (TagQ singleTagQ : tagQs) {
                Set<Map.Entry<Tag, String>> value = singleTagQ.getTagValues().entrySet();
                // Null when some tag has no mapped index field; that tag query is then dropped
                // instead of being searched with only part of its clauses.
                Query queryClauseResult = createQueryClause(value, langCodes);
                if (queryClauseResult != null) {
                    queryBody.add(queryClauseResult, BooleanClause.Occur.SHOULD);
                }
            }
        }

        if (queryBody.clauses().size() == 0) {
            return results;
        }

        BooleanQuery bq = new BooleanQuery();
        // The suggestion clauses are required as a group: at least one must match.
        bq.add(queryBody, BooleanClause.Occur.MUST);

        //append the geo hash query
        if (localityList != null && !localityList.isEmpty()) {
            bq.add(generateGeohashQuery(localityList), BooleanClause.Occur.MUST);
            if (areaList != null && !areaList.isEmpty()) {
                for (IndexArea ida : areaList) {
                    List<Integer> ida_topDocs = new ArrayList<Integer>();
                    IndexSearcher indexSearcher = getSearcher(ida);
                    if (indexSearcher != null) {
                        ida_topDocs.addAll(retrieveDocsWithTimeLimit(indexSearcher, bq, limit, AUTOSUGGEST_TIMEOUT));
                    }
                    results.put(ida, ida_topDocs);
                }
            }
        }

        return results;
    }

    /**
     * Only CITY and STREET tags map to index fields; a tag query holding any other tag is skipped
     * by createQueryClause.
     */
    private static Map<Tag, String> mappingFromWordSuggestionTagsToIndexFieldNames = new HashMap<Tag, String>();
    static {
        mappingFromWordSuggestionTagsToIndexFieldNames.put(Tag.CITY, AddressSchema.STR_INDEXED_CITY_GRAM_EXACT.getField());
        mappingFromWordSuggestionTagsToIndexFieldNames.put(Tag.STREET, AddressSchema.STR_INDEXED_STREET_GRAM_EXACT.getField());
    }
    /**
     * Builds an AND of exact matches, one per tag value, on the tag's index field with the value
     * trimmed; the street field switches to its ENG twin in Chinese-habit regions when ENG is
     * requested. Returns null as soon as one tag has no field; an empty value set returns an empty
     * clause.
     */
    private Query createQueryClause(Set<Map.Entry<Tag, String>> value, Collection<String> langCodes) throws IOException {
        Iterator<Map.Entry<Tag, String>> iterator = value.iterator();
        Map.Entry<Tag, String> entry = null;
        boolean isIgnoreSearch = false;
        BooleanQuery queryClause = new BooleanQuery();


        while (iterator.hasNext()) {
            entry = iterator.next();

            Tag tag = entry.getKey();
            String indexField = getIndexFieldNameForTag(tag);
            if (indexField ==  null) {
                isIgnoreSearch = true;
                break;
            }

            if(StringUtils.equalsIgnoreCase(indexField, AddressSchema.STR_INDEXED_STREET_GRAM_EXACT.getField()) && KnowledgeHelper.isChineseHabitRegion() && (langCodes != null && langCodes.contains("ENG"))){
                indexField = AddressSchema.STR_INDEXED_STREET_GRAM_EXACT_ENG.getField();
            }

            Query leaf = LuceneQueryBuilder.exactBuilder.build(indexField, StringUtils.trim(entry.getValue()),this.schemaName);

            queryClause.add(leaf, BooleanClause.Occur.MUST);
        }

        if (isIgnoreSearch) {
            return null;
        }

        return queryClause;
    }

    /**
     * Null for tags outside the mapping.
     */
    private String getIndexFieldNameForTag(Tag tag) {
        String result = null;
        if (mappingFromWordSuggestionTagsToIndexFieldNames.containsKey(tag)) {
            result = mappingFromWordSuggestionTagsToIndexFieldNames.get(tag);
        }
        return result;
    }


    /**
     * Like retrieveRichGeocodedAddress, but keeps a street only when the door found in the
     * document through keyWithLang equals the queried door ignoring case, and builds the address
     * with that found door.
     */
    public static List<GeoCodedAddress> retrieveRichGeocodedAddressWithExplicitDoorMatching(Locale locale,
                                                                                     SuggestionRequest request, Map<IndexArea
                    , List<Integer>> streetsResultsPerArea,
                                                                                     String keyWithLang, String centerString) throws IOException {
        List<GeoCodedAddress> streetsResults_lucene = new ArrayList<GeoCodedAddress>();
        if(streetsResultsPerArea != null && !streetsResultsPerArea.isEmpty()) {
            for (IndexArea indexArea_street : streetsResultsPerArea.keySet()) {
                IndexSearcher sSearcher = getSearcher(indexArea_street);
                if(sSearcher == null)
                    continue;
                for(Integer docInd_S : streetsResultsPerArea.get(indexArea_street)) {

                    Document doc_street = getDocument(indexArea_street,docInd_S);
                    if(doc_street == null){
                        continue;
                    }
                    // use keyWith Lang to find the door along with the streets
                    DoorMatchResult doorMatch = Doc2RichAddressHelper.getDoorMatchResult(doc_street, keyWithLang,
                            request.getAddressDataSources(),  locale);
                    if (doorMatch != null && StringUtils.equalsIgnoreCase(doorMatch.getFound(), doorMatch.getQuery())) {
                        GeoCodedAddress streets_sc = Doc2GeocodedAddressHelper.doc2GeocodedAddress(doc_street,
                                AddressType.STREET, locale, request, doorMatch.getFound(), null, centerString);

                        //generate rich address
                        RichAddress richAddress = Doc2RichAddressHelper.getRichAddress(doc_street, locale);
                        streets_sc.setRichAddress(richAddress);
                        streets_sc.setId(richAddress.getId());
                        streetsResults_lucene.add(streets_sc);
                    }


                }
            }
        }
        return streetsResults_lucene;
    }

    /**
     * Door-matched retrieval that builds KOR_OLD_ADDRESS addresses: same door filter as
     * retrieveRichGeocodedAddressWithExplicitDoorMatching, but the location is set from the door
     * match and the address id is not replaced by the rich address id.
     */
    public static List<GeoCodedAddress> retrieveRichGeocodeLocalityDoor(Locale locale,
                                                                                     SuggestionRequest request,
                                                                                     Map<IndexArea,List<Integer>> kakaoResultsPerArea,
                                                                                     String keyWithLang, String centerString) throws IOException {
        List<GeoCodedAddress> streetsResults_lucene = new ArrayList<GeoCodedAddress>();
        if (kakaoResultsPerArea != null && !kakaoResultsPerArea.isEmpty()) {
            for (IndexArea indexArea_street : kakaoResultsPerArea.keySet()) {
                IndexSearcher sSearcher = getSearcher(indexArea_street);
                if (sSearcher == null)
                    continue;
                for (Integer docInd_S : kakaoResultsPerArea.get(indexArea_street)) {

                    Document doc_street = getDocument(indexArea_street, docInd_S);
                    if (doc_street == null) {
                        continue;
                    }
                    // use keyWith Lang to find the door along with the locality
                    DoorMatchResult doorMatch = Doc2RichAddressHelper.getDoorMatchResult(doc_street, keyWithLang,
                            request.getAddressDataSources(), locale);
                    if (doorMatch!=null && StringUtils.equalsIgnoreCase(doorMatch.getFound(), doorMatch.getQuery())) {
                        GeoCodedAddress streets_sc = Doc2GeocodedAddressHelper.doc2GeocodedAddress(doc_street,
                                AddressType.KOR_OLD_ADDRESS, locale, request, doorMatch.getFound(), null, centerString);
                        //prefer the display location when present
                        if(doorMatch.getDisplayLocation() != null){
                            // The display location is preferred when the door match has one;
                            // otherwise its plain location is used.
                            streets_sc.setLocation(doorMatch.getDisplayLocation());
                        }else {
                            streets_sc.setLocation(doorMatch.getLocation());
                        }
                        streets_sc.setRichAddress(Doc2RichAddressHelper.getRichAddress(doc_street, locale));
                        streetsResults_lucene.add(streets_sc);
                    }
                }
            }
        }
        return streetsResults_lucene;
    }


    /**
     * True when ExistsCollector reports at least one match for the query.
     */
    public static boolean hasHit(Query query, IndexSearcher searcher) throws IOException {
        ExistsCollector collector = new ExistsCollector();
        searcher.search(query, collector);
        return collector.exists();
    }


    /**
     * Hit count for address searches. With restricted recall it is the requested number capped at
     * maxDoc; otherwise the request is raised to at least 60 and capped at maxDoc, or in CN raised
     * to at least 70 and capped at maxDoc_CN. A request of 10 gives 60, or 70 in CN; a request of
     * 200 gives 150, or 100 in CN; a restricted request of 10 stays 10.
     */
    public int getQueryNumber(AddressSearchQuery searchQuery) {
        if(searchQuery.isRecallCntRestricted()){
            return Math.min(maxDoc, searchQuery.getNumber());
        }else{
            int size;
            size = Math.min(maxDoc, Math.max(60, searchQuery.getNumber()));

            if (Region.is(Region.CN)) {
                size = Math.min(maxDoc_CN, Math.max(70, searchQuery.getNumber()));
            }
            return size;
        }
    }

    /**
     * Analyzer for the region schema, used by the all-field query helpers.
     */
    private Analyzer getQueryAnalyzer() {
        return UnifiedAnalyzerHelper.getQueryAnalyzer(schemaName);
    }

    /**
     * Collector that groups hits by their id doc value: each distinct id gets an ordinal from the
     * BytesRefHash, keeps the best score seen for it and the global doc numbers of its hits. The
     * sorted accessors return up to recallSize ids ordered by best score and cache what they
     * compute, so they give the state at their first call.
     */
    class KeyCollector extends Collector {

        BinaryDocValues fromDocTerms;
        Scorer scorer;
        BytesRefHash terms = new BytesRefHash();
        BytesRef spare = new BytesRef();
        /**
         * Best score per id ordinal, grown as new ordinals appear.
         */
        float[] scores = new float[10];
        /**
         * Global doc numbers per ordinal; entry i belongs to the id with ordinal i.
         */
        List<List<Integer>> docs = new ArrayList<>();

        Integer[] sortedIndexes = null;
        String[] sortedKeys = null;
        List<List<Integer>> sortedDocs = null;
        float[] sortedScores = null;
        /**
         * Most ids the sorted accessors return; 1000 unless the constructor sets it.
         */
        int recallSize = 1000;
        int docBase = 0;

        public KeyCollector() {
        }

        public KeyCollector(int recallSize) {
            this.recallSize = recallSize;
        }

        @Override
        public void setScorer(Scorer scorer) throws IOException {
            this.scorer = scorer;
        }

        @Override
        public void collect(int doc) throws IOException {
            // Reads this document's id bytes into the reused spare buffer.
            fromDocTerms.get(doc, spare);
            int hashId = terms.add(spare);
            // BytesRefHash returns -(ordinal+1) for a value it already holds, so this recovers the
            // existing ordinal: -4 becomes 3.
            if (hashId<0) hashId = (-hashId)-1;
            double score = scorer.score();
            // Ordinals are handed out in sequence, so growing when the array is too short for the
            // new ordinal is enough.
            if (scores.length<hashId+1) scores = ArrayUtil.grow(scores);
            // Keeps the highest score per id: hits scoring 0.5 and then 0.8 leave 0.8.
            if (Double.compare(score,scores[hashId])>=0) scores[hashId] = (float)score;
            // A new ordinal equals docs.size(), so adding one list keeps list index and ordinal
            // aligned.
            if (docs.size()<hashId+1) docs.add(new ArrayList<Integer>());
            List<Integer> hashIdDocs =docs.get(hashId);
            if (hashIdDocs==null) {
                hashIdDocs = new ArrayList<>();
                docs.set(hashId,hashIdDocs);
            }
            // docBase turns the segment-local number into a doc number valid for the whole reader.
            hashIdDocs.add(doc+docBase);
        }

        @Override
        public void setNextReader(AtomicReaderContext context) throws IOException {
            // Per-segment id values and base offset; collect needs both set for the segment it is
            // called on.
            fromDocTerms = FieldCache.DEFAULT.getTerms(context.reader(), "id", false);
            this.docBase = context.docBase;
        }

        @Override
        public boolean acceptsDocsOutOfOrder() {
            return false;
        }

        public float[] getSortedScores() {
            // Scores of the first min(recallSize, ids) ordinals in sorted order, computed once and
            // cached.
            if(sortedScores != null) return sortedScores;
            Integer[] sortedIndexes = sortByScore();
            float[] sortedScores = new float[Math.min(recallSize,terms.size())];
            for(int i=0;i<Math.min(recallSize,terms.size());i++) sortedScores[i]=scores[sortedIndexes[i]];
            this.sortedScores = sortedScores;
            return sortedScores;
        }


        public String[] getSortedKeys() {
            if(sortedKeys != null) return sortedKeys; //result cache
            // Decodes each sorted ordinal back to its id text, reusing one BytesRef.
            String[] sortedKeys = new String[Math.min(recallSize,terms.size())];
            Integer[] sortedIndexes = sortByScore();
            BytesRef spare = new BytesRef();
            for(int i=0;i<Math.min(recallSize,terms.size());i++) sortedKeys[i]=terms.get(sortedIndexes[i],spare).utf8ToString();
            this.sortedKeys = sortedKeys;
            return sortedKeys;
        }

        public List<List<Integer>> getSortedDocs() {
            if(sortedDocs != null) return sortedDocs; //result cache
            // Doc lists in the same order as getSortedKeys.
            List<List<Integer>> orderedDocs = new ArrayList<>();
            Integer[] sortedIndexes = sortByScore();
            for(int i=0;i<Math.min(recallSize,terms.size());i++) {
                orderedDocs.add(docs.get(sortedIndexes[i]));
            }
            sortedDocs = orderedDocs;
            return orderedDocs;
        }

        public Query buildQuery(){
            // Turns the collected ids into an OR of id term queries, each boosted by that id's
            // best score so a later search keeps this ranking; null when nothing was collected.
            if(terms.size()==0) return null;
            BooleanQuery bq = new BooleanQuery();
            String[] sortedKeys = getSortedKeys();
            float[] sortedScores = getSortedScores();
            for(int i=0;i<sortedKeys.length;i++){
                TermQuery tq = new TermQuery(new Term("id",sortedKeys[i]));
                tq.setBoost(sortedScores[i]);
                bq.add(tq, BooleanClause.Occur.SHOULD);
            }
            return bq;

        }

        private Integer[] sortByScore() {
            if (sortedIndexes!=null) return sortedIndexes; //result cache
            // Trims the unused tail left by array growth so only real ordinals are sorted.
            if (scores.length>terms.size()) {
                this.scores = Arrays.copyOf(scores,terms.size());
            }
            ArrayIndexComparator comparator = new ArrayIndexComparator(scores);
            Integer[] indexes = comparator.createIndexArray();
            // Arrays.sort on objects is stable, so ids with equal scores stay in the order they
            // were first collected.
            Arrays.sort(indexes, comparator);
            sortedIndexes = indexes;
            return sortedIndexes;
        }


        /**
         * Orders ordinal indexes by the score they point to, highest first: for scores 0.2, 0.9
         * and 0.5 the order is 1, 2, 0.
         */
        class ArrayIndexComparator implements Comparator<Integer>
        {
            private final float[] array;

            public ArrayIndexComparator(float[] array)
            {
                this.array = array;
            }

            public Integer[] createIndexArray()
            {
                // Identity array from 0 to n-1, to be sorted by the comparator.
                Integer[] indexes = new Integer[array.length];
                for (int i = 0; i < array.length; i++)
                {
                    indexes[i] = i; // Autoboxing
                }
                return indexes;
            }

            @Override
            public int compare(Integer index1, Integer index2)
            {
                // sorts indexes by descending score
                return Float.compare(array[index2], array[index1]);
            }
        }

    }

}
