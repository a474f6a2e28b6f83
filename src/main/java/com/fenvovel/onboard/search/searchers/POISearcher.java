/*
 * Answers point-of-interest lookups against Lucene indexes held open in memory, keyed by index
 * path, where each area has a static and a volatile searcher slot. initialize opens the configured
 * static areas and merges any landmark indexes not already open into one area named landmark. It
 * then loads additional indexes into a hot-update area, which getModifiedIndexArea puts ahead of
 * the caller's areas in each search that takes a collection of areas. The suggest and search
 * methods mostly ask SchemaPlaceQueryBuilder for a query and pass it to a retrieveDocs, hitNum or
 * hasHit variant; these differ in how they cap results: per area, across areas, by a caller's
 * collector or by a time limit. The retrievePois family turns matched documents into POI objects
 * through Doc2PoiHelper. Before initialize there is no searcher map, so most retrieval methods
 * return null, false or zero; after release the map is empty and they return empty results.
 */
package com.fenvovel.onboard.search.searchers;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.datatypes.GeoAdminArea;
import com.fenvovel.onboard.commons.datatypes.MatchType;
import com.fenvovel.onboard.commons.datatypes.POI;
import com.fenvovel.onboard.commons.datatypes.PoiImportance;
import com.fenvovel.onboard.commons.datatypes.ServiceFactoryInitializationObject;
import com.fenvovel.onboard.commons.datatypes.State;
import com.fenvovel.onboard.commons.datatypes.UniqueDocId;
import com.fenvovel.onboard.commons.request.LanguageContext;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexArea;
import com.fenvovel.onboard.commons.utils.Doc2PoiHelper;
import com.fenvovel.onboard.commons.utils.FieldInfosHelper;
import com.fenvovel.onboard.commons.utils.LuceneQueryHelper;
import com.fenvovel.onboard.commons.utils.group.GroupPoiConfig;
import com.fenvovel.onboard.commons.utils.group.SourceGroupPoi;
import com.fenvovel.onboard.index.places.poi.PoiIndexSchema.ATTRIBUTE;
import com.fenvovel.onboard.index.utils.Versions;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.address.helper.IndexAreaConfigHelper;
import com.fenvovel.onboard.search.autosuggest.rank.config.RankingConfig;
import com.fenvovel.onboard.search.places.commons.PlaceSearchQueryHelper;
import com.fenvovel.onboard.search.wordsuggestion.datatype.WordSuggestionResponse;
import com.fenvovel.query.knowledge.cqu.DictBasedQueryIdentifier;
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.MultiFields;
import org.apache.lucene.index.MultiReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MatchedTermTopScoreDocCollector;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TimeLimitingCollector;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.TopScoreDocCollector;
import org.apache.lucene.search.TotalHitCountCollector;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Bits;
import org.apache.lucene.util.Counter;

/**
 * initialize and release are synchronized on this instance, while the searches and
 * updateAdditionalIndexes are not, so a hot update can replace the update area while other threads
 * are searching.
 */
public class POISearcher implements Searcher {
    /**
     * Default number of top hits fetched from each index area separately, so a search over three
     * areas can return up to 600 documents.
     */
    public static final int RECALL_SIZE = 200;
    public static final int RECALL_SIZE_FUZZY = 100;
    /**
     * Key under which the hot-update searcher is stored in areaSearchers; it is also the index
     * path of hotUpdateIndexArea, so path-based area lookups find that searcher.
     */
    private static final String HOT_UPDATE_INDEX_AREA_NAME = "update";
    /**
     * Maps an index path, or the names landmark and update, to searchers indexed by ATTRIBUTE
     * ordinal. The STATIC slot serves nearly every query, and the VOLATILE slot serves
     * retrieveVolatileDocs, retrieveVolatileDocument and getDataReaders. Being a HashMap, it gives
     * no fixed order to methods that walk all areas.
     */
    private Map<String, IndexSearcher[]> areaSearchers;
    private boolean isInitialized = false;

    private String version;

    /**
     * Stored fields loaded by retrieveLocationDocs, so that only the coordinates of each hit are
     * read from the index.
     */
    private Set<String> LAT_LON_FIELDS = new HashSet<String>(Arrays.asList(new String[]{
            "LATITUDE", "LONGITUDE"}));

    /**
     * Autosuggest time budget, read once from the RankingConfig singleton when the class loads.
     * The clocks in the time-limited searches count System.currentTimeMillis, so the budget is
     * taken as milliseconds.
     */
    public static final long AUTOSUGGEST_TIMEOUT = RankingConfig.getInstance().getAutoSuggestQueryTimeOut();

    /**
     * Synthetic area whose index path is landmark; it is set only when initialize found landmark
     * indexes that were not already opened as static areas.
     */
    private IndexArea landmarkArea;

    private ServiceFactoryInitializationObject initObject;

    /**
     * Set on the first hot update that yields a searcher; from then on getModifiedIndexArea puts
     * it ahead of every requested area list.
     */
    private IndexArea hotUpdateIndexArea = null;

    private List<String> poiExcludeList = new ArrayList<String>();

    /**
     * POI id, then core name, then document number, for documents whose UPDATE_STATUS is UPDATED;
     * filled by the map-taking populatePreferPoiDoc, which clears it first.
     */
    private Map<String, Map<String, Integer>> updatedPoiIdToCoreToDocId = new HashMap<String, Map<String, Integer>>();

    /**
     * POI id to the names of the cores in which that id is marked DELETED; filled in the same pass
     * as updatedPoiIdToCoreToDocId.
     */
    private Map<String, Set<String>> deletedPoiIdToCore = new HashMap<String, Set<String>>();

    /**
     * POI id, or PERMANENT_ID when the id is blank, mapped to the stored document from the
     * additional indexes; it is rebuilt from scratch on each hot update.
     */
    private Map<String, Document> preferPoiIdToDoc = new HashMap<String, Document>();

    public POISearcher(ServiceFactoryInitializationObject initObject) {
        this.initObject = initObject;
        // Only the version is read at construction; no index is opened until initialize runs.
        version = Versions.readVersion(new File(initObject.getPoiIndexPath()));
    }


    public boolean isInitialized() {
        return isInitialized;
    }


    public List<Document> searchCategory(Collection<IndexArea> staticIndexList, int categoryCode,
                                         List<String> catSubCatIds, GeoAdminArea geoAdminAreaList)
            throws Exception {
        // Wraps the single code in a list and applies the default recall of 200 per area.
        return searchCategories(staticIndexList, Arrays.asList(categoryCode), catSubCatIds, geoAdminAreaList);
    }


    public List<Document> searchCategories(Collection<IndexArea> staticIndexList, Collection<Integer> categoryCodes,
                                           List<String> catSubCatIds, GeoAdminArea geoAdminAreaList)
            throws Exception {
        return searchCategories(staticIndexList, categoryCodes, catSubCatIds, geoAdminAreaList,
                RECALL_SIZE);
    }

    public List<Document> searchCategories(Collection<IndexArea> staticIndexList, Collection<Integer> categoryCodes,
                                           List<String> geoAdminAreaList, GeoAdminArea geoAdminArea, int recallSize)
            throws Exception {
        // Builds a category-id query limited by the admin list and admin area, then takes the top
        // recallSize hits from each area, so the result can hold more than recallSize documents.
        return retrieveDocs(staticIndexList, getSchemaPlaceQueryBuilder().getCategoryIdSearchQuery(categoryCodes,
                geoAdminAreaList, geoAdminArea), recallSize);
    }

    public List<Document> suggestCategories(Collection<IndexArea> staticIndexList, Collection<Integer> categoryCodes,
                                            List<String> geoAdminAreaList, GeoAdminArea geoAdminArea, int recallSize)
            throws Exception {
        // Same flow as searchCategories, but uses the builder's suggest-style category query.
        return retrieveDocs(staticIndexList, getSchemaPlaceQueryBuilder().getCategoryIdSuggestQuery(categoryCodes,
                geoAdminAreaList, geoAdminArea), recallSize);
    }

    public List<Document> suggestCategoriesWithStreet(Collection<IndexArea> staticIndexList,
                                                      Collection<Integer> categoryCodes, String streetName,
                                                      List<String> geoAdminAreaList, GeoAdminArea geoAdminArea, int recallSize)
            throws Exception {
        // Adds the street name to the category suggest query; recallSize again applies per area,
        // not to the total.
        return retrieveDocs(staticIndexList, getSchemaPlaceQueryBuilder().getCategoryIdStreetSuggestQuery(categoryCodes,
                streetName, geoAdminAreaList, geoAdminArea), recallSize);
    }

    public List<Document> suggestGlobalLandmark(Collection<IndexArea> staticIndexList, String landmarkName,
                                                List<String> geoAdminAreaList, GeoAdminArea geoAdminArea, int recallSize)
            throws Exception {
        // Global landmark lookup by exact prefix, with no language argument, unlike
        // suggestLandmark below.
        return retrieveDocs(staticIndexList, getSchemaPlaceQueryBuilder()
                .getGlobalLandmarkExactPrefixSuggestQuery(landmarkName, geoAdminAreaList, geoAdminArea), recallSize);

    }

    public List<Document> suggestLandmark(Collection<IndexArea> staticIndexList, String landmarkName,
                                          List<String> geoAdminAreaList, GeoAdminArea geoAdminArea, Collection<String> languageName, int recallSize)
            throws Exception {
        // Passes the language names to the builder so the prefix match can be limited to those
        // languages.
        return retrieveDocs(staticIndexList, getSchemaPlaceQueryBuilder()
                .getLandmarkExactPrefixSuggestQuery(landmarkName, geoAdminAreaList, geoAdminArea, languageName), recallSize);

    }

    public List<Document> suggestAdminLandmarkByPrefix(Collection<IndexArea> staticIndexList, String landmarkName,
                                                       List<String> geoAdminAreaList, GeoAdminArea geoAdminArea, Collection<String> languageName, int recallSize)
            throws Exception {
        // First attempt uses the ordinary admin-landmark prefix query across the requested areas.
        List<Document> result = retrieveDocs(staticIndexList, getSchemaPlaceQueryBuilder()
                .getAdminLandmarkPrefixSuggestQuery(landmarkName, geoAdminAreaList, geoAdminArea, languageName), recallSize);
        // Falls back to the special prefix query only when all three hold: the first query found
        // nothing, the name has exactly two characters, and ENG is not among the languages. For
        // example, a two-character name with only non-English languages and no hits runs a second
        // search.
        if (result.isEmpty() && landmarkName.length() == 2 && !languageName.contains("ENG")) {
            result = retrieveDocs(staticIndexList, getSchemaPlaceQueryBuilder()
                    .getAdminLandmarkSpecialPrefixSuggestQuery(landmarkName, geoAdminAreaList, geoAdminArea,
                            languageName), recallSize);
        }
        return result;

    }

    public List<Document> suggestBrandAllFieldByPrefix(Collection<IndexArea> staticIndexList, String searchTerm,
                                                       SearchMode mode, Collection<String> languages, List<String> geoAdminAreaList, GeoAdminArea geoAdminArea,
                                                       Collection<String> brandExactMatch, int size, boolean useReverseQueryMode) throws
            TimeLimitingCollector.TimeExceededException, IOException, SearchFlowException {
        // Uses the shared autosuggest timeout. A timeout here propagates as TimeExceededException
        // instead of producing partial results.
        return searchDocsWithTimeLimitThrowsException(staticIndexList, getSchemaPlaceQueryBuilder()
                .getBrandAllFieldByPrefixSuggestQuery(searchTerm, mode, languages, geoAdminAreaList, geoAdminArea, brandExactMatch, useReverseQueryMode),
                size, AUTOSUGGEST_TIMEOUT);
    }

    public List<Document> suggestBrandAllFieldWithAdminByPrefix(Collection<IndexArea> staticIndexList, String searchTerm,
                                                                SearchMode mode, Collection<String> languages, int recallSize, boolean useReverseQueryMode) throws Exception {

        // Both clauses are MUST, so a document needs to match the brand prefix query and also
        // carry IMPORTANCE exactly equal to the POPULARCATEGORY enum name.
        BooleanQuery query = new BooleanQuery();
        query.add(getSchemaPlaceQueryBuilder().getBrandAllFieldWithAdminByPrefixSuggestQuery(searchTerm, mode, languages, useReverseQueryMode),
                BooleanClause.Occur.MUST);
        query.add(new TermQuery(new Term("IMPORTANCE", PoiImportance.POPULARCATEGORY.name())),
                BooleanClause.Occur.MUST);
        // No time limit here; each area contributes up to recallSize documents.
        return retrieveDocs(staticIndexList, query, recallSize);
    }

    public List<Document> suggestBrandByPrefix(Collection<IndexArea> staticIndexList, Collection<String> languages,
                                               List<String> geoAdminAreaList, GeoAdminArea geoAdminArea, Collection<String> brandExactMatch, int recallSize) throws
            Exception {
        // Resolves to NAME_EXACT_CUST if any opened index has that field, and otherwise to an
        // empty string; the builder receives whichever value was found.
        String field = getSuggestField("NAME_EXACT_CUST");
        List<Document> result = retrieveDocs(
                staticIndexList,
                getSchemaPlaceQueryBuilder().getBrandExactPrefixSuggestQuery(languages, geoAdminAreaList, geoAdminArea,
                        brandExactMatch, field), recallSize);
        // Second try with the special exact prefix query, run only when the first query found
        // nothing in any requested area.
        if (result.isEmpty()) {
            result = retrieveDocs(staticIndexList, getSchemaPlaceQueryBuilder().getBrandSpecialExactPrefixSuggestQuery(
                    languages, geoAdminAreaList, geoAdminArea, brandExactMatch, field), recallSize);
        }
        return result;
    }

    public List<Document> suggestBrandStreetByPrefix(Collection<IndexArea> staticIndexList,
                                                     Collection<String> languages,
                                                     List<String> geoAdminAreaList,
                                                     GeoAdminArea geoAdminArea,
                                                     Collection<String> brandExactMatch,
                                                     int recallSize) throws Exception {
        // Same field probe as the other brand suggestions; the street variant has no fallback
        // query.
        String field = getSuggestField("NAME_EXACT_CUST");
        return retrieveDocs(staticIndexList, getSchemaPlaceQueryBuilder()
                .getBrandStreetExactPrefixSuggestQuery(languages, geoAdminAreaList, geoAdminArea,
                        brandExactMatch, field), recallSize);
    }

    /**
     * Checks each area's STATIC reader in map order and stops at the first one holding the field.
     * It reads areaSearchers without a null check, so it must be called after initialize.
     */
    private String getSuggestField(String fieldRawName) {
        String field = "";
        for (IndexSearcher[] sh : areaSearchers.values()) {
            if (FieldInfosHelper.docContainsFieldName(sh[ATTRIBUTE.STATIC.ordinal()], fieldRawName)) {
                field = fieldRawName;
                break;
            }
        }
        return field;
    }

    public List<Document> suggestExactBrand(Collection<IndexArea> staticIndexList,
                                            Collection<String> languages,
                                            List<String> geoAdminAreaList,
                                            GeoAdminArea geoAdminArea,
                                            Collection<String> brandExactMatch, int recallSize) throws Exception {
        // The exact brand query also receives the probed field name.
        String field = getSuggestField("NAME_EXACT_CUST");
        return retrieveDocs(staticIndexList, getSchemaPlaceQueryBuilder()
                .getExactBrandQuery(languages, geoAdminAreaList, geoAdminArea, brandExactMatch, field), recallSize);
    }

    public List<Document> suggestAdminBrandByPrefix(Collection<IndexArea> staticIndexList, String brandName,
                                                    List<String> geoAdminAreaList, GeoAdminArea geoAdminArea,
                                                    Collection<String> languages, int recallSize) throws Exception {
        List<Document> result;
        String field = getSuggestField("NAME_EXACT_CUST");
        result = retrieveDocs(staticIndexList, getSchemaPlaceQueryBuilder()
                .getAdminBrandPrefixSuggestQuery(brandName, geoAdminAreaList, geoAdminArea, languages, field), recallSize);
        // Same fallback rule as suggestAdminLandmarkByPrefix: no hits, a two-character brand name,
        // and no ENG language.
        if (result.isEmpty() && brandName.length() == 2 && !languages.contains("ENG")) {
            result = retrieveDocs(staticIndexList, getSchemaPlaceQueryBuilder()
                    .getAdminBrandSpecialPrefixSuggestQuery(brandName, geoAdminAreaList, geoAdminArea, languages,
                            field), recallSize);
        }
        return result;
    }

    public List<Document> suggestBrandByPrefix(Collection<IndexArea> staticIndexList, Collection<String> languages,
                                               Collection<String> brandExactMatch, int recallSize) throws Exception {
        // Passes null for both admin filters to the full overload.
        return suggestBrandByPrefix(staticIndexList, languages, null, null, brandExactMatch, recallSize);
    }


    public List<Document> searchByPoiId(Collection<IndexArea> staticIndexList, String poiId)
            throws Exception {
        // A recall of one applies per area. An id present in both the hot-update area and a static
        // area therefore yields two documents, with the hot-update one first.
        return retrieveDocs(staticIndexList, LuceneQueryHelper.createTermQuery(poiId, "ID"), 1);
    }

    public List<Document> searchByPoiId(String poiId)
            throws Exception {
        // Searches every opened area, including landmark and update, taking at most one hit from
        // each, in HashMap order.
        return retrieveDocs(LuceneQueryHelper.createTermQuery(poiId, "ID"), 1);
    }


    public List<Document> searchByPvId(Collection<IndexArea> staticIndexList, String poiId)
            throws Exception {
        // Collects every match in each requested area, with no recall cap.
        return retrieveAllDocs(staticIndexList, LuceneQueryHelper.createTermQuery(poiId, "PV_ID"));
    }

    public List<Document> searchByAddress(Collection<IndexArea> staticIndexList, GeoCodedAddress geoCodedAddress, int recallSize)
            throws Exception {
        List<Document> result = new ArrayList<Document>();
        // Door, street and postal code must all be non-null; otherwise no search runs and an empty
        // list is returned.
        if (geoCodedAddress.getAddress().getDoor() != null
                && geoCodedAddress.getAddress().getStreet() != null
                && geoCodedAddress.getAddress().getPostalcode() != null) {
            result = retrieveDocs(staticIndexList,
                    getSchemaPlaceQueryBuilder().getExactMatchSuggestQueryByAddress(geoCodedAddress),
                    recallSize);
        }
        return result;
    }


    public List<Document> suggestImportantAirport(Collection<IndexArea> staticIndexList, String airportName,
                                                  List<String> geoAdminAreaList, GeoAdminArea geoAdminArea,
                                                  Collection<String> languages, int recallSize) throws Exception {
        // Airport lookup by exact prefix, limited by admin filters and languages, with per-area
        // recall.
        return retrieveDocs(staticIndexList, getSchemaPlaceQueryBuilder().getAirportExactPrefixSuggestQuery
                (airportName, geoAdminAreaList, geoAdminArea, languages), recallSize);
    }

    public List<Document> suggestImportantAirportAllField(Collection<IndexArea> staticIndexList, String queryText)
            throws Exception {
        // The recall is fixed at RECALL_SIZE per area; the caller cannot change it.
        return retrieveDocs(staticIndexList, getSchemaPlaceQueryBuilder()
                .getImportantAirportAllFieldSuggestQuery(queryText), RECALL_SIZE);
    }

    public List<POI> retrievePois(Map<Document, MatchType> documents, Locale locale) throws IOException {
        // Builds a fresh Doc2PoiHelper for the locale on each call.
        return retrievePois(documents, new Doc2PoiHelper(locale));
    }

    public List<POI> retrievePois(Map<Document, MatchType> documents, LanguageContext languageContext, String locationSource, String reverseGeoCodeSource) throws IOException {
        return retrievePois(documents, new Doc2PoiHelper(languageContext, locationSource, reverseGeoCodeSource));
    }

    public List<POI> retrievePois(Map<Document, MatchType> documents, LanguageContext languageContext) throws IOException {
        return retrievePois(documents, new Doc2PoiHelper(languageContext));
    }

    /**
     * Converts each entry with its match type, in the map's iteration order.
     */
    public List<POI> retrievePois(Map<Document, MatchType> documents, Doc2PoiHelper doc2PoiHelper) throws IOException {
        List<POI> pois = new ArrayList<POI>();
        // Null or empty input gives an empty list.
        if (documents != null && !documents.isEmpty()) {
            for (Entry<Document, MatchType> docEntry : documents.entrySet()) {
                POI poi = doc2PoiHelper.doc2Poi(docEntry.getKey(), docEntry.getValue());
                // POIs whose name is blank are dropped, so the result can be shorter than the
                // input.
                if (StringUtils.isNotBlank(poi.getName())) {
                    pois.add(poi);
                }
            }
        }
        return pois;
    }

    public POI retrievePoi(Document document, Doc2PoiHelper doc2PoiHelper) throws IOException {
        // Passes a null match type, as the Collection-based conversions also do.
        return doc2PoiHelper.doc2Poi(document, null);
    }

    public List<POI> retrievePois(Collection<Document> documents, Locale locale) throws IOException {
        return retrievePois(documents, new Doc2PoiHelper(locale));
    }

    public List<POI> retrievePois(Collection<Document> documents, LanguageContext languageContext) throws IOException {
        return retrievePois(documents, new Doc2PoiHelper(languageContext));
    }

    /**
     * Resolves each UniqueDocId to its document before converting.
     */
    public List<POI> retrievePoisById(Collection<UniqueDocId> docIds, LanguageContext languageContext) throws IOException {
        List<Document> docs = new ArrayList<Document>();
        for (UniqueDocId docId : docIds) {
            Document doc = docId.doc();
            // Ids that resolve to null are skipped instead of failing the whole batch.
            if (null != doc) {
                docs.add(doc);
            }
        }
        return retrievePois(docs, new Doc2PoiHelper(languageContext));
    }

    public List<POI> retrievePois(Collection<Document> documents, LanguageContext languageContext, String locationSource, String reverseGeoCodeSource) throws IOException {
        return retrievePois(documents, new Doc2PoiHelper(languageContext, locationSource, reverseGeoCodeSource));
    }

    public List<POI> retrievePois(Collection<Document> documents, Doc2PoiHelper documentConvertHelper) throws IOException {

        List<POI> pois = new ArrayList<POI>();
        if (documents != null && !documents.isEmpty()) {
            for (Document doc : documents) {
                // There is no match type for plain documents, so null is passed; blank-named POIs
                // are dropped below, as in the map variant.
                POI poi = documentConvertHelper.doc2Poi(doc, null);
                if (StringUtils.isNotBlank(poi.getName())) {
                    pois.add(poi);
                }
            }
        }
        return pois;
    }

    /**
     * A null document yields null.
     */
    public GeoCode getPOILocation(Document document) throws IOException {
        if (document == null) {
            return null;
        }

        // A missing or non-numeric LATITUDE or LONGITUDE makes Integer.valueOf throw
        // NumberFormatException; the stored values are integers, not decimal degrees.
        return new GeoCode(Integer.valueOf(document.get("LATITUDE")), Integer.valueOf(
                document.get("LONGITUDE")));
    }

    public List<SourceGroupPoi> retrieveGroupPois(List<Document> docs) throws IOException {
        // Null or empty input returns the shared immutable empty list, so callers must not add to
        // it.
        if (docs == null || docs.isEmpty()) {
            return Collections.emptyList();
        }

        List<SourceGroupPoi> sourceGroupPois = new ArrayList<SourceGroupPoi>(docs.size());

        // Uses a helper built without locale or language context.
        Doc2PoiHelper doc2PoiHelper = new Doc2PoiHelper();
        for (Document doc : docs) {
            // Null entries are skipped, so the result can be shorter than docs.
            if (doc == null) {
                continue;
            }
            SourceGroupPoi sourceGroupPoi = doc2PoiHelper.doc2SourceGroupPoi(doc);
            sourceGroupPois.add(sourceGroupPoi);
        }
        return sourceGroupPois;
    }

    /**
     * With volatile indexes, opens the directory named volatile beside the static path: for a
     * static path /idx/de/static it opens /idx/de/volatile. Without them, both slots point to one
     * searcher over the static reader, so volatile lookups read static data.
     */
    private IndexSearcher[] initializeSearchers(File statPath, boolean hasVolatile) throws IOException {
        IndexSearcher[] searchers = new IndexSearcher[ATTRIBUTE.values().length];
        if (hasVolatile) {
            DirectoryReader staticReader = DirectoryReader.open(FSDirectory.open(statPath));
            searchers[ATTRIBUTE.STATIC.ordinal()] = new IndexSearcher(staticReader);

            DirectoryReader volatileReader = DirectoryReader.open(FSDirectory.open(new File(statPath.getParentFile(),
                    "volatile")));
            searchers[ATTRIBUTE.VOLATILE.ordinal()] = new IndexSearcher(volatileReader);
        } else {
            DirectoryReader staticReader = DirectoryReader.open(FSDirectory.open(statPath));
            searchers[ATTRIBUTE.STATIC.ordinal()] = searchers[ATTRIBUTE.VOLATILE.ordinal()] = new IndexSearcher(
                    staticReader);
        }

        return searchers;
    }

    /**
     * Combines several index directories into one MultiReader per slot so they are searched as a
     * single area. Document numbers then refer to the combined reader, not to any single
     * directory.
     */
    private IndexSearcher[] initializeSearchers(File[] statPaths, boolean hasVolatile) throws IOException {
        IndexSearcher[] searchers = new IndexSearcher[ATTRIBUTE.values().length];
        IndexReader[] staticReaders = new IndexReader[statPaths.length];

        if (hasVolatile) {
            for (int i = 0; i < statPaths.length; ++i) {
                staticReaders[i] = DirectoryReader.open(FSDirectory.open(statPaths[i]));
            }
            // The static MultiReader is built before the readers array is refilled with the
            // volatile readers.
            searchers[ATTRIBUTE.STATIC.ordinal()] = new IndexSearcher(
                    new MultiReader(staticReaders));

            for (int i = 0; i < statPaths.length; ++i) {
                staticReaders[i] = DirectoryReader.open(FSDirectory.open(new File(statPaths[i].getParentFile(),
                        "volatile")));
            }
            searchers[ATTRIBUTE.VOLATILE.ordinal()] = new IndexSearcher(
                    new MultiReader(staticReaders));
        } else {
            for (int i = 0; i < statPaths.length; ++i) {
                staticReaders[i] = DirectoryReader.open(FSDirectory.open(statPaths[i]));
            }
            // Without volatile indexes, one searcher fills both slots, as in the single-path
            // variant.
            searchers[ATTRIBUTE.STATIC.ordinal()] = searchers[ATTRIBUTE.VOLATILE.ordinal()] = new IndexSearcher(
                    new MultiReader(staticReaders));
        }

        return searchers;
    }

    /**
     * A second call returns at once, so readers are never opened twice for one initialization.
     */
    @Override
    public synchronized void initialize() throws IOException {
        if (isInitialized) {
            return;
        }

        // A new map replaces any earlier one; release only clears the old map.
        areaSearchers = new HashMap<String, IndexSearcher[]>();

        // open indexes
        List<IndexArea> volatileIndexes = initObject.getVolatileAreaList();
        // If the volatile list is non-empty, every static and landmark area opens a sibling
        // volatile directory, and each such directory must exist.
        boolean hasVolatileIndexes = volatileIndexes != null && !volatileIndexes.isEmpty();

        for (IndexArea indexArea : initObject.getStaticAreaList()) {
            File dir = new File(indexArea.getIndexPath());
            // Paths that are not directories are skipped without error, so searches that name such
            // an area later simply ignore it.
            if (dir.isDirectory()) {
                areaSearchers.put(indexArea.getIndexPath(), initializeSearchers(dir, hasVolatileIndexes));
            }
        }

        // open landmark indexes
        List<File> landmarkPaths = new ArrayList<File>(areaSearchers.size());
        for (IndexArea indexArea : initObject.getLandmarkAreaList()) {
            // if it's same index as static, do NOTHING
            if (!areaSearchers.containsKey(indexArea.getIndexPath())) {
                landmarkPaths.add(new File(indexArea.getIndexPath()));
            }
        }

        // All remaining landmark directories share one searcher under the key landmark.
        // landmarkArea carries that key as its index path, so getLandmarkAreas can be passed to
        // the area-scoped searches.
        if (!landmarkPaths.isEmpty()) {
            String landmarkName = "landmark";
            landmarkArea = new IndexArea();
            landmarkArea.setIndexPath(landmarkName);
            areaSearchers.put(landmarkName,
                    initializeSearchers(landmarkPaths.toArray(new File[landmarkPaths.size()]), hasVolatileIndexes));
        }

        // Runs after the static and landmark areas exist, and may add the update area.
        initAdditionalIndexes();

        // Loads the group settings from a path built from the current Region name. isInitialized
        // is set last, so if anything above throws, a later initialize starts over with a new map.
        GroupPoiConfig.initialize("search/" + Region.getCurrentRegion().name() + "/" + "group.properties");
        isInitialized = true;
    }

    /**
     * Replaces the hot-update searcher. The new searcher is put into the map before the old reader
     * is closed, so a search arriving between the two steps still finds a searcher. Any exception
     * is printed and swallowed; if it occurs while the new readers are opening, the previous
     * update area stays in place.
     */
    public void updateAdditionalIndexes(final List<File> addtionalPlaceIndexes) {
        try {
            IndexSearcher indexSearcher = getUpdatedIndexSearcher(addtionalPlaceIndexes);
            // A null searcher, from an empty path list or a failed MultiReader build, leaves the
            // existing update entry untouched.
            if (indexSearcher != null) {
                hotUpdateIndexArea = new IndexArea();
                hotUpdateIndexArea.setIndexPath(HOT_UPDATE_INDEX_AREA_NAME);
                // Both slots hold the same searcher, so volatile reads on this area see the update
                // data.
                IndexSearcher[] updatedIndexArea = new IndexSearcher[]{indexSearcher, indexSearcher};
                IndexSearcher[] previousIndexArea = areaSearchers.put(hotUpdateIndexArea.getIndexPath(), updatedIndexArea);
                if (previousIndexArea != null) {
                    // Only the STATIC slot is closed because both slots of the old entry hold the
                    // same searcher.
                    previousIndexArea[ATTRIBUTE.STATIC.ordinal()].getIndexReader().close();
                }

                // The PlaceSearchQueryHelper cache is cleared only after a new searcher has been
                // installed.
                PlaceSearchQueryHelper.clearCache();
            }

        } catch (Exception e) {
            System.out.println("exception when loading additional index" + e);
        }
    }

    /**
     * Keeps only configured paths that exist and are directories.
     */
    public void initAdditionalIndexes() {
        String[] addtionalPlaceIndexes = initObject.getAdditionalPlaceIndexes();
        List<File> initAdditionalIndexes = new ArrayList<File>();

        if (addtionalPlaceIndexes != null && addtionalPlaceIndexes.length > 0) {
            for (String alternativeIndex : addtionalPlaceIndexes) {
                File alternativeIndexFile = new File(alternativeIndex);
                if (alternativeIndexFile.exists() && alternativeIndexFile.isDirectory()) {
                    initAdditionalIndexes.add(alternativeIndexFile);
                }
            }
        }

        // An empty list still goes through updateAdditionalIndexes, which then clears
        // preferPoiIdToDoc and installs no searcher.
        updateAdditionalIndexes(initAdditionalIndexes);
    }

    /**
     * Returns null for an empty list, and also when building the MultiReader fails, after printing
     * a message.
     */
    private IndexSearcher initAdditionalIndexSearcher(List<IndexReader> indexReaders) {
        try {
            if (CollectionUtils.isNotEmpty(indexReaders)) {
                IndexReader[] indexReaderArray = indexReaders.toArray(new IndexReader[indexReaders.size()]);
                // With closeSubReaders set to true, closing this MultiReader also closes the
                // readers opened in getAdditionalIndexReaderList.
                MultiReader multiReader = new MultiReader(indexReaderArray, true);
                return new IndexSearcher(multiReader);
            }

        } catch (Exception e) {
            System.out.println("Error happens when init hot update index searcher..");
        }
        return null;
    }

    /**
     * Opens the directories in order. If one fails, the readers already opened are closed before
     * the exception is rethrown, so a partial set is never passed on.
     */
    private List<IndexReader> getAdditionalIndexReaderList(List<File> hotUpdateIndexPaths) throws Exception {
        List<IndexReader> additionalIndexReaderList = new ArrayList<IndexReader>();
        if (CollectionUtils.isNotEmpty(hotUpdateIndexPaths)) {
            try {
                for (File hotUpdateIndex : hotUpdateIndexPaths) {
                    IndexReader indexReader = DirectoryReader.open(FSDirectory.open(hotUpdateIndex));
                    additionalIndexReaderList.add(indexReader);
                }
            } catch (Exception e) {
                // the original failure is the one reported
                for (IndexReader openedReader : additionalIndexReaderList) {
                    IOUtils.closeQuietly(openedReader);
                }
                throw e;
            }
        }
        return additionalIndexReaderList;
    }


    /**
     * preferPoiIdToDoc is rebuilt from the new readers before they are wrapped in a searcher, so
     * the map is refreshed even if the searcher cannot be built.
     */
    private IndexSearcher getUpdatedIndexSearcher(List<File> additionalPlaceIndexes) throws Exception {
        List<IndexReader> indexReaders = getAdditionalIndexReaderList(additionalPlaceIndexes);
        populatePreferPoiDoc(indexReaders);
        return initAdditionalIndexSearcher(indexReaders);
    }

    /**
     * Visits every document number below maxDoc and skips deleted ones; null live docs means the
     * reader has no deletions. Later readers overwrite earlier entries with the same key: an id
     * present in the first and second index maps to the second index's document.
     */
    private void populatePreferPoiDoc(List<IndexReader> additionalReaders) {
        preferPoiIdToDoc.clear();
        for (IndexReader reader : additionalReaders) {
            Bits liveDocs = MultiFields.getLiveDocs(reader);
            for (int i = 0; i < reader.maxDoc(); i++) {
                if (liveDocs == null || liveDocs.get(i)) {
                    try {
                        Document doc = reader.document(i);
                        String poiID = doc.get("ID");
                        // A blank ID falls back to PERMANENT_ID as the map key.
                        if (StringUtils.isBlank(poiID)) {
                            poiID = doc.get("PERMANENT_ID");
                        }
                        preferPoiIdToDoc.put(poiID, doc);
                    } catch (IOException e) {
                        // A document that cannot be read is printed and skipped, and the loop
                        // continues.
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Same walk as the list overload, but per named core. Documents with UPDATE_STATUS UPDATED, in
     * any case, record core and document number; DELETED records only the core name; any other
     * status is ignored. Example: id 7 marked UPDATED at document 12 of core a gives {7: {a: 12}}.
     */
    private void populatePreferPoiDoc(Map<String, IndexReader> indexReaderMap) {
        updatedPoiIdToCoreToDocId.clear();
        deletedPoiIdToCore.clear();
        for (Map.Entry<String, IndexReader> indexReaderEntry : indexReaderMap.entrySet()) {
            String coreName = indexReaderEntry.getKey();
            IndexReader reader = indexReaderEntry.getValue();
            Bits liveDocs = MultiFields.getLiveDocs(reader);

            for (int i = 0; i < reader.maxDoc(); i++) {
                if (liveDocs == null || liveDocs.get(i)) {
                    try {
                        Document doc = reader.document(i);
                        String poiID = doc.get("ID");
                        if (StringUtils.isBlank(poiID)) {
                            poiID = doc.get("PERMANENT_ID");
                        }

                        String updateStatus = doc.get("UPDATE_STATUS");
                        if ("UPDATED".equalsIgnoreCase(updateStatus)) {
                            if (!updatedPoiIdToCoreToDocId.containsKey(poiID)) {
                                updatedPoiIdToCoreToDocId.put(poiID, new HashMap<String, Integer>());
                            }
                            // A repeated UPDATED id in the same core keeps the last document
                            // number seen.
                            updatedPoiIdToCoreToDocId.get(poiID).put(coreName, i);
                        } else if ("DELETED".equalsIgnoreCase(updateStatus)) {
                            if (!deletedPoiIdToCore.containsKey(poiID)) {
                                deletedPoiIdToCore.put(poiID, new HashSet<String>());
                            }
                            deletedPoiIdToCore.get(poiID).add(coreName);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Synchronized with initialize, and does nothing unless the searcher is initialized.
     */
    @Override
    public synchronized void release() throws IOException {
        if (!isInitialized) {
            return;
        }

        if (areaSearchers != null) {
            for (IndexSearcher[] indexSearcher : areaSearchers.values()) {
                for (IndexSearcher s : indexSearcher) {
                    s.getIndexReader().close();
                }
            }
        }
        // The map is emptied, not nulled, so later searches see no areas and return empty results
        // rather than null. landmarkArea and hotUpdateIndexArea keep their values.
        areaSearchers.clear();

        isInitialized = false;
    }

    @Override
    public String getVersion() {
        return version;
    }

    /**
     * retrieve maximum 200 docs from each index area
     */
    public List<Document> retrieveDocs(Collection<IndexArea> indexs, Query query) throws IOException {
        return retrieveDocs(indexs, query, RECALL_SIZE);
    }

    /**
     * retrieve maximum <code>recallSize</code> docs from each index area
     */
    public List<Document> retrieveDocs(Collection<IndexArea> indexs, Query query, int recallSize)
            throws IOException {
        // A null map, before initialize, gives null rather than an empty list.
        if (areaSearchers != null) {
            // The hot-update area, if any, is prepended, so its hits come first in the list.
            indexs = getModifiedIndexArea(indexs);
            List<Document> docs = new ArrayList<Document>();
            for (IndexArea indexArea : indexs) {
                if (!areaSearchers.containsKey(indexArea.getIndexPath())) {
                    continue;
                }
                IndexSearcher s = areaSearchers.get(indexArea.getIndexPath())[ATTRIBUTE.STATIC.ordinal()];
                // Each area contributes its own top recallSize hits, so the total can reach the
                // number of areas times recallSize. Scores from different areas are not merged or
                // re-ranked.
                ScoreDoc[] topDocs = s.search(query, recallSize).scoreDocs;
                for (ScoreDoc sd : topDocs) {
                    docs.add(s.doc(sd.doc));
                }
            }
            return docs;
        }

        return null;
    }

    public Set<String> retrieveDocIds(Query query, int recallSize) throws IOException {
        if (areaSearchers != null) {
            Set<String> docKeySet = new HashSet<String>();
            // Searches every opened area rather than a chosen subset; the update area is included
            // only because it is in the map.
            for (Map.Entry<String, IndexSearcher[]> searcherEntry : areaSearchers.entrySet()) {
                IndexSearcher s = searcherEntry.getValue()[ATTRIBUTE.STATIC.ordinal()];
                ScoreDoc[] topDocs = s.search(query, recallSize).scoreDocs;
                for (ScoreDoc sd : topDocs) {
                    // Keys join the area key and the per-area document number: area landmark and
                    // document 42 give landmark42, so equal numbers from different areas stay
                    // distinct.
                    docKeySet.add(searcherEntry.getKey() + sd.doc);
                }
            }
            return docKeySet;
        }

        return null;
    }

    /**
     * Only retrieve lat/lon fields
     * @param query Query
     * @param recallSize recall number
     * @return Doc list
     * @throws IOException
     */
    public List<Document> retrieveLocationDocs(Query query, int recallSize) throws IOException {
        // Walks all opened areas, with recallSize applied per area.
        if (areaSearchers != null) {
            List<Document> docs = new ArrayList<Document>();
            for (IndexSearcher[] indexSearcher : areaSearchers.values()) {
                IndexSearcher s = indexSearcher[ATTRIBUTE.STATIC.ordinal()];
                ScoreDoc[] topDocs = s.search(query, recallSize).scoreDocs;
                for (ScoreDoc sd : topDocs) {
                    docs.add(s.doc(sd.doc, LAT_LON_FIELDS));
                }
            }
            return docs;
        }
        return null;
    }

    public List<Document> retrieveDocs(Query query, int recallSize) throws IOException {
        if (areaSearchers != null) {
            List<Document> docs = new ArrayList<Document>();
            for (IndexSearcher[] indexSearcher : areaSearchers.values()) {
                IndexSearcher s = indexSearcher[ATTRIBUTE.STATIC.ordinal()];
                ScoreDoc[] topDocs = s.search(query, recallSize).scoreDocs;
                for (ScoreDoc sd : topDocs) {
                    docs.add(s.doc(sd.doc));
                }
            }
            return docs;
        }

        return null;
    }

    /**
     * Unlike retrieveDocs, recallSize caps the total, because each area is asked only for the hits
     * still missing.
     */
    public List<UniqueDocId> search(Query query, int recallSize) throws IOException {
        List<UniqueDocId> uniqueDocIds = new ArrayList<UniqueDocId>();
        if (null == areaSearchers) {
            return uniqueDocIds;
        }
        for (IndexSearcher[] indexSearcher : areaSearchers.values()) {
            IndexSearcher s = indexSearcher[ATTRIBUTE.STATIC.ordinal()];
            // Example with recallSize 10: a first area returning 7 leaves 3 for the next area.
            int remainedSize = recallSize - uniqueDocIds.size();
            if (null != s) {
                TopDocs topDocs = s.search(query, remainedSize);
                if (null != topDocs && null != topDocs.scoreDocs) {
                    for (ScoreDoc sd : topDocs.scoreDocs) {
                        // UniqueDocId keeps the searcher together with the number, so the document
                        // is later loaded from the right area.
                        uniqueDocIds.add(new UniqueDocId(s, sd.doc));
                    }
                }
            }
            // Stops once the cap is reached, so later areas in HashMap order are not searched.
            if (uniqueDocIds.size() >= recallSize) {
                break;
            }
        }
        return uniqueDocIds;
    }

    /**
     * retrieve docs per index
     */
    public List<Document> retrieveDocs(Collection<IndexArea> indexs, Query query,
                                       DocIdsCollector docIdsCollector) throws IOException {
        if (areaSearchers != null) {
            indexs = getModifiedIndexArea(indexs);
            List<Document> docs = new ArrayList<Document>();
            // The collector's max size is the overall budget across all requested areas.
            int recallSize = docIdsCollector.getMaxSize();
            for (IndexArea indexArea : indexs) {
                if (!areaSearchers.containsKey(indexArea.getIndexPath())) {
                    continue;
                }
                // Hits left from the previous area, or already in the collector on entry, are
                // subtracted before each area. Example: max size 50 and 30 hits in the first area
                // leave 20 for the second; at zero or below the loop ends.
                recallSize -= docIdsCollector.getIds().size();
                if (recallSize <= 0) {
                    break;
                }
                docIdsCollector.clear();
                // Max size is changed in place, so after the call the collector holds the last
                // budget, not the original one.
                docIdsCollector.setMaxSize(recallSize);
                IndexSearcher s = areaSearchers.get(indexArea.getIndexPath())[ATTRIBUTE.STATIC.ordinal()];
                s.search(query, docIdsCollector);
                for (Integer docId : docIdsCollector.getIds()) {
                    docs.add(s.doc(docId));
                }
            }

            return docs;
        }

        return null;
    }

    public List<Document> retrieveDocs(Collection<IndexArea> indexs, Query query, TopScoreDocCollector collector)
            throws IOException {
        // Wraps all requested areas into one temporary MultiReader, so the caller's single
        // collector ranks hits across areas together; the collector decides how many hits come
        // back overall.
        if (areaSearchers != null) {
            indexs = getModifiedIndexArea(indexs);
            List<Document> docs = new ArrayList<Document>();
            List<IndexReader> areaReaders = new ArrayList<IndexReader>();
            for (IndexArea indexArea : indexs) {
                if (!areaSearchers.containsKey(indexArea.getIndexPath())) {
                    continue;
                }
                areaReaders.add(areaSearchers.get(indexArea.getIndexPath())[ATTRIBUTE.STATIC.ordinal()].getIndexReader());
            }
            if (!areaReaders.isEmpty()) {
                // closeSubReaders is false, so closing the temporary reader leaves the shared area
                // readers open.
                MultiReader areaMultiReader = new MultiReader(areaReaders.toArray(new IndexReader[areaReaders.size()]), false);
                try {
                    IndexSearcher s = new IndexSearcher(areaMultiReader);
                    s.search(query, collector);
                    // These document numbers refer to the combined reader, which is why documents
                    // are loaded through the temporary searcher before it is closed.
                    ScoreDoc[] topDocs = collector.topDocs().scoreDocs;
                    for (ScoreDoc sd : topDocs) {
                        docs.add(s.doc(sd.doc));
                    }
                } finally {
                    // Closed in finally so the temporary wrapper is released even if the search
                    // throws.
                    areaMultiReader.close();
                }
            }
            return docs;
        }

        return null;
    }


    /**
     * Same shared budget as the area-scoped DocIdsCollector variant, but over every opened area in
     * HashMap order.
     */
    public List<Document> retrieveDocs(Query query, DocIdsCollector docIdsCollector) throws IOException {
        if (areaSearchers != null) {
            List<Document> docs = new ArrayList<Document>();
            int recallSize = docIdsCollector.getMaxSize();
            for (IndexSearcher[] indexSearcher : areaSearchers.values()) {
                recallSize -= docIdsCollector.getIds().size();
                if (recallSize <= 0) {
                    break;
                }
                docIdsCollector.clear();
                docIdsCollector.setMaxSize(recallSize);
                IndexSearcher s = indexSearcher[ATTRIBUTE.STATIC.ordinal()];
                s.search(query, docIdsCollector);
                for (Integer docId : docIdsCollector.getIds()) {
                    docs.add(s.doc(docId));
                }
            }

            return docs;
        }

        return null;
    }

    public Map<String, Document> retrieveDocs(Query query, MatchedTermTopScoreDocCollector collector)
            throws IOException {
        if (areaSearchers != null) {
            Map<String, Document> docs = new HashMap<String, Document>();
            for (Map.Entry<String, IndexSearcher[]> entry : areaSearchers.entrySet()) {
                // One collector is reused for every area after SetArea names the area; the
                // documents come from that area's static searcher.
                collector.SetArea(entry.getKey());
                IndexSearcher s = entry.getValue()[ATTRIBUTE.STATIC.ordinal()];
                s.search(query, collector);

                ScoreDoc[] topDocs = collector.topDocs().scoreDocs;

                for (ScoreDoc sd : topDocs) {
                    // Keys join the area key and document number, as in retrieveDocIds.
                    docs.put(entry.getKey() + sd.doc, entry.getValue()[ATTRIBUTE.STATIC.ordinal()].doc(sd.doc));
                }
            }
            return docs;
        }
        return null;
    }

    /**
     * Collects every match in every opened area with no cap.
     */
    public List<Document> retrieveAllDocs(Query query) throws IOException {
        DocIdsCollector docIdsCollector = new DocIdsCollector();
        if (areaSearchers != null) {
            List<Document> docs = new ArrayList<Document>();
            for (IndexSearcher[] indexSearcher : areaSearchers.values()) {
                // Clearing before each area keeps document numbers from different areas out of the
                // same id list.
                docIdsCollector.clear();
                IndexSearcher s = indexSearcher[ATTRIBUTE.STATIC.ordinal()];
                s.search(query, docIdsCollector);
                for (Integer docId : docIdsCollector.getIds()) {
                    docs.add(s.doc(docId));
                }
            }
            return docs;
        }
        return null;
    }

    /**
     * Same as retrieveAllDocs, but only over the requested areas, with the update area first.
     */
    public List<Document> retrieveAllDocs(Collection<IndexArea> indexs, Query query)
            throws IOException {
        DocIdsCollector docIdsCollector = new DocIdsCollector();
        if (areaSearchers != null) {
            indexs = getModifiedIndexArea(indexs);
            List<Document> docs = new ArrayList<Document>();
            for (IndexArea indexArea : indexs) {
                if (!areaSearchers.containsKey(indexArea.getIndexPath())) {
                    continue;
                }
                docIdsCollector.clear();
                IndexSearcher s = areaSearchers.get(indexArea.getIndexPath())[ATTRIBUTE.STATIC.ordinal()];
                s.search(query, docIdsCollector);
                for (Integer docId : docIdsCollector.getIds()) {
                    docs.add(s.doc(docId));
                }
            }
            return docs;
        }
        return null;
    }

    public List<Document> retrieveVolatileDocs(Collection<IndexArea> indexs, Query query)
            throws IOException {
        // Same as retrieveAllDocs over the requested areas, but reads the VOLATILE slot. Where no
        // volatile indexes were opened, that slot is the static searcher.
        DocIdsCollector docIdsCollector = new DocIdsCollector();
        if (areaSearchers != null) {
            indexs = getModifiedIndexArea(indexs);
            List<Document> docs = new ArrayList<Document>();
            for (IndexArea indexArea : indexs) {
                if (!areaSearchers.containsKey(indexArea.getIndexPath())) {
                    continue;
                }
                docIdsCollector.clear();
                IndexSearcher s = areaSearchers.get(indexArea.getIndexPath())[ATTRIBUTE.VOLATILE.ordinal()];
                s.search(query, docIdsCollector);
                for (Integer docId : docIdsCollector.getIds()) {
                    docs.add(s.doc(docId));
                }
            }

            return docs;
        }

        return null;
    }

    /**
     * search per index area with time limit
     */
    public List<Document> retrieveDocsWithTimeLimit(Collection<IndexArea> indexs, Query query, int recallSize,
                                                    long timeLimit) throws IOException {
        // One TimeLimitingCollector is reused for every area and its baseline is never reset here,
        // so timeLimit is a single budget for all areas together, not a fresh one per area.
        final TopScoreDocCollector topScoreDocCollector = TopScoreDocCollector.create(recallSize, false);
        // Wall-clock milliseconds plus whatever addAndGet adds, so the limit is read in
        // milliseconds.
        Counter clock = new Counter() {
            long delta = 0L;

            @Override
            public long addAndGet(long l) {
                delta += l;
                return this.get();
            }

            @Override
            public long get() {
                return delta + System.currentTimeMillis();
            }
        };
        // The collector passed here is replaced through setCollector for each area below.
        TimeLimitingCollector timelimitingCollector = new TimeLimitingCollector(topScoreDocCollector, clock, timeLimit);

        if (areaSearchers != null) {
            indexs = getModifiedIndexArea(indexs);
            List<Document> docs = new ArrayList<Document>();
            for (IndexArea indexArea : indexs) {
                if (areaSearchers.containsKey(indexArea.getIndexPath())) {
                    try {
                        final TopScoreDocCollector innerCollector = TopScoreDocCollector.create(recallSize, false);
                        timelimitingCollector.setCollector(innerCollector);
                        IndexSearcher s = areaSearchers.get(indexArea.getIndexPath())[ATTRIBUTE.STATIC.ordinal()];
                        // A fresh inner collector per area means each area returns its own top
                        // recallSize hits, as in retrieveDocs.
                        s.search(query, timelimitingCollector);
                        ScoreDoc[] scDocs = innerCollector.topDocs().scoreDocs;
                        for (ScoreDoc sd : scDocs) {
                            docs.add(s.doc(sd.doc));
                        }
                    } catch (TimeLimitingCollector.TimeExceededException e) {
                        // A timeout drops that area's hits entirely, because documents are added
                        // only after its search completes. Once the deadline has passed, any later
                        // area that matches a document also times out, so the result holds only
                        // areas that finished in time.
                        continue;
                    }
                }
            }
            return docs;
        }

        return null;
    }


    /**
     * Uses the same shared deadline as retrieveDocsWithTimeLimit, but a timeout propagates and
     * discards every document gathered from earlier areas.
     */
    public List<Document> searchDocsWithTimeLimitThrowsException(Collection<IndexArea> indexs, Query query, int recallSize,
                                                                 long timeLimit) throws TimeLimitingCollector.TimeExceededException, IOException {

        final TopScoreDocCollector topScoreDocCollector = TopScoreDocCollector.create(recallSize, false);

        Counter clock = new Counter() {

            long delta = 0L;

            @Override
            public long addAndGet(long l) {
                delta += l;
                return this.get();
            }

            @Override
            public long get() {
                return delta + System.currentTimeMillis();
            }
        };

        TimeLimitingCollector timelimitingCollector = new TimeLimitingCollector(topScoreDocCollector, clock, timeLimit);

        if (areaSearchers != null) {
            indexs = getModifiedIndexArea(indexs);
            List<Document> docs = new ArrayList<Document>();
            for (IndexArea indexArea : indexs) {
                if (areaSearchers.containsKey(indexArea.getIndexPath())) {
                    final TopScoreDocCollector innerCollector = TopScoreDocCollector.create(recallSize, false);
                    // A new inner collector per area keeps the hits of each area separate while
                    // the deadline stays shared.
                    timelimitingCollector.setCollector(innerCollector);
                    IndexSearcher s = areaSearchers.get(indexArea.getIndexPath())[ATTRIBUTE.STATIC.ordinal()];
                    s.search(query, timelimitingCollector);

                    ScoreDoc[] scDocs = innerCollector.topDocs().scoreDocs;
                    for (ScoreDoc sd : scDocs) {
                        docs.add(s.doc(sd.doc));
                    }
                }
            }
            return docs;
        }

        return null;
    }


    /**
     * One ExistsCollector is shared across areas.
     */
    public boolean hasHit(Query query) throws IOException {
        ExistsCollector existsCollector = new ExistsCollector();
        if (areaSearchers != null) {
            for (IndexSearcher[] indexSearcher : areaSearchers.values()) {
                indexSearcher[ATTRIBUTE.STATIC.ordinal()].search(query, existsCollector);
                // Returns at the first area that reports a hit, so later areas are not searched.
                if (existsCollector.exists()) {
                    return true;
                }
            }
        }

        return false;
    }

    public boolean hasHit(Collection<IndexArea> indexs, Query query) throws IOException {
        ExistsCollector existsCollector = new ExistsCollector();
        // A null area collection returns false instead of throwing.
        if (areaSearchers != null && indexs != null) {
            indexs = getModifiedIndexArea(indexs);
            for (IndexArea indexArea : indexs) {
                if (!areaSearchers.containsKey(indexArea.getIndexPath())) {
                    continue;
                }
                IndexSearcher s = areaSearchers.get(indexArea.getIndexPath())[ATTRIBUTE.STATIC.ordinal()];
                s.search(query, existsCollector);
                if (existsCollector.exists()) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * A single TotalHitCountCollector runs over every area, so the count is the sum of matches
     * across all opened areas, the update and landmark areas included.
     */
    @Deprecated
    public int hitNum(Query query) throws IOException {
        TotalHitCountCollector collector = new TotalHitCountCollector();
        if (areaSearchers != null) {
            for (IndexSearcher[] indexSearcher : areaSearchers.values()) {
                indexSearcher[ATTRIBUTE.STATIC.ordinal()].search(query, collector);
            }
        }

        return collector.getTotalHits();
    }

    public int hitNum(Term term) throws IOException {
        int hit = 0;
        if (areaSearchers != null) {
            for (IndexSearcher[] indexSearcher : areaSearchers.values()) {
                // docFreq counts documents containing the term, including deleted ones not yet
                // merged away, so the sum can exceed what a search would return.
                hit += indexSearcher[ATTRIBUTE.STATIC.ordinal()].getIndexReader().docFreq(term);
            }
        }
        return hit;
    }

    public boolean hasHit(Term term) throws IOException {
        if (areaSearchers != null) {
            for (IndexSearcher[] indexSearcher : areaSearchers.values()) {
                // Stops at the first area whose static reader has the term in any document.
                if (indexSearcher[ATTRIBUTE.STATIC.ordinal()].getIndexReader().docFreq(term) > 0) {
                    return true;
                }
            }
        }

        return false;
    }

    public int hitNum(Collection<IndexArea> indexs, Query query) throws IOException {
        TotalHitCountCollector collector = new TotalHitCountCollector();
        if (areaSearchers != null) {
            indexs = getModifiedIndexArea(indexs);
            for (IndexArea indexArea : indexs) {
                if (!areaSearchers.containsKey(indexArea.getIndexPath())) {
                    continue;
                }
                IndexSearcher s = areaSearchers.get(indexArea.getIndexPath())[ATTRIBUTE.STATIC.ordinal()];
                // The count accumulates in one collector across the requested areas, the update
                // area included.
                s.search(query, collector);
            }
        }

        return collector.getTotalHits();
    }

    public int hitNum(Collection<IndexArea> indexs, Query query, int minHits) throws IOException {
        // Stops visiting areas once the running total reaches minHits. For example, with minHits
        // 5, three hits in the first area are not enough; if the second area brings the total to
        // five or more, no further area is searched.
        LimitedTotalHitCountCollector collector = new LimitedTotalHitCountCollector(minHits);
        if (areaSearchers != null) {
            indexs = getModifiedIndexArea(indexs);
            for (IndexArea indexArea : indexs) {
                if (!areaSearchers.containsKey(indexArea.getIndexPath())) {
                    continue;
                }
                IndexSearcher s = areaSearchers.get(indexArea.getIndexPath())[ATTRIBUTE.STATIC.ordinal()];
                s.search(query, collector);
                if (collector.getTotalHits() >= minHits) {
                    break;
                }
            }
        }

        return collector.getTotalHits();
    }


    /**
     * check if contains exact names
     */
    public boolean containsPOI(Set<String> names) {
        try {
            // An IOException is printed and reported as false, so an I/O failure looks the same as
            // no match.
            return hasHit(getSchemaPlaceQueryBuilder().getExactMatchQuery(names, "NAME_EXACT"));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * check if contains exact names in the given index areas
     */
    public boolean containsPOI(Set<String> names, Collection<IndexArea> indexAreas) {
        try {
            Query query = getSchemaPlaceQueryBuilder().getExactMatchQuery(names, "NAME_EXACT");
            // A null or empty area collection widens the check to every opened area instead of
            // returning false.
            if (CollectionUtils.isNotEmpty(indexAreas)) {
                return hasHit(indexAreas, query);
            }
            return hasHit(query);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Groups state names by country so IndexAreaConfigHelper is asked once per country; null or
     * empty answers are skipped, and the areas found are merged into one set.
     */
    private static Set<IndexArea> getStaticIndexAreaFromState(List<State> states) {
        Map<ACCountry, Set<String>> countryStateMap = new HashMap<ACCountry, Set<String>>();
        for (State s : states) {
            ACCountry country = s.getCountry();
            if (!countryStateMap.containsKey(country)) {
                countryStateMap.put(country, new HashSet<String>());
            }
            countryStateMap.get(country).add(s.getName());
        }

        Set<IndexArea> indexs = new HashSet<IndexArea>();
        for (Entry<ACCountry, Set<String>> e : countryStateMap.entrySet()) {
            List<IndexArea> staticIndex = IndexAreaConfigHelper.getStaticIndexAreas(e.getKey(), e.getValue());
            if (CollectionUtils.isNotEmpty(staticIndex)) {
                indexs.addAll(staticIndex);
            }
        }

        return indexs;
    }

    public static SchemaPlaceQueryBuilder getSchemaPlaceQueryBuilder() {
        // Most queries in this class come from this shared builder instance.
        return SchemaPlaceQueryBuilder.getInstance();
    }


    /**
     * Returns the VOLATILE slot of each area. Where no volatile indexes were opened, and for the
     * update area, this is the same reader as the static one.
     */
    public Iterable<IndexReader> getDataReaders() {
        List<IndexReader> indexReaders = new ArrayList<IndexReader>();
        if (areaSearchers != null) {
            for (IndexSearcher[] indexSearcher : areaSearchers.values()) {
                indexReaders.add(indexSearcher[ATTRIBUTE.VOLATILE.ordinal()].getIndexReader());
            }
        }
        return indexReaders;
    }

    /**
     * get index readers
     */
    public Iterable<IndexReader> getIndexReaders() {
        // One static reader per opened area, in HashMap order; the list is empty before initialize
        // and after release.
        List<IndexReader> indexReaders = new ArrayList<IndexReader>();
        if (areaSearchers != null) {
            for (IndexSearcher[] indexSearcher : areaSearchers.values()) {
                indexReaders.add(indexSearcher[ATTRIBUTE.STATIC.ordinal()].getIndexReader());
            }
        }
        return indexReaders;
    }

    public Collection<? extends Document> suggestBrandExactMatch(Collection<IndexArea> indexAreas,
                                                                 WordSuggestionResponse response, List<String> languages, int recallSize)
            throws TimeLimitingCollector.TimeExceededException, IOException {
        Query query = getSchemaPlaceQueryBuilder().getBrandExactWordSuggestQuery(response, languages);
        // A null query from the builder returns an empty list without searching.
        if (query == null) {
            return new ArrayList<Document>();
        }
        // A timeout propagates, as in suggestBrandAllFieldByPrefix.
        return searchDocsWithTimeLimitThrowsException(indexAreas, query, recallSize,
                AUTOSUGGEST_TIMEOUT);

    }

    /**
     * Returns the first match among the areas in HashMap order, so when the id occurs in several
     * areas the winner is not fixed. Returns null when nothing matches or before initialize.
     */
    public Document retrieveVolatileDocument(String id) throws IOException {
        if (areaSearchers != null) {
            Query query = LuceneQueryHelper.createTermQuery(id, "ID");
            for (IndexSearcher[] indexSearcher : areaSearchers.values()) {
                // Asking for one hit is enough, since only the first match is returned.
                TopDocs topdocs = indexSearcher[ATTRIBUTE.VOLATILE.ordinal()].search(query, 1);
                if (topdocs.totalHits > 0) {
                    return indexSearcher[ATTRIBUTE.VOLATILE.ordinal()].doc(topdocs.scoreDocs[0].doc);
                }
            }
        }
        return null;
    }

    public boolean isPrefix(String name, Collection<String> languages) {
        DictBasedQueryIdentifier queryIdentifier = DictBasedQueryIdentifier.getInstance();
        if (areaSearchers != null) {
            for (IndexSearcher[] indexSearcher : areaSearchers.values()) {
                // True as soon as any area's static searcher passes the dictionary prefix check.
                if (queryIdentifier.checkIsPrefix(indexSearcher[ATTRIBUTE.STATIC.ordinal()], name, languages)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isExact(String field, Collection<String> terms) throws IOException {
        // Null or empty terms give false. Otherwise it is true when any term is indexed in the
        // field in any area, including terms seen only in deleted documents, since hasHit uses
        // docFreq.
        if (CollectionUtils.isNotEmpty(terms)) {
            for (String term : terms) {
                if (hasHit(new Term(field, term))) {
                    return true;
                }
            }
        }
        return false;
    }


    public List<IndexArea> getLandmarkAreas() {
        // Lets callers pass the merged landmark area to the area-scoped searches; it is empty when
        // no separate landmark index was opened.
        return null != landmarkArea ? Arrays.asList(landmarkArea)
                : Collections.<IndexArea>emptyList();
    }

    public boolean containsLandmarkAreas() {
        return null != landmarkArea;
    }

    /**
     * Returns a new list with the update area first and the caller's areas after it, or the
     * caller's collection unchanged when there is no update area. Duplicates are not removed, so
     * passing the update area explicitly searches it twice.
     */
    public Collection<IndexArea> getModifiedIndexArea(Collection<IndexArea> indexs) {
        if (hotUpdateIndexArea != null) {
            Collection<IndexArea> allIndexAreas = new ArrayList<IndexArea>();
            allIndexAreas.add(hotUpdateIndexArea);
            allIndexAreas.addAll(indexs);
            return allIndexAreas;
        }
        return indexs;
    }

    public List<String> getPoiExcludeList() {
        return poiExcludeList;
    }

    public void setPoiExcludeList(List<String> poiExcludeList) {
        this.poiExcludeList = poiExcludeList;
    }

    public Map<String, Document> getPreferPoiIdToDoc() {
        // Returns the live map, which each hot update clears and refills.
        return preferPoiIdToDoc;
    }

}
