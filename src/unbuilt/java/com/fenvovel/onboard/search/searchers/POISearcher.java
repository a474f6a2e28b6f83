/*
 * Answers place searches against one Lucene index directory: each search method builds a query
 * through the shared SchemaPlaceQueryBuilder, runs it on the held IndexSearcher and returns Lucene
 * doc ids, which the retrieve methods then load as stored documents and turn into POI,
 * SourceGroupPoi or GeoCode values through Doc2PoiHelper. The constructor only records the
 * directory and reads its version; initialize must run before any search or retrieval, because it
 * opens the reader and creates the searcher, and release closes that reader and clears the
 * searcher. Both lifecycle methods are synchronized and guarded by the initialized flag, so
 * repeated calls are no-ops. Time-limited searches either keep the hits collected before the limit
 * or propagate TimeExceededException; the brand suggestion methods take the throwing path with
 * AUTOSUGGEST_TIMEOUT.
 */
package com.fenvovel.onboard.search.searchers;

import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.datatypes.GeoAdminArea;
import com.fenvovel.onboard.commons.datatypes.MatchType;
import com.fenvovel.onboard.commons.datatypes.POI;
import com.fenvovel.onboard.commons.datatypes.PoiImportance;
import com.fenvovel.onboard.commons.datatypes.State;
import com.fenvovel.onboard.commons.request.LanguageContext;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.utils.Doc2PoiHelper;
import com.fenvovel.onboard.commons.utils.LuceneDocHelper;
import com.fenvovel.onboard.commons.utils.LuceneQueryHelper;
import com.fenvovel.onboard.commons.utils.group.GroupPoiConfig;
import com.fenvovel.onboard.commons.utils.group.SourceGroupPoi;
import com.fenvovel.onboard.index.utils.Versions;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.autosuggest.rank.config.RankingConfig;
import com.fenvovel.onboard.search.wordsuggestion.datatype.WordSuggestionResponse;
import com.fenvovel.search.commons.types.SearchMode;
import com.fenvovel.search.cose.common.utils.lucene.DocIdsCollector;
import com.fenvovel.search.cose.common.utils.lucene.ExistsCollector;
import com.fenvovel.search.cose.common.utils.lucene.LimitedTotalHitCountCollector;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TimeLimitingCollector;
import org.apache.lucene.search.TimeLimitingCollector.TimeExceededException;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.TopScoreDocCollector;
import org.apache.lucene.search.TotalHitCountCollector;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Counter;

public class POISearcher implements Searcher {

  /**
   * Default number of top-scored documents to recall. If expected documents are missing from the
   * results, this RECALL_SIZE can be increased.
   */

  public static final int RECALL_SIZE = 200;
  public static final int RECALL_SIZE_FUZZY = 100;

  private File indexPath;
  /**
   * Null until initialize succeeds and again after release; every search and retrieve method
   * dereferences it directly, so calling one outside that window throws NullPointerException.
   */
  private IndexSearcher searcher = null;

  /**
   * Read and written only inside the synchronized initialize and release, which makes a second
   * initialize or a release without initialize a no-op.
   */
  private boolean isIntialized = false;
  private String version;

  /**
   * Passed to searcher.doc so getPOILocation loads just these two stored fields instead of the
   * whole document.
   */
  private Set<String> LAT_LON_FIELDS = new HashSet<>(Arrays.asList(new String[] { "LATITUDE",
      "LONGITUDE" }));
  
  /**
   * Read once at class load from the RankingConfig singleton; it is handed to
   * TimeLimitingCollector together with a clock that counts System.currentTimeMillis, so it is a
   * limit in milliseconds.
   */
  public static final long AUTOSUGGEST_TIMEOUT = RankingConfig.getInstance().getAutoSuggestQueryTimeOut();
  /**
   * Stored-field subset loaded per document by retrieveGroupPois, enough for
   * Doc2PoiHelper.doc2SourceGroupPoi.
   */
  private Set<String> GROUP_FIELDS = new HashSet<>(Arrays.asList(new String[] { "ID",
      "CATEGORY_ID_GATHER", "LATITUDE", "LONGITUDE" }));

  /**
   * Opens nothing; the index stays closed until initialize, while the version is read from the
   * directory right away so getVersion works before initialization.
   */
  public POISearcher(File indexPath) {
    this.indexPath = indexPath;
    this.version = Versions.readVersion(indexPath);
  }

  public List<Integer> searchCategory(int category, List<String> chain, GeoAdminArea area)
      throws Exception {
    return this.searchCategories(Arrays.asList(category), chain, area);
  }

  public List<Integer> searchCategories(Collection<Integer> category, List<String> chain,
      GeoAdminArea area) throws Exception {
    return searchCategories(category, chain, area, RECALL_SIZE);
  }

  /**
   * Returns doc ids of at most hitLen top-scoring hits; an index with fewer matches yields a
   * shorter list.
   */
  public List<Integer> searchCategories(Collection<Integer> category, List<String> chain,
      GeoAdminArea area, int hitLen) throws Exception {
    Query query = getSchemaPlaceQueryBuilder()
        .getCategoryIdSearchQuery(category, chain, area);
    TopDocs topDocs = searcher.search(query, hitLen);
    return LuceneDocHelper.getDocIds(topDocs);    
  }
  
  public List<Integer> suggestCategories(Collection<Integer> category, List<String> chain,
      GeoAdminArea area, int hitLen) throws Exception {
    Query query = getSchemaPlaceQueryBuilder()
        .getCategoryIdSuggestQuery(category, chain, area);
    TopDocs topDocs = searcher.search(query, hitLen);
    return LuceneDocHelper.getDocIds(topDocs);    
  }

  public List<Integer> suggestGlobalLandmark(String name, List<String> chain, GeoAdminArea area,
      int hitLen) throws Exception {
    Query query = getSchemaPlaceQueryBuilder().getGlobalLandmarkExactPrefixSuggestQuery(name,
        chain, area);
    TopDocs topDocs = searcher.search(query, hitLen);
    return LuceneDocHelper.getDocIds(topDocs);
  }

  public List<Integer> suggestLandmark(String name, List<String> chain, GeoAdminArea area,
      Collection<String> categories, int hitLen) throws Exception {
    Query query = getSchemaPlaceQueryBuilder().getLandmarkExactPrefixSuggestQuery(name, chain,
        area, categories);
    TopDocs topDocs = searcher.search(query, hitLen);
    return LuceneDocHelper.getDocIds(topDocs);
  }

  public List<Integer> suggestBrandAllFieldByPrefix(String name, SearchMode mode,
      Collection<String> categories, List<String> chain, GeoAdminArea area,
      Collection<String> queryChains, int hitLen, boolean exactMatch)
      throws TimeExceededException, IOException, SearchFlowException {
    Query query = getSchemaPlaceQueryBuilder().getBrandAllFieldByPrefixSuggestQuery(name, mode,
        categories, chain, area, queryChains, exactMatch);
    // Unlike retrieveDocsWithTimeLimit, a timeout here is rethrown to the caller instead of
    // returning partial hits.
    return searchDocsWithTimeLimitThrowsException(query, hitLen, AUTOSUGGEST_TIMEOUT);
  }

  public List<Integer> suggestBrandAllFieldWithAdminByPrefix(String name, SearchMode mode,
      Collection<String> categories, int hitLen, boolean exactMatch) throws Exception {
    // Both clauses are MUST, so only prefix matches whose IMPORTANCE term equals POPULARCATEGORY
    // are returned.
    BooleanQuery booleanQuery = new BooleanQuery();
    booleanQuery.add(getSchemaPlaceQueryBuilder()
        .getBrandAllFieldWithAdminByPrefixSuggestQuery(name, mode, categories, exactMatch),
        Occur.MUST);
    booleanQuery.add(new TermQuery(new Term("IMPORTANCE",
        PoiImportance.POPULARCATEGORY.name())), Occur.MUST);
    return LuceneDocHelper.getDocIds(searcher.search(booleanQuery, hitLen));
  }

  public List<Integer> suggestBrandByPrefix(Collection<String> name, List<String> chain,
      GeoAdminArea area, Collection<String> categories, int hitLen) throws Exception {
    Query query = getSchemaPlaceQueryBuilder().getBrandExactPrefixSuggestQuery(name, chain, area,
        categories);    
    return LuceneDocHelper.getDocIds(searcher.search(query, hitLen));

  }

  public List<Integer> suggestBrandByPrefix(Collection<String> name,
      Collection<String> categories, int hitLen) throws Exception {
    return suggestBrandByPrefix(name, null, null, categories, hitLen);
  }

  public List<Integer> searchByPoiId(String poiId) throws Exception {
    Query query = LuceneQueryHelper.createTermQuery(poiId, "ID");
    // Asks for a single hit, so if several documents share the ID only the top-scoring one is
    // returned; no match gives an empty list.
    TopDocs topDocs = searcher.search(query, 1);
    return LuceneDocHelper.getDocIds(topDocs);
  }

  public List<Integer> searchByAddress(GeoCodedAddress address, int hitLen) throws Exception {

    List<Integer> docIds = new ArrayList<>();
    // All three of door, street and postal code must be present; if any is null the index is not
    // queried and an empty list is returned.
    if (address.getAddress().getDoor() != null && address.getAddress().getStreet() != null
        && address.getAddress().getPostalcode() != null) {
      Query query = getSchemaPlaceQueryBuilder().getExactMatchSuggestQueryByAddress(address);
      TopDocs topDocs = searcher.search(query, hitLen);
      docIds = LuceneDocHelper.getDocIds(topDocs);
    }
    return docIds;

  }

  public List<Integer> suggestImportantAirport(String name, List<String> chain, GeoAdminArea area,
      Collection<String> categories, int hitLen) throws Exception {
    Query query = getSchemaPlaceQueryBuilder().getAirportExactPrefixSuggestQuery(name, chain, area,
        categories);
    TopDocs topDocs = searcher.search(query, hitLen);
    return LuceneDocHelper.getDocIds(topDocs);
  }

  public List<Integer> suggestImportantAirportAllField(String name) throws Exception {
    Query query = getSchemaPlaceQueryBuilder().getImportantAirportAllFieldSuggestQuery(name);
    // Recall is fixed at RECALL_SIZE (200) here rather than taken from the caller.
    TopDocs topDocs = searcher.search(query, RECALL_SIZE);
    return LuceneDocHelper.getDocIds(topDocs);
  }

  public List<POI> retrievePois(Map<Integer, MatchType> docScores, Locale locale)
      throws IOException {
    return retrievePois(docScores, new Doc2PoiHelper(locale));
  }
  
  public List<POI> retrievePois(Map<Integer, MatchType> docScores, LanguageContext langCtx, String name, String area)
      throws IOException {
    return retrievePois(docScores, new Doc2PoiHelper(langCtx, name, area));
  }

  public List<POI> retrievePois(Map<Integer, MatchType> docScores, LanguageContext lanCtx)
      throws IOException {
    return retrievePois(docScores, new Doc2PoiHelper(lanCtx));
  }

  /**
   * Output order follows the iteration order of docScores, and each entry's MatchType is passed to
   * the helper; documents whose converted POI has a null or empty name are dropped, so the result
   * can be shorter than the map.
   */
  public List<POI> retrievePois(Map<Integer, MatchType> docScores, Doc2PoiHelper helper)
      throws IOException {

    // Returns a new mutable list for null or empty input, unlike the collection variant below.
    if (docScores == null || docScores.isEmpty())
      return new ArrayList<POI>();

    List<POI> pois = new ArrayList<POI>();
    for (Map.Entry<Integer, MatchType> docEntry : docScores.entrySet()) {
      int docId = docEntry.getKey();
      Document doc = searcher.doc(docId);
      if (doc == null)
        continue;
      POI poi = helper.doc2Poi(doc, docEntry.getValue());
      if (StringUtils.isNotEmpty(poi.getName()))
        pois.add(poi);
    }

    return pois;
  }

  public POI retrievePoi(Integer docId, Doc2PoiHelper helper) throws IOException {
    Document doc = searcher.doc(docId);
    if (doc == null) {
      return null;
    }
    return helper.doc2Poi(doc, null);
  }

  public List<POI> retrievePois(Collection<Integer> docIds, Locale locale) throws IOException {
    return retrievePois(docIds, new Doc2PoiHelper(locale));
  }

  public List<POI> retrievePois(Collection<Integer> docIds, LanguageContext langCtx) throws IOException {
    return retrievePois(docIds, new Doc2PoiHelper(langCtx));
  }
  
  public List<POI> retrievePois(Collection<Integer> docIds, LanguageContext langCtx, String serviceId, String serviceProvider) throws IOException {
    return retrievePois(docIds, new Doc2PoiHelper(langCtx, serviceId, serviceProvider));
  }

  /**
   * Keeps POIs even with an empty name and passes a null MatchType; null or empty input yields the
   * immutable Collections.emptyList, so callers must not add to the result.
   */
  public List<POI> retrievePois(Collection<Integer> docIds, Doc2PoiHelper helper)
      throws IOException {

    if (docIds == null || docIds.isEmpty())
      return Collections.emptyList();

    List<POI> pois = new ArrayList<POI>();
    for (int docId : docIds) {
      Document doc = searcher.doc(docId);
      if (doc == null)
        continue;
      POI poi = helper.doc2Poi(doc, null);
      pois.add(poi);
    }

    return pois;
  }

  public GeoCode getPOILocation(Integer docId) throws IOException {
    Document doc = searcher.doc(docId, LAT_LON_FIELDS);
    if (doc == null) {
      return null;
    }

    // Both fields are parsed as Integer, so a missing or non-integer LATITUDE or LONGITUDE makes
    // Integer.valueOf throw NumberFormatException.
    return new GeoCode(Integer.valueOf(doc.get("LATITUDE")),
        Integer.valueOf(doc.get("LONGITUDE")));
  }

  public List<SourceGroupPoi> retrieveGroupPois(List<Integer> docIds) throws IOException {

    if (docIds == null || docIds.isEmpty()) {
      return Collections.emptyList();
    }

    // Sized for the full input; skipped null documents simply leave it shorter.
    List<SourceGroupPoi> pois = new ArrayList<SourceGroupPoi>(docIds.size());
    // One helper, built without locale or language context, is reused for every document in the
    // list.
    Doc2PoiHelper helper = new Doc2PoiHelper();
    for (int docId : docIds) {
      Document doc = searcher.doc(docId, GROUP_FIELDS);
      if (doc == null) {
        continue;
      }

      pois.add(helper.doc2SourceGroupPoi(doc));
    }

    return pois;
  }

  /**
   * Opens the reader first, then loads the group configuration from a path built from the current
   * region, so Region must already be set; with a region named R the path is
   * search/R/group.properties.
   */
  public synchronized void initialize() throws IOException {

    if (isIntialized)
      return;

    DirectoryReader reader = DirectoryReader.open(FSDirectory.open(indexPath));
    this.searcher = new IndexSearcher(reader);
    boolean configLoaded = false;
    // The flag plus finally, rather than a catch, lets the original configuration exception
    // propagate unchanged while still closing the reader and nulling the searcher; isIntialized
    // then stays false, so a later initialize starts over.
    try {
    
    GroupPoiConfig.initialize("search/" + Region.getCurrentRegion().name() + "/group.properties");
      configLoaded = true;
    } finally {
      if (!configLoaded) {
        this.searcher = null;
        reader.close();
      }
    }
    isIntialized = true;
  }

  /**
   * Closes the index reader, retrying once if the first close fails.
   */
  public synchronized void release() throws IOException {

    // After a successful release both fields are reset, so initialize can reopen the index; if the
    // second close attempt also fails the exception propagates and the searcher and flag are left
    // as they were.
    if (!isIntialized)
      return;

    if (this.searcher != null) {

      try {
        // IndexSearcher has no close of its own, so the underlying reader opened in initialize is
        // closed here.
        this.searcher.getIndexReader().close();
      } catch (IOException ex) {
        try {
          this.searcher.getIndexReader().close();
        } catch (IOException ioEx) {
          throw ioEx;
        }
      }
    }

    this.searcher = null;

    isIntialized = false;
  }

  @Override
  public String getVersion() {
    return this.version;
  }

  public List<Integer> retrieveDocs(Query query) throws IOException {
    // Defaults recall to RECALL_SIZE (200).
    return retrieveDocs(query, RECALL_SIZE);
  }
  
  public List<Integer> retrieveDocs(Query query, int hitLen) throws IOException {
    TopDocs topDocs = searcher.search(query, hitLen);
    return LuceneDocHelper.getDocIds(topDocs);
  }

  /**
   * Search for all documents that match the query and return list of docIDs. BE CAREFUL!!! This
   * will not cap the custom parameter.
   * 
   * @param query
   * @return docIDs that match the query
   * @throws IOException
   */
  public List<Integer> retrieveAllDocs(Query query) throws IOException {
    // Memory grows with the number of matches because every matching id is kept.
    DocIdsCollector collector = new DocIdsCollector();
    searcher.search(query, collector);
    return collector.getIds();
  }

  /**
   * Search with query till the query using up the defined limit; the hits collected so far are
   * returned when the time limit is exceeded.
   * 
   * @param query
   * @param numHits
   * @param timeLimit
   * @throws IOException
   */
  public List<Integer> retrieveDocsWithTimeLimit(Query query, int numHits, long timeLimit)
      throws IOException {

    TopScoreDocCollector collector = TopScoreDocCollector.create(numHits, false);
    // Clock in milliseconds: get returns the current wall time plus whatever has been added
    // through addAndGet. With timeLimit 50, a document reached more than 50 ms after collection
    // starts makes TimeLimitingCollector throw TimeExceededException.
    Counter clock = new Counter() {
      long delta = 0;

      @Override
      public long addAndGet(long delta) {
        this.delta += delta;
        return get();
      }

      @Override
      public long get() {
        return System.currentTimeMillis() + delta;
      }
    };

    TimeLimitingCollector timeLimitingCollector = new TimeLimitingCollector(collector, clock,
        timeLimit);

    try {
      searcher.search(query, timeLimitingCollector);
    } catch (TimeExceededException e) {
      // keep the partial results collected before the timeout
    }

    // After a timeout this holds only the best hits among documents seen before the cutoff, so
    // higher-scoring later documents can be missing.
    return LuceneDocHelper.getDocIds(collector.topDocs());
  }

  /**
   * Same timing setup as retrieveDocsWithTimeLimit, but the timeout escapes and the caller
   * receives no partial results.
   */
  public List<Integer> searchDocsWithTimeLimitThrowsException(Query query, int numHits,
      long timeLimit) throws TimeExceededException, IOException {

    TopScoreDocCollector collector = TopScoreDocCollector.create(numHits, false);
    Counter clock = new Counter() {
      long delta = 0;

      @Override
      public long addAndGet(long delta) {
        this.delta += delta;
        return get();
      }

      @Override
      public long get() {
        return System.currentTimeMillis() + delta;
      }
    };

    TimeLimitingCollector timeLimitingCollector = new TimeLimitingCollector(collector, clock,
        timeLimit);

    searcher.search(query, timeLimitingCollector);

    return LuceneDocHelper.getDocIds(collector.topDocs());
  }

  public boolean hasHit(Query query) throws IOException {
    ExistsCollector collector = new ExistsCollector();
    searcher.search(query, collector);
    return collector.exists();
  }

  public int hitNum(Query query) throws IOException {
    // Counts every match without keeping scores or ids, so cost grows with the hit count but
    // memory does not.
    TotalHitCountCollector collector = new TotalHitCountCollector();
    searcher.search(query, collector);
    return collector.getTotalHits();
  }
  
  public int hitNum(Query query, int maxAllowed) throws IOException {
    LimitedTotalHitCountCollector collector = new LimitedTotalHitCountCollector(maxAllowed);
    searcher.search(query, collector);
    return collector.getTotalHits();
  }

  /**
   * States with a null name are skipped; if none remain, false is returned without searching. The
   * query requires a NAME_EXACT match on one of poiName and a STATE match on one of the remaining
   * state names; for states with names [null, S] only S is used.
   */
  public boolean containsPOI(Set<String> poiName, List<State> state) {
    List<String> stateString = new ArrayList<>();
    for (State str : state) {
      if (str.getName() == null) {
        continue;
      }
      stateString.add(str.getName());
    }
    if (null == stateString || stateString.isEmpty()) {
      return false;
    }
    ExistsCollector collector = new ExistsCollector();

    try {
      BooleanQuery query = new BooleanQuery();
      query.add(this.getSchemaPlaceQueryBuilder().getExactMatchQuery(poiName,
          "NAME_EXACT"), Occur.MUST);
      if (null != stateString && !stateString.isEmpty()) {
        query.add(this.getSchemaPlaceQueryBuilder().getExactMatchQuery(stateString,
            "STATE"), Occur.MUST);
      }
      searcher.search(query, collector);
    } catch (IOException e) {
      e.printStackTrace();
      return false;
    }

    return collector.exists();
  }

  /**
   * Static access to the builder singleton that every query-building method here goes through.
   */
  public static SchemaPlaceQueryBuilder getSchemaPlaceQueryBuilder() {
    return SchemaPlaceQueryBuilder.getInstance();
  }
  
  /**
   * Exposes the live searcher; it is null before initialize and after release.
   */
  public IndexSearcher getIndexSearcher(){
    return this.searcher;
  }

  /**
   * Exact brand match using a word suggestion response.
   * @param response
   * @param categoryValues
   * @param hitLen
   * @throws IOException 
   * @throws TimeExceededException 
   */
  public Collection<? extends Integer> suggestBrandExactMatch(WordSuggestionResponse response,
      List<String> categoryValues, int hitLen) throws TimeExceededException, IOException {
    Query query = getSchemaPlaceQueryBuilder().getBrandExactWordSuggestQuery(response, categoryValues);
    // No query from the builder means nothing to search, so an empty list is returned without
    // touching the index.
    if (query == null) {
      return new ArrayList<>();
    }
    return searchDocsWithTimeLimitThrowsException(query, hitLen, AUTOSUGGEST_TIMEOUT);
  }

}
