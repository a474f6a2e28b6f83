/*
 * Searches per-region Lucene street indexes and turns the hits into geocoded street addresses.
 * initialize() only records each (country, state) index directory in a static path map.
 * getSearcher then opens one IndexSearcher per StreetRegion on first use and caches it, returning
 * null for regions it cannot open; every search skips those regions. The query builders combine a
 * street-name, door-number, all-field or word-suggestion clause with an admin-area constraint or a
 * cached geohash filter. The search methods run that query in each requested region and return doc
 * ids keyed by region. The static retrieve* methods and getXStreetMatches resolve those ids
 * against the same region's searcher to build GeoCodedAddress results, including cross-street
 * intersections.
 */
package com.fenvovel.onboard.search.searchers;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.onboard.commons.utils.GeohashHelper;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexArea;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.address.common.helper.LanguageConfigHelper;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.commons.analyzers.langs.ChineseEntityAnalyzer;
import com.fenvovel.onboard.commons.analyzers.region.UnifiedAnalyzerHelper;
import com.fenvovel.onboard.commons.datatypes.GeoAdminArea;
import com.fenvovel.onboard.commons.datatypes.TransLangCode;
import com.fenvovel.onboard.commons.request.ServiceRequest;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.commons.tag.TagQ;
import com.fenvovel.onboard.commons.utils.AutoSuggestUtils;
import com.fenvovel.onboard.commons.utils.Doc2GeocodedAddressHelper;
import com.fenvovel.onboard.commons.utils.Doc2RichAddressHelper;
import com.fenvovel.onboard.commons.utils.LuceneDocHelper;
import com.fenvovel.onboard.commons.utils.LuceneQueryHelper;
import com.fenvovel.onboard.commons.utils.QueryUtil;
import com.fenvovel.onboard.commons.utils.SpaceIdUtils;
import com.fenvovel.onboard.commons.utils.TokenUtility;
import com.fenvovel.onboard.commons.utils.UnPacker;
import com.fenvovel.onboard.commons.utils.UnifiedLuceneQueryHelper;
import com.fenvovel.onboard.index.address.street.RichName;
import com.fenvovel.onboard.index.address.street.TransName;
import com.fenvovel.onboard.search.address.commands.querybuilder.LuceneQueryBuilder;
import com.fenvovel.onboard.search.address.datatype.AddressType;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.address.helper.PYNHelper;
import com.fenvovel.onboard.search.address.helper.StreetRegion;
import com.fenvovel.onboard.search.address.lucene.AddressSearchQuery;
import com.fenvovel.onboard.search.autosuggest.rank.config.RankingConfig;
import com.fenvovel.onboard.search.rgc.datatype.RGCSearchQuery;
import com.fenvovel.onboard.search.wordsuggestion.datatype.WordSuggestionResponse;
import com.fenvovel.onboard.search.wordsuggestion.datatype.WordSuggestionResult;
import com.fenvovel.search.commons.types.SearchMode;
import com.fenvovel.search.commons.util.LanguageCode;
import com.fenvovel.search.cose.common.utils.lucene.DocIdsCollector;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.WeakHashMap;
import java.util.zip.DataFormatException;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.core.SimpleAnalyzer;
import org.apache.lucene.document.CompressionTools;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.CachingWrapperFilter;
import org.apache.lucene.search.ConstantScoreQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.QueryWrapperFilter;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TimeLimitingCollector;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.TopScoreDocCollector;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.Counter;

/**
 * The constructor gives the superclass a null IndexArea list; every index this class reads is
 * located through searcherPathMap and opened through getSearcher.
 */
public class StreetSearcher extends AbstractSearcher
{

    /**
     * Cache of opened searchers, one per StreetRegion, read and written only inside the
     * synchronized getSearcher; entries are never removed, so an opened index stays open for the
     * life of the class.
     */
    private static Map<StreetRegion, IndexSearcher> searcherMap = new HashMap<StreetRegion, IndexSearcher>();

    /**
     * Upper bound on hits per region for search(AddressSearchQuery) and search(RGCSearchQuery);
     * several public methods take a parameter with the same name that shadows this field.
     */
    private static int maxDoc = 150;

    /**
     * Used in place of maxDoc by the AddressSearchQuery searches when the current region is CN.
     */
    private static int maxDoc_CN = 100;

    /**
     * Geohash filters keyed by the set of cells they cover, so repeated autosuggest requests for
     * the same area reuse one CachingWrapperFilter; the keys are weak, so an entry can disappear
     * after garbage collection and is then rebuilt on the next request.
     */
    private static final Map<Set<String>, CachingWrapperFilter> geohashCWFMap = Collections.synchronizedMap(new WeakHashMap<Set<String>, CachingWrapperFilter>());

    /**
     * Space id to index directory path, copied from the constructor argument and consumed by
     * initialize().
     */
    private Map<String, String> addressMap = new HashMap<String, String>();

    /**
     * StreetRegion to index directory, filled by initialize() and read by getSearcher the first
     * time a region is opened; being static it is shared by all instances, and registering a
     * region again replaces its path but not a searcher already opened.
     */
    private static Map<StreetRegion, File> searcherPathMap = new HashMap<StreetRegion, File>();

    /**
     * Geohash precision of the rings built in getAdminCenterQuery.
     */
    private static final int GEOHASH_LEN_5 = 5;

    /**
     * Markers that trimChineseDoorMarker removes when one directly follows the door number in a CN
     * query.
     */
    private static final List<String> CHINESE_DOOR_MARKERS = Arrays.asList("号", "弄");

    /**
     * Chosen from schemaName in the constructor; tokenizes text for the admin, all-field and
     * containsStreet* lookups.
     */
    private Analyzer queryAnalyzer;

    /**
     * "address." plus the lower-cased current region name, e.g. address.cn under Region.CN; passed
     * to the query builders and UnifiedLuceneQueryHelper.
     */
    private String schemaName;

    /**
     * Read once from RankingConfig when the class loads; used as the millisecond budget for the
     * time-limited autosuggest searches through retrieveDocsWithTimeLimit.
     */
    public static final long AUTOSUGGEST_TIMEOUT = RankingConfig.getInstance().getAutoSuggestQueryTimeOut();

    /**
     * Builds the prefix street lookup: the name clause must match, plus, when given, an admin-area
     * clause or else a geohash filter.
     */
    public Query getStreetsByPrefixQuery(String query,
            List<String> geoHashes,
            GeoAdminArea adminKey,
            Collection<String> langCodes,
            int maxDoc,
            boolean isFullCompleted) throws ParseException, IOException
    {
        BooleanQuery streetQuery = new BooleanQuery();
        // The trimmed text is what gets matched; the untrimmed length only decides between prefix
        // and exact matching below.
        String trimedQuery = StringUtils.trim(query);
        String streetIndexFieldName = AddressSchema.getStreetSchemaName();
        String streetPrefixField;

        // An ENG language code switches both prefix and exact matching to the English exact street
        // field; without it, and when langCodes is null, the default field is used.
        if (langCodes != null && langCodes.contains("ENG"))
        {
            streetPrefixField = AddressSchema.STR_INDEXED_STREET_EXACT_ENG.getField();
        }
        else
        {
            streetPrefixField = AddressSchema.STR_INDEXED_STREET_EXACT.getField();
        }

        Query streetExactQuery;
        // get exact and prefix street query
        Query streetPrefixPartQuery = LuceneQueryBuilder.prefixBuilder.build(streetPrefixField, trimedQuery, streetIndexFieldName);
        Query streetExactPartQuery = LuceneQueryBuilder.exactBuilder.build(streetPrefixField, trimedQuery, streetIndexFieldName);

        // In CN and TW, SZM-tagged input of at most three characters is matched exactly only. Any
        // other input, including input with null langCodes, may match by prefix or exactly, and
        // the exact clause is boosted 2x so full-name hits outrank partial ones.
        if (Region.is(Region.CN) || Region.is(Region.TW))
        {
            if (langCodes != null && langCodes.contains("SZM") && trimedQuery.length() <= 3)
            {//szm input
                streetExactQuery = streetExactPartQuery;
            }
            else
            {//pinyin input
                BooleanQuery prefixOrExactQueryForChinese = new BooleanQuery();
                streetExactPartQuery.setBoost(2.f);
                prefixOrExactQueryForChinese.add(streetPrefixPartQuery, BooleanClause.Occur.SHOULD);
                prefixOrExactQueryForChinese.add(streetExactPartQuery, BooleanClause.Occur.SHOULD);
                streetExactQuery = prefixOrExactQueryForChinese;
            }
        }
        else
        {
            // Elsewhere, prefix matching is used only when the query has no surrounding whitespace
            // and isFullCompleted is false. For example, "main" with isFullCompleted false is a
            // prefix query, while "main " with a trailing space, or any completed query, is exact.
            streetExactQuery = (query.length() == trimedQuery.length() && !isFullCompleted) ? streetPrefixPartQuery : streetExactPartQuery;
        }

        streetQuery.add(streetExactQuery, BooleanClause.Occur.MUST);
        // The admin area and the geohash filter are alternatives: a non-null adminKey suppresses
        // the geohash clause, and with neither present the name clause decides alone.
        if (null != adminKey)
        {
            streetQuery.add(getAdminAllFieldsSuggestionQuery(adminKey), BooleanClause.Occur.MUST);
        }
        else if (geoHashes != null && !geoHashes.isEmpty())
        {
            streetQuery.add(generateGeohashQuery(geoHashes), BooleanClause.Occur.MUST);
        }

        return streetQuery;
    }

    /**
     * Runs the query from getStreetsByPrefixQuery once in each region for up to maxDoc hits. Every
     * requested region is mapped to its doc ids, and a region whose index cannot be opened gets an
     * empty list. A null or empty region list gives an empty map.
     */
    public Map<StreetRegion, List<Integer>> getStreetsByPrefix(List<StreetRegion> streetRegions,
            String query,
            List<String> geoHashes,
            GeoAdminArea adminKey,
            Collection<String> langCodes,
            int maxDoc,
            boolean isFullCompleted) throws IOException, DataFormatException, ParseException
    {
        Query streetQuery = getStreetsByPrefixQuery(query, geoHashes, adminKey, langCodes, maxDoc, isFullCompleted);
        Map<StreetRegion, List<Integer>> searchResult = new HashMap<StreetRegion, List<Integer>>();
        if (streetRegions != null && !streetRegions.isEmpty())
        {
            for (StreetRegion streetRegion : streetRegions)
            {
                List<Integer> docIds = new ArrayList<Integer>();

                IndexSearcher searcher = null;
                // Each STimer push is paired with a pop, so the searcher lookup and the search are
                // timed as separate trace steps.
                STimer.push("Get the searcher");
                searcher = getSearcher(streetRegion);
                STimer.pop();

                if (searcher != null)
                {
                    STimer.push("Actual Search ");
                    TopDocs hits = searcher.search(streetQuery, maxDoc);
                    STimer.pop();

                    docIds.addAll(LuceneDocHelper.getDocIds(hits));
                }

                searchResult.put(streetRegion, docIds);
            }
        }

        return searchResult;
    }

    /**
     * No admin area and no language codes, so the default street field is used and the geohash
     * filter applies whenever geoHashes is non-empty.
     */
    public Map<StreetRegion, List<Integer>> getStreetsByPrefix(List<StreetRegion> streetRegions,
            String query,
            List<String> geoHashes,
            int maxDoc,
            boolean isFullCompleted) throws IOException, DataFormatException, ParseException
    {
        return getStreetsByPrefix(streetRegions, query, geoHashes, null, null, maxDoc, isFullCompleted);
    }

    /**
     * Turns geohash cells into a constant-score filter query, so location narrows the hits without
     * changing their ranking. The cache key is the set of cells, so order and duplicates in the
     * list do not matter: [a, b] and [b, a, a] share one filter.
     */
    private Query generateGeohashQuery(List<String> geoHashes)
    {
        Set<String> geohashSet = new HashSet<String>(geoHashes);
        // Two threads that both miss here each build a filter; the later put replaces the earlier
        // one, and both filters select the same documents.
        CachingWrapperFilter geoHashCachingWrapperFilter = geohashCWFMap.get(geohashSet);
        if (geoHashCachingWrapperFilter == null)
        {
            Query geoHashQuery;
            BooleanQuery geoHashQueries = new BooleanQuery();
            for (String geoHash : geoHashes)
            {
                // A four-character cell becomes a prefix query matching every indexed geohash that
                // starts with it; a cell of any other length must equal an indexed term exactly.
                if (geoHash.length() == 4)
                {
                    geoHashQuery = new PrefixQuery(new Term(AddressSchema.STR_INDEXED_STREET_GEOHASH.getField(), geoHash));
                    geoHashQueries.add(geoHashQuery, BooleanClause.Occur.SHOULD);
                }
                else
                {
                    geoHashQuery = new TermQuery(new Term(AddressSchema.STR_INDEXED_STREET_GEOHASH.getField(), geoHash));
                    geoHashQueries.add(geoHashQuery, BooleanClause.Occur.SHOULD);
                }
            }
            QueryWrapperFilter geoHashFilter = new QueryWrapperFilter(geoHashQueries);
            geoHashCachingWrapperFilter = new CachingWrapperFilter(geoHashFilter);
            geohashCWFMap.put(geohashSet, geoHashCachingWrapperFilter);
        }

        return new ConstantScoreQuery(geoHashCachingWrapperFilter);
    }

    /**
     * Wraps geoHash in a one-element list and defers to the list form.
     */
    public Map<StreetRegion, List<Integer>> getDoorStreetsByPrefix(String doorNum,
            List<StreetRegion> streetRegions,
            String doorStreetQuery,
            String geoHash,
            int maxDoc) throws IOException, DataFormatException, ParseException
    {
        List<String> geohashesList = new ArrayList<String>();
        geohashesList.add(geoHash);
        return getDoorStreetsByPrefix(doorNum, streetRegions, doorStreetQuery, geohashesList, maxDoc);
    }

    /**
     * No admin area, no language codes and isFullCompleted false, so any street text is
     * prefix-matched in the default street field.
     */
    public Map<StreetRegion, List<Integer>> getDoorStreetsByPrefix(String doorNum,
            List<StreetRegion> streetRegions,
            String doorStreetQuery,
            List<String> geoHashes,
            int maxDoc) throws IOException, DataFormatException, ParseException
    {
        return getDoorStreetsByPrefix(doorNum, streetRegions, doorStreetQuery, geoHashes, null, null, maxDoc, false);
    }

    /**
     * Finds streets by door number plus optional street text. A door term from getDoorRange must
     * match, the remaining text must match the street field, and an admin area or else a geohash
     * filter narrows the area. Returns null rather than an empty map when the door number is blank
     * or not an integer, or when the split yields no numeric first token, so callers must test for
     * null.
     */
    public Map<StreetRegion, List<Integer>> getDoorStreetsByPrefix(String doorNum,
            List<StreetRegion> streetRegions,
            String doorStreetQuery,
            List<String> geoHashes,
            GeoAdminArea adminKey,
            Collection<String> langCodes,
            int maxDoc,
            boolean isFullCompleted) throws IOException, DataFormatException, ParseException
    {
        if (StringUtils.isBlank(doorNum))
            return null;

        // doorNumTokens
        String[] doorNumTokens = getDoorRange(doorNum);
        if (doorNumTokens == null)
        {
            return null;
        }
        BooleanQuery doorNumQuery = new BooleanQuery();
        for (String token : doorNumTokens)
        {
            doorNumQuery.add(new TermQuery(new Term(AddressSchema.STR_INDEXED_DOORNUM.getField(), token)), BooleanClause.Occur.SHOULD);
        }

        // streetNameTokens
        List<String> streetNameTokens = splitToStreetToken(doorStreetQuery, doorNum);
        if (streetNameTokens.size() < 1)
        {
            return null;
        }

        // When doorNum does not occur in the query, token 0 is the whole query, so the search
        // continues only if the entire query is digits. A signed door such as -5 parses as an
        // integer above but stops here, because isNumeric rejects the sign.
        if (!StringUtils.isNumeric(streetNameTokens.get(0)))
        {
            return null;
        }

        String streetQueryStr = null;
        Query streetPrefixQuery;

        BooleanQuery filteredStreetQuery = new BooleanQuery();

        // With only a door number, the door clause alone must match, so any street carrying that
        // door term within the area qualifies.
        if (streetNameTokens.size() == 1)
        { // doorNum only
            filteredStreetQuery.add(doorNumQuery, BooleanClause.Occur.MUST);
        }
        else
        {
            filteredStreetQuery.add(doorNumQuery, BooleanClause.Occur.MUST);

            streetQueryStr = streetNameTokens.get(1);

            String trimmedStreetQueryStr = StringUtils.trim(streetQueryStr);
            String streetIndexFieldName = AddressSchema.getStreetSchemaName();
            String streetPrefixField;

            if (langCodes != null && langCodes.contains("ENG"))
            {
                streetPrefixField = AddressSchema.STR_INDEXED_STREET_EXACT_ENG.getField();
            }
            else
            {
                streetPrefixField = AddressSchema.STR_INDEXED_STREET_EXACT.getField();
            }

            // Here only CN, not TW, takes the exact SZM path, and only for tagged input of at most
            // three characters.
            if (Region.is(Region.CN) && langCodes != null && langCodes.contains("SZM") && trimmedStreetQueryStr.length() <= 3)
            {
                streetPrefixQuery = LuceneQueryBuilder.exactBuilder.build(streetPrefixField, trimmedStreetQueryStr, streetIndexFieldName);
            }
            else if (streetQueryStr.length() == trimmedStreetQueryStr.length() && !isFullCompleted)
            {
                streetPrefixQuery = LuceneQueryBuilder.prefixBuilder.build(streetPrefixField, streetQueryStr, streetIndexFieldName);
            }
            else
            {
                streetPrefixQuery = LuceneQueryBuilder.exactBuilder.build(streetPrefixField, trimmedStreetQueryStr, streetIndexFieldName);
            }
            filteredStreetQuery.add(streetPrefixQuery, BooleanClause.Occur.MUST);
        }
        // As in getStreetsByPrefixQuery, an admin area replaces the geohash filter rather than
        // adding to it.
        if (null != adminKey)
        {
            filteredStreetQuery.add(getAdminAllFieldsSuggestionQuery(adminKey), BooleanClause.Occur.MUST);
        }
        else if (geoHashes != null && !geoHashes.isEmpty())
        {
            filteredStreetQuery.add(generateGeohashQuery(geoHashes), BooleanClause.Occur.MUST);
        }

        // Same per-region loop as getStreetsByPrefix but without timing; regions that cannot be
        // opened map to empty lists.
        Map<StreetRegion, List<Integer>> searchResult = new HashMap<StreetRegion, List<Integer>>();
        if (streetRegions != null && !streetRegions.isEmpty())
        {
            for (StreetRegion streetRegion : streetRegions)
            {
                List<Integer> result = new ArrayList<Integer>();

                IndexSearcher searcher = getSearcher(streetRegion);

                if (searcher != null)
                {
                    TopDocs hits = searcher.search(filteredStreetQuery, maxDoc);
                    result.addAll(LuceneDocHelper.getDocIds(hits));
                }
                searchResult.put(streetRegion, result);
            }
        }

        return searchResult;
    }

    /**
     * Word-suggestion tags that can become index clauses, filled once by the static block below.
     * Only CITY and STREET have a field, so createQueryClause drops any tag query that uses
     * another tag.
     */
    private static Map<Tag, String> mappingFromWordSuggestionTagsToIndexFieldNames = new HashMap<Tag, String>();

    static
    {
        mappingFromWordSuggestionTagsToIndexFieldNames.put(Tag.CITY, AddressSchema.STR_INDEXED_CITY_GRAM_EXACT.getField());
        mappingFromWordSuggestionTagsToIndexFieldNames.put(Tag.STREET, AddressSchema.STR_INDEXED_STREET_GRAM_EXACT.getField());
    }

    /**
     * Derives the schema name and query analyzer from the region current at construction time, so
     * the region must be set before an instance is made.
     */
    public StreetSearcher(Map<String, String> paths)
    {
        super((List<IndexArea>) null);

        this.addressMap.putAll(paths);
        this.schemaName = "address." + Region.getCurrentRegion().name().toLowerCase();
        this.queryAnalyzer = UnifiedAnalyzerHelper.getQueryAnalyzer(this.schemaName);

    }

    @Override
    public void initialize() throws IOException
    {
        // Registers each space's index directory under its (country, state) StreetRegion without
        // opening anything. getSearcher opens indexes later, so regions not registered here have
        // no searcher. Space ids lacking either a country or a state are skipped.
        for (String spaceId : this.addressMap.keySet())
        {
            String path = this.addressMap.get(spaceId);
            File file = new File(path);

            String country = SpaceIdUtils.getCountryFromSpaceCode(spaceId);
            String region = SpaceIdUtils.getStateFromSpaceCode(spaceId);

            if (StringUtils.isNotEmpty(country) && StringUtils.isNotEmpty(region))
            {
                StreetRegion streetRegion = new StreetRegion(country, region);

                // put address path
                searcherPathMap.put(streetRegion, file);

                // special map: MEXICO: MX<=>EDOMEX, QR<=>QROO
                ACCountry acCountry = ACCountry.parse(streetRegion.getCountry());
                if (null != acCountry && acCountry.equals(ACCountry.MEXICO))
                {
                    if (StringUtils.isNotBlank(streetRegion.getRegion()))
                    {
                        String regionCode = streetRegion.getRegion();
                        if (regionCode.equalsIgnoreCase("mx"))
                        {
                            StreetRegion edomexRegion = new StreetRegion("mx", "edomex");
                            searcherPathMap.put(edomexRegion, file);
                        }
                        else if (regionCode.equalsIgnoreCase("qr"))
                        {
                            StreetRegion qrooRegion = new StreetRegion("mx", "qroo");
                            searcherPathMap.put(qrooRegion, file);
                        }
                    }
                }

            }
        }
    }

    /**
     * Returns the cached searcher or opens the registered directory on first request. Null means
     * the region has no registered path or opening failed; a failure is not cached, so a later
     * call tries again. Because the method is synchronized, the searcher cache is touched by one
     * thread at a time.
     */
    public static synchronized IndexSearcher getSearcher(StreetRegion streetRegion)
    {
        IndexSearcher searcher = searcherMap.get(streetRegion);
        if (searcher == null)
        {
            try
            {
                File streetDir = searcherPathMap.get(streetRegion);
                if (streetDir != null)
                {
                    searcher = new IndexSearcher(DirectoryReader.open(FSDirectory.open(streetDir)));
                    searcherMap.put(streetRegion, searcher);
                }
            }
            catch (IOException | NullPointerException e)
            {

            }
        }
        return searcher;
    }

    /**
     * Loads every matching document in each region: the hit limit is the reader's maxDoc, the
     * index's document count, so no match is cut off. An IOException in one region is printed and
     * the loop moves on, keeping any documents already loaded from that region.
     */
    public List<Document> wildSearch(AddressSearchQuery query)
    {
        List<Document> docList = new ArrayList<Document>();
        for (StreetRegion sr : query.getStreetRegions())
        {
            IndexSearcher searcher = getSearcher(sr);
            if (searcher == null)
                continue;

            try
            {
                TopDocs hits = searcher.search(query.getLuceneQuery(), searcher.getIndexReader().maxDoc());
                ScoreDoc[] docs = hits.scoreDocs;
                for (ScoreDoc doc : docs)
                {
                    docList.add(searcher.getIndexReader().document(doc.doc));
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

        }

        return docList;
    }

    @Override
    public List<Document> search(AddressSearchQuery query)
    {
        // The per-region hit limit is the requested number clamped to [50, maxDoc]: 10 gives 50,
        // 120 gives 120 and 400 gives 150. In CN the range is [70, maxDoc_CN], so 10 gives 70 and
        // 400 gives 100.
        int loop = Math.min(maxDoc, Math.max(50, query.getNumber()));

        if (Region.is(Region.CN))
        {
            loop = Math.min(maxDoc_CN, Math.max(70, query.getNumber()));
        }

        // The limit applies per region, so two regions can return up to twice loop documents, in
        // the order of the query's regions.
        List<Document> docList = new ArrayList<Document>();
        for (StreetRegion sr : query.getStreetRegions())
        {
            IndexSearcher searcher = getSearcher(sr);
            if (searcher == null)
                continue;

            try
            {
                TopDocs hits = searcher.search(query.getLuceneQuery(), loop);
                ScoreDoc[] docs = hits.scoreDocs;
                for (ScoreDoc doc : docs)
                {
                    docList.add(searcher.getIndexReader().document(doc.doc));
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

        }

        return docList;
    }

    @Override
    public List<Document> search(AddressSearchQuery query,
            long timeout)
    {
        // Same clamping as search(query).
        int loop = Math.min(maxDoc, Math.max(50, query.getNumber()));

        if (Region.is(Region.CN))
        {
            loop = Math.min(maxDoc_CN, Math.max(70, query.getNumber()));
        }

        List<Document> docList = new ArrayList<Document>();
        for (StreetRegion streetRegion : query.getStreetRegions())
        {
            IndexSearcher indexSearcher = getSearcher(streetRegion);
            if (indexSearcher == null)
                continue;

            try
            {
                // DocIdsCollector keeps up to loop ids, and the TimeLimitingCollector around it
                // stops the search once timeout ticks of the clock below have passed.
                DocIdsCollector docIdsCollector = new DocIdsCollector(loop);
                // The clock reads System.currentTimeMillis plus any offset added through
                // addAndGet, so timeout is a millisecond budget. A new clock and collector are
                // made for each region, so each region gets its own budget.
                Counter clock = new Counter()
                {
                    long delta = 0L;

                    @Override
                    public long addAndGet(long arg0)
                    {
                        delta += arg0;
                        return get();
                    }

                    @Override
                    public long get()
                    {
                        return System.currentTimeMillis() + delta;
                    }
                };
                TimeLimitingCollector tlc = new TimeLimitingCollector(docIdsCollector, clock, timeout);
                indexSearcher.search(query.getLuceneQuery(), tlc);
                List<Integer> docIdsList = docIdsCollector.getIds();
                for (int docId : docIdsList)
                {
                    docList.add(indexSearcher.getIndexReader().document(docId));
                }
            }
            catch (Exception e)
            {
                // A timeout surfaces as an exception from search, so control lands here before any
                // document of that region is loaded and the region contributes nothing; the
                // remaining regions still run.
                e.printStackTrace();
            }
        }
        return docList;
    }

    public Map<StreetRegion, Set<Integer>> search(RGCSearchQuery streetRegionQuery)
    {
        // Uses maxDoc, 150, as the limit.
        return search(streetRegionQuery, maxDoc);
    }

    /**
     * Searches each region for up to min(limit, maxDoc) hits, so a limit of 500 still yields at
     * most 150. Regions with no hits or no searcher are left out of the map instead of being
     * mapped to empty sets.
     */
    public Map<StreetRegion, Set<Integer>> search(RGCSearchQuery streetRegionQuery,
            int limit)
    {
        Map<StreetRegion, Set<Integer>> result = new HashMap<StreetRegion, Set<Integer>>();
        IndexSearcher searcher;

        if (streetRegionQuery.getStreetRegions() != null)
        {
            for (StreetRegion region : streetRegionQuery.getStreetRegions())
            {
                searcher = getSearcher(region);
                if (searcher == null)
                    continue;

                try
                {
                    TopDocs hits = searcher.search(streetRegionQuery.getLuceneQuery(), Math.min(limit, maxDoc));
                    if (hits.totalHits > 0)
                    {
                        // The TreeSet keeps ids in ascending doc-id order, so score order is not
                        // preserved.
                        Set<Integer> docIds = new TreeSet<Integer>();
                        for (ScoreDoc doc : hits.scoreDocs)
                        {
                            docIds.add(doc.doc);
                        }
                        result.put(region, docIds);
                    }
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Loads a document by Lucene's internal id, which is only meaningful in the region index that
     * produced it. Returns null without a searcher or when the read fails.
     */
    public Document getDocument(StreetRegion streetRegion,
            int docId)
    {
        Document doc = null;
        IndexSearcher searcher = getSearcher(streetRegion);
        if (searcher != null)
        {
            try
            {
                doc = searcher.doc(docId);
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        return doc;
    }

    /**
     * Looks up a street by its indexed id written as a decimal string, so streetId 42 searches for
     * the term "42". Returns the first hit's document, or null when there is no hit, no searcher
     * or the read fails.
     */
    public Document getDocumentByStreetID(StreetRegion streetRegion,
            long streetId)
    {

        Document doc = null;
        IndexSearcher searcher = getSearcher(streetRegion);
        if (searcher != null)
        {
            TermQuery tt = new TermQuery(new Term(AddressSchema.STR_INDEXED_ID.getField(), streetId + ""));
            TopDocs hits;
            try
            {
                hits = searcher.search(tt, 1);
                if (hits.totalHits <= 0)
                    return null;

                ScoreDoc scoreDoc = hits.scoreDocs[0];
                doc = searcher.getIndexReader().document(scoreDoc.doc);
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        return doc;
    }

    /**
     * Same id lookup as getDocumentByStreetID for an int id; Doc2GeocodedAddressHelper then picks
     * the name for lang using the region's country.
     */
    public String getStreetName(StreetRegion streetRegion,
            int streetId,
            String lang)
    {
        String streetName = null;
        IndexSearcher searcher = getSearcher(streetRegion);
        if (searcher != null)
        {
            TermQuery tt = new TermQuery(new Term(AddressSchema.STR_INDEXED_ID.getField(), streetId + ""));
            TopDocs hits;
            try
            {
                hits = searcher.search(tt, 1);
                if (hits.totalHits <= 0)
                    return null;

                ScoreDoc scoreDoc = hits.scoreDocs[0];
                Document doc = searcher.getIndexReader().document(scoreDoc.doc);
                streetName = Doc2GeocodedAddressHelper.getStreetName(doc, lang, ACCountry.parse(streetRegion.getCountry()));
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        return streetName;
    }

    /**
     * Builds the admin-area constraint shared by the prefix, door and all-field street queries. A
     * null area yields a BooleanQuery with no clauses.
     */
    public Query getAdminAllFieldsSuggestionQuery(GeoAdminArea geoAdminArea) throws ParseException, IOException
    {
        BooleanQuery booleanQuery = new BooleanQuery();
        if (geoAdminArea != null)
        {
            // CN and TW use the analyzed one-line admin text when isEmpty() is true and the
            // structured areas otherwise; all other regions always use the one-line text.
            if (Region.is(Region.CN) || Region.is(Region.TW))
            {
                if (geoAdminArea.isEmpty())
                {
                    // The one-line text is split with the Chinese name analyzer, and each token
                    // becomes its own MUST clause built over the city, state and locality exact
                    // fields.
                    List<String> queryTokens = TokenUtility.getTokens(AddressSchema.STR_INDEXED_CITY_EXACT.getField(), geoAdminArea.getAdminOneline(),
                            ChineseEntityAnalyzer.getChineseNameAnalyzer(true, false));
                    for (String queryToken : queryTokens)
                    {
                        booleanQuery.add(LuceneQueryHelper.createAllFieldQuery(queryToken, new String[] { AddressSchema.STR_INDEXED_CITY_EXACT.getField(),
                                AddressSchema.STR_INDEXED_STATE_EXACT.getField(), AddressSchema.STR_INDEXED_LOCALITY_EXACT.getField() }, this.queryAnalyzer, true),
                                BooleanClause.Occur.MUST);
                    }
                }
                else
                {
                    // Every structured area must match. The center clause is a SHOULD beside a
                    // MUST, so it excludes nothing and only raises the score of streets near the
                    // center.
                    booleanQuery.add(getAdminMatchQuery(geoAdminArea.getAreas()), BooleanClause.Occur.MUST);
                    if (geoAdminArea.hasCenter())
                    {
                        booleanQuery.add(getAdminCenterQuery(geoAdminArea.getCenter()), BooleanClause.Occur.SHOULD);
                    }
                }
            }
            else
            {
                // Outside CN and TW, a single clause over the city gram, state, postal code and
                // locality gram fields carries the whole one-line text.
                booleanQuery.add(
                        LuceneQueryHelper.createAllFieldQuery(geoAdminArea.getAdminOneline(),
                                new String[] { AddressSchema.STR_INDEXED_CITY_GRAM_EXACT.getField(), AddressSchema.STR_INDEXED_STATE_EXACT.getField(),
                                        AddressSchema.STR_INDEXED_POSTALCODE.getField(), AddressSchema.STR_INDEXED_LOCALITY_GRAM_EXACT.getField() },
                                this.queryAnalyzer, true),
                        BooleanClause.Occur.MUST);
            }
        }
        return booleanQuery;
    }

    /**
     * Expects admins in the order country, state, city, locality, matching fieldNames. Index 0 is
     * skipped, so the country never constrains the query. Each non-empty level from state down
     * adds a MUST clause: {c, s, "", l} requires state s and locality l. The assert runs only when
     * assertions are enabled.
     */
    public Query getAdminMatchQuery(String[] admins) throws IOException
    {
        assert (admins != null && admins.length == 4);
        String[] fieldNames = new String[] { AddressSchema.STR_INDEXED_COUNTRY.getField(), AddressSchema.STR_INDEXED_STATE_EXACT.getField(),
                AddressSchema.STR_INDEXED_CITY_EXACT.getField(), AddressSchema.STR_INDEXED_LOCALITY_EXACT.getField() };
        List<Query> queries = new ArrayList<Query>();
        for (int i = 1; i < admins.length; i++)
        {
            if (!admins[i].isEmpty())
            {
                queries.add(UnifiedLuceneQueryHelper.getQueryShouldMatch(admins[i], fieldNames[i], this.schemaName));
            }
        }
        return QueryUtil.combineQueryTogether(BooleanClause.Occur.MUST, queries);
    }

    /**
     * Builds rings of geohash-5 cells around the center for radii 1, 5 and 10 in GeohashHelper's
     * unit. Each ring holds only cells not already in a smaller ring, and rings are boosted by
     * radiusList.length - i, i.e. 3, 2 and 1, so nearer streets score higher. A ring with no new
     * cells is left out.
     */
    private BooleanQuery getAdminCenterQuery(GeoCode geoCode) throws IOException
    {
        BooleanQuery center = new BooleanQuery();
        double[] radiusList = new double[] { 1, 5, 10 };
        Set<String> geoHashSet = new HashSet<String>();
        for (int i = 0; i < radiusList.length; i++)
        {
            List<String> geohashList = GeohashHelper.getGeohashBlocksByRadius(geoCode.getLatitude(), geoCode.getLongitude(),
                    radiusList[i], GEOHASH_LEN_5);
            BooleanQuery radiusQuery = new BooleanQuery();
            boolean hasGeoHash = false;
            for (String geohash : geohashList)
            {
                if (!geoHashSet.contains(geohash))
                {
                    hasGeoHash = true;
                    geoHashSet.add(geohash);
                    radiusQuery.add(new TermQuery(new Term("street_geohash", geohash)), BooleanClause.Occur.SHOULD);
                }
            }
            if (hasGeoHash)
            {
                // smaller radius gets a higher boost
                radiusQuery.setBoost(radiusList.length - i);
                center.add(radiusQuery, BooleanClause.Occur.SHOULD);
            }
        }
        return center;
    }

    /**
     * Builds the all-field autosuggest query: the street text, or a postal code plus the rest of
     * the text, must match. A geohash filter is added whenever cells are given, even with an admin
     * area, whose constraint is built inside getStreetAllFieldByPrefixSuggestQuery.
     */
    public Query getMultifieldPrefixQuery(String query,
            SearchMode searchMode,
            List<String> geoHashes,
            GeoAdminArea geoAdminArea,
            Collection<String> langCodes,
            int maxDoc,
            boolean isFullCompleted) throws ParseException, IOException
    {
        BooleanQuery finalQuery = new BooleanQuery();
        BooleanQuery adminFilteredQuery = null;
        if (StringUtils.isEmpty(query))
        {
            // return empty query, StreetSearchHelper will handle it.
            return finalQuery;
        }

        adminFilteredQuery = new BooleanQuery();
        // A multi-term postal code adds an alternative that requires the postal code field and the
        // remaining text. The plain whole-query alternative below is always added, and either one
        // satisfies adminFilteredQuery. If nothing remains after removing the postal code, only
        // the plain alternative exists.
        if (AutoSuggestUtils.hasMultiTermPostalCode(query))
        {
            BooleanQuery postalCodeFirstQuery = new BooleanQuery();
            String queryWithoutPostalCode = AutoSuggestUtils.getQuerySansPostalCode(query);
            postalCodeFirstQuery.add(AutoSuggestUtils.getPostalCodeQuery(query, AddressSchema.STR_INDEXED_POSTALCODE.getField()), BooleanClause.Occur.MUST);

            if (queryWithoutPostalCode != null && StringUtils.isNotEmpty(queryWithoutPostalCode))
            {
                postalCodeFirstQuery.add(
                        this.getStreetAllFieldByPrefixSuggestQuery(queryWithoutPostalCode, searchMode, geoAdminArea, langCodes, isFullCompleted),
                        BooleanClause.Occur.MUST);
                adminFilteredQuery.add(postalCodeFirstQuery, BooleanClause.Occur.SHOULD);
            }
        }
        adminFilteredQuery.add(this.getStreetAllFieldByPrefixSuggestQuery(query, searchMode, geoAdminArea, langCodes, isFullCompleted), BooleanClause.Occur.SHOULD);
        finalQuery.add(adminFilteredQuery, BooleanClause.Occur.MUST);

        if (geoHashes != null && !geoHashes.isEmpty())
        {
            finalQuery.add(generateGeohashQuery(geoHashes), BooleanClause.Occur.MUST);
        }

        return finalQuery;
    }

    /**
     * Runs the all-field query in each region with the AUTOSUGGEST_TIMEOUT budget and up to maxDoc
     * hits. A timeout in any region ends this method with TimeExceededException, so results from
     * regions already searched are not returned.
     */
    public Map<StreetRegion, List<Integer>> getStreetsAllFieldByPrefix(List<StreetRegion> streetRegions,
            String query,
            SearchMode searchMode,
            List<String> geoHashes,
            GeoAdminArea geoAdminArea,
            Collection<String> langCodes,
            int maxDoc,
            boolean isFullCompleted) throws TimeLimitingCollector.TimeExceededException, IOException, DataFormatException, ParseException
    {

        Query streetQuery = getMultifieldPrefixQuery(query, searchMode, geoHashes, geoAdminArea, langCodes, maxDoc, isFullCompleted);

        Map<StreetRegion, List<Integer>> searchResult = new HashMap<StreetRegion, List<Integer>>();

        if ((streetRegions != null) && !streetRegions.isEmpty())
        {
            if (streetRegions != null && !streetRegions.isEmpty())
            {
                for (StreetRegion streetRegion : streetRegions)
                {

                    List<Integer> docIds = new ArrayList<Integer>();

                    IndexSearcher searcher = null;
                    searcher = getSearcher(streetRegion);

                    if (searcher != null)
                    {
                        docIds.addAll(retrieveDocsWithTimeLimit(searcher, streetQuery, maxDoc, AUTOSUGGEST_TIMEOUT));
                    }

                    searchResult.put(streetRegion, docIds);
                }
                return searchResult;
            }
        }

        return searchResult;
    }

    /**
     * With an admin area, the text must match the gram street field alone and the admin constraint
     * must also hold. Without one, queryGeneralCaseStreetCombinedQuery lets the text spread over
     * street, city, state, postal code and locality fields. ENG swaps in the English gram street
     * field in both cases.
     */
    private Query getStreetAllFieldByPrefixSuggestQuery(String query,
            SearchMode searchMode,
            GeoAdminArea geoAdminArea,
            Collection<String> langCodes,
            boolean isFullCompleted) throws ParseException, IOException
    {
        String gramStreetFieldName = AddressSchema.STR_INDEXED_STREET_GRAM_EXACT.getField();

        if (langCodes != null && langCodes.contains("ENG"))
        {
            gramStreetFieldName = AddressSchema.STR_INDEXED_STREET_GRAM_EXACT_ENG.getField();
        }

        if (null != geoAdminArea)
        {
            BooleanQuery streetCombinedQuery = new BooleanQuery();

            Query gramStreetQuery = LuceneQueryHelper.createAllFieldQuery(query, new String[] { gramStreetFieldName }, this.queryAnalyzer, true);
            streetCombinedQuery.add(gramStreetQuery, BooleanClause.Occur.MUST);
            streetCombinedQuery.add(this.getAdminAllFieldsSuggestionQuery(geoAdminArea), BooleanClause.Occur.MUST);
            return streetCombinedQuery;
        }
        else
        {
            return queryGeneralCaseStreetCombinedQuery(query, searchMode, gramStreetFieldName, isFullCompleted);
        }
    }

    /**
     * Passes the all-field builder one field list for the query in general and a separate list for
     * its last term.
     */
    private Query queryGeneralCaseStreetCombinedQuery(String query,
            SearchMode searchMode,
            String gramStreetFieldName,
            boolean isFullCompleted) throws ParseException, IOException
    {
        // general case, query only for street, city, state, postalcode, localityName
        String[] fieldOrderedExcludedLastToken = { gramStreetFieldName, AddressSchema.STR_INDEXED_CITY_GRAM_EXACT.getField(),
                AddressSchema.STR_INDEXED_STATE_EXACT.getField(), AddressSchema.STR_INDEXED_POSTALCODE.getField(),
                AddressSchema.STR_INDEXED_LOCALITY_GRAM_EXACT.getField() };
        String[] fieldLastTokenOnly = { AddressSchema.STR_INDEXED_CITY_GRAM_EXACT.getField(), AddressSchema.STR_INDEXED_STATE_EXACT.getField(),
                AddressSchema.STR_INDEXED_POSTALCODE.getField(), AddressSchema.STR_INDEXED_LOCALITY_GRAM_EXACT.getField() };

        // A query made only of spaces has no last term, so lastTerm is null.
        // Callers only screen out null and empty strings.
        String[] queryTerms = StringUtils.split(query, " ");
        String lastTerm = queryTerms.length > 0 ? queryTerms[queryTerms.length - 1] : null;

        String[] lastTokenFields;

        // A numeric last term is treated as a postal code: "main st 12345" confines the last term
        // to the postal code field, while "main st spring" sends it to city, state and locality.
        // isNumeric is false for a null lastTerm, so a spaces-only query takes the second branch.
        if (StringUtils.isNumeric(lastTerm))
        {
            lastTokenFields = new String[] { AddressSchema.STR_INDEXED_POSTALCODE.getField() };
        }
        else
        {
            lastTokenFields = new String[] { AddressSchema.STR_INDEXED_CITY_GRAM_EXACT.getField(), AddressSchema.STR_INDEXED_STATE_EXACT.getField(),
                    AddressSchema.STR_INDEXED_LOCALITY_GRAM_EXACT.getField() };
        }

        return LuceneQueryHelper.createAllFieldQueryLastTokenSpecial(query, searchMode, fieldOrderedExcludedLastToken, lastTokenFields, this.queryAnalyzer,
                isFullCompleted);
    }

    /**
     * Single-geohash form with no language codes and isFullCompleted false.
     */
    @Deprecated
    public Map<StreetRegion, List<Integer>> getDoorStreetsAllFieldByPrefix(String doorNum,
            List<StreetRegion> streetRegions,
            String doorStreetQuery,
            SearchMode searchMode,
            String geoHash,
            GeoAdminArea geoAdminArea,
            int maxDoc) throws IOException, DataFormatException, ParseException
    {
        List<String> geohashesList = new ArrayList<String>();
        geohashesList.add(geoHash);
        return getDoorStreetsAllFieldByPrefix(doorNum, streetRegions, doorStreetQuery, searchMode, geohashesList, geoAdminArea, null, maxDoc, false);
    }

    /**
     * Door-number search with all-field street matching. It uses the same door-range and split
     * rules and the same null returns as getDoorStreetsByPrefix. The street text goes through
     * getStreetAllFieldByPrefixSuggestQuery with a postal-code alternative, and the search runs
     * through the time-limited collector.
     */
    public Map<StreetRegion, List<Integer>> getDoorStreetsAllFieldByPrefix(String doorNum,
            List<StreetRegion> streetRegions,
            String doorStreetQuery,
            SearchMode searchMode,
            List<String> geoHashes,
            GeoAdminArea geoAdminArea,
            Collection<String> langCodes,
            int maxDoc,
            boolean isFullCompleted) throws TimeLimitingCollector.TimeExceededException, IOException, DataFormatException, ParseException
    {
        if (StringUtils.isBlank(doorNum))
            return null;

        // doorNumTokens
        String[] doorNumTokens = getDoorRange(doorNum);
        if (doorNumTokens == null)
            return null;

        BooleanQuery doorNumQuery = new BooleanQuery();
        for (String token : doorNumTokens)
        {
            doorNumQuery.add(new TermQuery(new Term(AddressSchema.STR_INDEXED_DOORNUM.getField(), token)), BooleanClause.Occur.SHOULD);
        }

        // streetNameTokens
        List<String> streetNameTokens = splitToStreetToken(doorStreetQuery, doorNum);

        if (streetNameTokens.size() < 1)
            return null;

        if (!StringUtils.isNumeric(streetNameTokens.get(0)))
            return null;

        Query streetQuery;

        BooleanQuery filteredStreetQuery = new BooleanQuery();

        String streetQueryStr = null;

        // With only a door number, no street clause is built, and so no admin clause either, since
        // the admin constraint enters only through getStreetAllFieldByPrefixSuggestQuery.
        if (streetNameTokens.size() == 1)
        {// doorNum only
            filteredStreetQuery.add(doorNumQuery, BooleanClause.Occur.MUST);
        }
        else
        {
            filteredStreetQuery.add(doorNumQuery, BooleanClause.Occur.MUST);
            BooleanQuery finalStreetQueryForTokenizedLength = new BooleanQuery();

            streetQueryStr = streetNameTokens.get(1);
            // Same postal-code alternative as in getMultifieldPrefixQuery, applied to the street
            // text that follows the door number.
            if (AutoSuggestUtils.hasMultiTermPostalCode(streetQueryStr))
            {
                BooleanQuery postalCodeFirstQuery = new BooleanQuery();
                String queryWithoutPostalCode = AutoSuggestUtils.getQuerySansPostalCode(streetQueryStr);
                postalCodeFirstQuery.add(AutoSuggestUtils.getPostalCodeQuery(streetQueryStr, AddressSchema.STR_INDEXED_POSTALCODE.getField()),
                        BooleanClause.Occur.MUST);
                if (queryWithoutPostalCode != null && StringUtils.isNotEmpty(queryWithoutPostalCode))
                {
                    postalCodeFirstQuery
                            .add(getStreetAllFieldByPrefixSuggestQuery(queryWithoutPostalCode, searchMode, geoAdminArea, langCodes, isFullCompleted),
                                    BooleanClause.Occur.MUST);
                    finalStreetQueryForTokenizedLength.add(postalCodeFirstQuery, BooleanClause.Occur.SHOULD);
                }
            }
            finalStreetQueryForTokenizedLength.add(
                    getStreetAllFieldByPrefixSuggestQuery(streetNameTokens.get(1), searchMode, geoAdminArea, langCodes, isFullCompleted),
                    BooleanClause.Occur.SHOULD);
            streetQuery = finalStreetQueryForTokenizedLength;
            filteredStreetQuery.add(streetQuery, BooleanClause.Occur.MUST);
        }

        // The geohash filter applies only without an admin area, and that holds in the door-only
        // case too.
        if (null == geoAdminArea && geoHashes != null && !geoHashes.isEmpty())
        {
            filteredStreetQuery.add(generateGeohashQuery(geoHashes), BooleanClause.Occur.MUST);
        }

        Map<StreetRegion, List<Integer>> searchResult = new HashMap<StreetRegion, List<Integer>>();

        if ((streetRegions != null) && !streetRegions.isEmpty())
        {
            for (StreetRegion streetRegion : streetRegions)
            {
                List<Integer> result = new ArrayList<Integer>();

                IndexSearcher searcher = getSearcher(streetRegion);
                if (searcher != null)
                {
                    // A timeout propagates and abandons the whole map, as in
                    // getStreetsAllFieldByPrefix.
                    result.addAll(retrieveDocsWithTimeLimit(searcher, filteredStreetQuery, maxDoc, AUTOSUGGEST_TIMEOUT));
                }
                searchResult.put(streetRegion, result);
            }
        }

        return searchResult;
    }

    /**
     * Turns per-region doc ids from the searches above into STREET-typed GeoCodedAddress results,
     * ordered by the map's region iteration and then by each id list. Each id is resolved with its
     * own region's searcher, so ids must come from that region's index. Regions without a searcher
     * are skipped, and a null or empty map gives an empty list.
     */
    public static List<GeoCodedAddress> retrieveGeocodedAddress(Locale locale,
            ServiceRequest request,
            Map<StreetRegion, List<Integer>> streetResult,
            String queryText,
            String streetAddress) throws IOException
    {
        List<GeoCodedAddress> resultList = new ArrayList<GeoCodedAddress>();
        if (streetResult != null && !streetResult.isEmpty())
        {

            for (StreetRegion streetRegion : streetResult.keySet())
            {

                IndexSearcher searcher = getSearcher(streetRegion);
                if (searcher == null)
                    continue;

                List<Integer> docIdList = streetResult.get(streetRegion);
                for (int docId : docIdList)
                {
                    Document doc = searcher.doc(docId);
                    if (doc == null)
                    {
                        continue;
                    }
                    GeoCodedAddress geocodedAddress = Doc2GeocodedAddressHelper.doc2GeocodedAddress(doc, AddressType.STREET, locale, request, queryText, null,
                            streetAddress);
                    resultList.add(geocodedAddress);
                }
            }
            return resultList;
        }

        return new ArrayList<GeoCodedAddress>();
    }

    /**
     * Same as retrieveGeocodedAddress, and also attaches the rich address built from the document
     * and the locale.
     */
    public static List<GeoCodedAddress> retrieveRichGeocodedAddress(Locale locale,
            ServiceRequest request,
            Map<StreetRegion, List<Integer>> streetResult,
            String queryText,
            String streetAddress) throws IOException
    {
        List<GeoCodedAddress> resultList = new ArrayList<GeoCodedAddress>();
        if (streetResult != null && !streetResult.isEmpty())
        {

            for (StreetRegion streetRegion : streetResult.keySet())
            {

                IndexSearcher searcher = getSearcher(streetRegion);
                if (searcher == null)
                    continue;

                List<Integer> docIdList = streetResult.get(streetRegion);
                for (int docId : docIdList)
                {
                    Document doc = searcher.doc(docId);
                    if (doc == null)
                    {
                        continue;
                    }
                    GeoCodedAddress geocodedAddress = Doc2GeocodedAddressHelper.doc2GeocodedAddress(doc, AddressType.STREET, locale, request, queryText, null,
                            streetAddress);

                    geocodedAddress.setRichAddress(Doc2RichAddressHelper.getRichAddress(doc, locale));
                    resultList.add(geocodedAddress);
                }
            }
            return resultList;
        }

        return new ArrayList<GeoCodedAddress>();
    }

    /**
     * Collects cross-street matches region by region through getXStreetMatches, always with
     * isStreetCompleted true, passing streetAddress as the text each cross-street name is compared
     * with. The cap is checked after each whole region and each region may add up to maxResult, so
     * the total can exceed it: with maxResult 5, regions yielding 3 and then 5 return 8.
     */
    public List<GeoCodedAddress> retrieveXstreet(Locale locale,
            ServiceRequest request,
            Map<StreetRegion, List<Integer>> streetResult,
            String streetQueryText,
            String streetAddress,
            int maxResult) throws DataFormatException, IOException
    {
        List<GeoCodedAddress> regionalMatchedStreetResult = new ArrayList<GeoCodedAddress>();

        if (streetResult != null && !streetResult.isEmpty())
        {

            for (Map.Entry<StreetRegion, List<Integer>> regionalStreetResult : streetResult.entrySet())
            {
                List<GeoCodedAddress> matchedXStreetResultForSingleRegion = getXStreetMatches(locale, request, regionalStreetResult.getKey(),
                        regionalStreetResult.getValue(), streetQueryText, streetAddress, maxResult, true);
                if (CollectionUtils.isNotEmpty(matchedXStreetResultForSingleRegion))
                {
                    regionalMatchedStreetResult.addAll(matchedXStreetResultForSingleRegion);
                }

                if (regionalMatchedStreetResult.size() >= maxResult)
                {
                    break;
                }
            }
            return regionalMatchedStreetResult;
        }

        return new ArrayList<GeoCodedAddress>();
    }

    /**
     * For each street document, unpacks its stored cross-street list, a map from cross-street id
     * to intersection points. Emits one result per cross street whose name matches queryText,
     * placed at that intersection, and returns as soon as maxResult results exist. The region must
     * have a searcher, because it is used without a null check.
     */
    public List<GeoCodedAddress> getXStreetMatches(Locale locale,
            ServiceRequest request,
            StreetRegion streetRegion,
            List<Integer> docIds,
            String streetQueryText,
            String queryText,
            int maxResult,
            boolean isStreetCompleted) throws IOException, DataFormatException
    {
        IndexSearcher searcher = getSearcher(streetRegion);
        List<GeoCodedAddress> result = new ArrayList<GeoCodedAddress>();
        for (int streetId : docIds)
        {
            Document doc = searcher.doc(streetId);
            if (doc == null)
            {
                continue;
            }
            // The xstreet field is stored compressed; a street without it has no intersections and
            // adds nothing, and a corrupt value surfaces as DataFormatException.
            BytesRef xstreetValue = doc.getBinaryValue(AddressSchema.STR_STORED_XSTREET.getField());
            if (xstreetValue != null)
            {

                Map<Long, Set<GeoCode>> xStreets = UnPacker.unpack_xstreet(CompressionTools.decompress(xstreetValue.bytes)).getXpoints();
                for (Map.Entry<Long, Set<GeoCode>> entry : xStreets.entrySet())
                {
                    long xStreetId = entry.getKey();
                    // Cross streets are looked up by street id in the same region through the
                    // factory's street searcher. Ids missing there, or with no intersection point,
                    // are printed to standard output and skipped.
                    Document xdoc = AddressSearcherFactory.getStreetSearcher().getDocumentByStreetID(streetRegion, xStreetId);
                    if (xdoc == null)
                    {
                        System.out.println(
                                "can't find the intersected id of " + xStreetId + " in street of " + doc.get(AddressSchema.STR_INDEXED_ID.getField()));
                        continue;
                    }
                    if (entry.getValue() == null || entry.getValue().size() == 0)
                    {
                        System.out.println(
                                "missing latlon of the intersection of " + xStreetId + " in street of " + doc.get(AddressSchema.STR_INDEXED_ID.getField()));
                        continue;
                    }
                    // Only the first point the set's iterator yields is used, and its coordinates
                    // are copied into a new GeoCode.
                    GeoCode latlon = entry.getValue().iterator().next();
                    GeoCode geocode = new GeoCode();
                    geocode.setLatitude(latlon.getLatitude());
                    geocode.setLongitude(latlon.getLongitude());

                    ACCountry country = ACCountry
                            .parse(xdoc.get(AddressSchema.STR_INDEXED_COUNTRY.getField()));
                    // The cross-street name is sought in the request's display languages if there
                    // are any. Otherwise the locale's ISO 639-2/B code comes first, followed by
                    // the country's configured search languages.
                    List<String> searchLangs = null;
                    if (request != null && request.getLanguageContext() != null)
                    {
                        searchLangs = request.getLanguageContext().getDisplayLanguages();
                    }
                    if (CollectionUtils.isEmpty(searchLangs))
                    {
                        searchLangs = new ArrayList<String>();
                        if (locale != null)
                        {
                            String localeLangCode = LanguageCode.getISO6392BLanguageCodeFromLocale(locale);
                            if (StringUtils.isNotBlank(localeLangCode))
                            {
                                searchLangs.add(localeLangCode);
                            }
                        }
                        List<String> fallbackSearchLangs = LanguageConfigHelper
                                .getSearchedLanguage(country);
                        if (CollectionUtils.isNotEmpty(fallbackSearchLangs))
                        {
                            searchLangs.addAll(fallbackSearchLangs);
                        }
                    }
                    String[] xStreetNames = Doc2GeocodedAddressHelper.getStreetNames(xdoc, searchLangs,
                            country);
                    if (!ArrayUtils.isEmpty(xStreetNames))
                    {
                        boolean xStreetHit = false;
                        for (String xStreetNameStr : xStreetNames)
                        {
                            if (StringUtils.isEmpty(xStreetNameStr))
                            {
                                continue;
                            }
                            List<String> xStreetNameList = new ArrayList<String>();
                            RichName richXStreetName = RichName.parse(xStreetNameStr);
                            // With query text, the main name and every translation are candidates,
                            // and pinyin translations are first converted with PYNHelper.getSZM. A
                            // candidate matches when it equals the trimmed query ignoring case,
                            // or, when the street is completed, starts with the query. So "Main"
                            // matches "Main Street" when completed, but otherwise only "Main".
                            if (!StringUtils.isEmpty(queryText))
                            {
                                xStreetNameList.add(richXStreetName.getName());
                                if (CollectionUtils.isNotEmpty(richXStreetName.getTransNames()))
                                {
                                    for (TransName transName : richXStreetName.getTransNames())
                                    {
                                        String tmpName = transName.getName();
                                        int transByLanCodeType = transName.getTransLanCode();
                                        if (transByLanCodeType == TransLangCode.PYN.ordinal())
                                        {
                                            tmpName = PYNHelper.getSZM(tmpName);
                                        }
                                        xStreetNameList.add(tmpName);
                                    }
                                }
                                for (String tmpStreetName : xStreetNameList)
                                {
                                    if (StringUtils.equalsIgnoreCase(tmpStreetName, StringUtils.trim(queryText))
                                            || (isStreetCompleted && StringUtils.startsWithIgnoreCase(tmpStreetName, queryText))
                                            || (!isStreetCompleted && StringUtils.equalsIgnoreCase(tmpStreetName, queryText)))
                                    {
                                        // The result always carries the main name, even when a
                                        // translation matched.
                                        result.add(Doc2GeocodedAddressHelper.xstreetDoc2GeocodedAddress(doc, xdoc, locale, request, null, streetQueryText,
                                                richXStreetName.getName(), geocode));
                                        xStreetHit = true;
                                        break;
                                    }
                                }
                            }
                            else
                            {
                                // Without query text the first non-empty name is accepted, so
                                // every cross street that has a name yields a result.
                                result.add(Doc2GeocodedAddressHelper.xstreetDoc2GeocodedAddress(doc, xdoc, locale, request, null, streetQueryText,
                                        richXStreetName.getName(), geocode));
                                xStreetHit = true;
                            }
                            // The first matching name ends the scan, so each cross street gives at
                            // most one result.
                            if (xStreetHit)
                            {
                                break;
                            }
                        }
                    }
                    // The cap is tested after each cross street, so the list returned here never
                    // grows past maxResult.
                    if (result.size() >= maxResult)
                    {
                        return result;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Expands a door number into the door-field terms: the number itself, its ten-block and its
     * hundred-block. Even numbers start their blocks at the multiple of ten or hundred and odd
     * numbers one higher, so both blocks keep the number's parity. For example, 42 gives 42,
     * 40-48, 0-98; 23 gives 23, 21-29, 1-99; 157 gives 157, 151-159, 101-199. Non-integer input
     * returns null.
     */
    public static String[] getDoorRange(String door)
    {
        int num = NumberUtils.toInt(door, Integer.MIN_VALUE);
        if (num == Integer.MIN_VALUE)
            return null;

        int tenBase = num / 10 * 10;
        int hundredBase = num / 100 * 100;
        if (num % 2 == 1)
        {
            tenBase += 1;
            hundredBase += 1;
        }

        return new String[] { door, String.valueOf(tenBase) + "-" + String.valueOf(tenBase + 8), String.valueOf(hundredBase) + "-" + String.valueOf(hundredBase + 98) };

    }

    /**
     * Splits at the first space only, so "12 Main St" gives [12, Main St]. The first part is not
     * trimmed, so " Main" gives an empty first token. "12 " gives just [12], and null or blank
     * input gives an empty list.
     */
    public static List<String> splitToStreetToken(String query)
    {
        List<String> tokens = new ArrayList<String>();
        if (query == null || query.trim().length() == 0)
            return tokens;

        int idx = query.indexOf(" ");
        if (idx < 0)
            tokens.add(query.trim());
        else
        {
            tokens.add(query.substring(0, idx));
            if (idx + 1 < query.length())
                tokens.add(query.substring(idx + 1));
        }

        return tokens;
    }

    /**
     * Separates the door number from the street text by removing the number's first occurrence,
     * wherever it sits: "Main St 12" with door 12 gives [12, Main St]. When the number does not
     * occur, the result is the whole trimmed query as a single token.
     */
    public static List<String> splitToStreetToken(String doorStreetQueryStr,
            String normalizedDoorNum)
    {

        List<String> tokens = new ArrayList<String>();
        if (doorStreetQueryStr == null || doorStreetQueryStr.trim().length() == 0)
            return tokens;

        int idx = doorStreetQueryStr.indexOf(normalizedDoorNum);
        if (idx < 0)
        {
            tokens.add(doorStreetQueryStr.trim());
        }
        else
        {
            tokens.add(normalizedDoorNum);
            // In CN a door marker right after the number is removed first, so the street text does
            // not start with it.
            if (Region.is(Region.CN))
            {
                doorStreetQueryStr = trimChineseDoorMarker(doorStreetQueryStr, normalizedDoorNum);
            }
            String streetQueryStr = doorStreetQueryStr.replaceFirst(normalizedDoorNum, "");

            if (streetQueryStr.trim().length() > 0)
            {
                tokens.add(streetQueryStr.trim());
            }
        }

        return tokens;
    }

    /**
     * Deletes the single character right after the first occurrence of idxString when it is one of
     * CHINESE_DOOR_MARKERS, so the number is followed directly by the street name. Callers invoke
     * it only when idxString occurs, and the length check covers a number that ends the string.
     */
    public static String trimChineseDoorMarker(String doorStreetQueryStr,
            String idxString)
    {
        int idx = doorStreetQueryStr.indexOf(idxString) + idxString.length();
        if (doorStreetQueryStr.length() > idx && CHINESE_DOOR_MARKERS.contains(doorStreetQueryStr.substring(idx, idx + 1)))
        {
            doorStreetQueryStr = doorStreetQueryStr.substring(0, idx) + doorStreetQueryStr.substring(idx + 1);
        }
        return doorStreetQueryStr;
    }

    /**
     * Reports whether any document in the region has the lower-cased term in the street SZM field;
     * returns false without a searcher or when the read fails.
     */
    public boolean containTerm(StreetRegion streetRegion,
            ACLanguage language,
            String term)
    {
        IndexSearcher searcher = getSearcher(streetRegion);
        if (searcher != null)
        {
            try
            {
                // according to the index builder, the field szm in street index is string type, so it does not include transLX default locale tag or metaLX default locale tag, compare in lowercase
                String szmFieldName = AddressSchema.getFieldName_SZM(AddressSchema.STR_INDEXED_STREET);
                return searcher.getIndexReader().docFreq(new Term(szmFieldName, term.toLowerCase())) > 0;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Tokenizes the name with the query analyzer, joins the tokens with no separator and checks
     * that the result exists as one term in the exact street field: tokens a and b are looked up
     * as "ab".
     */
    public boolean containsStreetName(StreetRegion streetRegion,
            ACLanguage language,
            String streetName)
    {
        IndexSearcher searcher = getSearcher(streetRegion);
        if (searcher != null)
        {
            try
            {

                String fieldName = AddressSchema.STR_INDEXED_STREET_EXACT.getField();
                List<String> tokens = TokenUtility.getTokens(fieldName, streetName, this.queryAnalyzer);
                return searcher.getIndexReader().docFreq(new Term(fieldName, StringUtils.join(tokens, StringUtils.EMPTY))) > 0;

            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Checks only the first analyzed token of the text against the street field for the given
     * language. Text that yields no tokens, or a missing searcher, gives false.
     */
    public boolean containsStreetBody(StreetRegion streetRegion,
            ACLanguage language,
            String street)
    {
        IndexSearcher searcher = getSearcher(streetRegion);
        if (searcher != null)
        {
            try
            {
                String fieldName = AddressSchema.getFieldName(AddressSchema.STR_INDEXED_STREET, language.getLanguage());
                List<String> tokens = TokenUtility.getTokens(fieldName, street, this.queryAnalyzer);
                if (tokens.isEmpty())
                {
                    return false;
                }
                else
                {
                    return searcher.getIndexReader().docFreq(new Term(fieldName, tokens.get(0))) > 0;
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        return false;

    }

    /**
     * Collects the top resultsPerIndex hits by score within timeOut milliseconds of wall time and
     * returns their doc ids. When time runs out, TimeExceededException leaves this method and the
     * hits gathered so far are not returned. The false argument tells the collector that documents
     * may arrive out of order.
     */
    public static List<Integer> retrieveDocsWithTimeLimit(IndexSearcher searcher,
            Query query,
            int resultsPerIndex,
            long timeOut) throws TimeLimitingCollector.TimeExceededException, IOException
    {
        TopScoreDocCollector collector = TopScoreDocCollector.create(resultsPerIndex, false);
        Counter clock = new Counter()
        {
            long delta = 0L;

            @Override
            public long addAndGet(long arg0)
            {
                delta += arg0;
                return get();
            }

            @Override
            public long get()
            {
                return System.currentTimeMillis() + delta;
            }
        };
        TimeLimitingCollector tlc = new TimeLimitingCollector(collector, clock, timeOut);
        searcher.search(query, tlc);

        return LuceneDocHelper.getDocIds(collector.topDocs());
    }

    /**
     * Turns every tag query of every word suggestion into an exact-match clause, ORs them together
     * and then requires the geohash filter. Geohashes are mandatory here: without them, or without
     * any usable tag query, an empty map is returned before any search. Each region is searched
     * under the autosuggest time limit.
     */
    public Map<StreetRegion, List<Integer>> getStreetsAllFieldByWordSuggestionExact(List<StreetRegion> streetRegions,
            WordSuggestionResponse wordSuggestionResponse,
            List<String> geoHashes,
            Collection<String> langCodes,
            int maxDoc,
            SimpleAnalyzer exactAnalyzer) throws TimeLimitingCollector.TimeExceededException, IOException
    {

        Map<StreetRegion, List<Integer>> searchResult = new HashMap<StreetRegion, List<Integer>>();
        List<WordSuggestionResult> wordSuggestionResults = wordSuggestionResponse.getResults();

        BooleanQuery mergedQueryFromDifferentWordSuggestion = new BooleanQuery();
        for (WordSuggestionResult wordSuggestionResult : wordSuggestionResults)
        {
            List<TagQ> tagQs = wordSuggestionResult.getTagQueries().getTagQs();
            for (TagQ tagQ : tagQs)
            {
                Set<Map.Entry<Tag, String>> tagValues = tagQ.getTagValues().entrySet();
                // A tag query that uses any tag other than CITY or STREET yields null and is left
                // out of the OR.
                Query query = createQueryClause(tagValues, langCodes);
                if (query != null)
                {
                    mergedQueryFromDifferentWordSuggestion.add(query, BooleanClause.Occur.SHOULD);
                }
            }
        }

        // Nothing was mappable, so no region is searched and no region key is added.
        if (mergedQueryFromDifferentWordSuggestion.clauses().size() == 0)
        {
            return searchResult;
        }

        BooleanQuery finalStreetQuery = new BooleanQuery();
        finalStreetQuery.add(mergedQueryFromDifferentWordSuggestion, BooleanClause.Occur.MUST);
        if (geoHashes != null && !geoHashes.isEmpty())
        {
            finalStreetQuery.add(generateGeohashQuery(geoHashes), BooleanClause.Occur.MUST);
        }
        else
        {
            return searchResult;
        }

        if (streetRegions != null && !streetRegions.isEmpty())
        {
            for (StreetRegion streetRegion : streetRegions)
            {
                List<Integer> matchedResultsPerIndex = new ArrayList<Integer>();
                IndexSearcher streetSearcher = getSearcher(streetRegion);

                if (streetSearcher != null)
                {
                    matchedResultsPerIndex.addAll(retrieveDocsWithTimeLimit(streetSearcher, finalStreetQuery, maxDoc, AUTOSUGGEST_TIMEOUT));
                }
                searchResult.put(streetRegion, matchedResultsPerIndex);
            }
        }
        return searchResult;
    }

    /**
     * ANDs one exact clause per tag value, so CITY=c and STREET=s must both match. Any unmapped
     * tag makes the whole tag query return null. An empty tag set returns a BooleanQuery with no
     * clauses, which the caller still adds and counts.
     */
    private Query createQueryClause(Set<Map.Entry<Tag, String>> tagValues,
            Collection<String> langCodes) throws IOException
    {
        String indexFieldName;
        String fieldValue;
        boolean tagNotMapped = false;
        Query query = null;

        BooleanQuery booleanQuery = new BooleanQuery();
        Iterator<Map.Entry<Tag, String>> iterator = tagValues.iterator();
        while (iterator.hasNext())
        {
            Map.Entry<Tag, String> entry = iterator.next();
            indexFieldName = getIndexFieldNameForTag(entry.getKey());
            if (indexFieldName == null)
            {
                tagNotMapped = true;
                break;
            }

            // As in the other builders, ENG switches the street gram field to its English variant;
            // the city field is unaffected.
            if (StringUtils.equalsIgnoreCase(indexFieldName, AddressSchema.STR_INDEXED_STREET_GRAM_EXACT.getField())
                    && langCodes != null && langCodes.contains("ENG"))
            {
                indexFieldName = AddressSchema.STR_INDEXED_STREET_GRAM_EXACT_ENG.getField();
            }

            fieldValue = entry.getValue();
            query = LuceneQueryBuilder.exactBuilder.build(indexFieldName, StringUtils.trim(fieldValue), this.schemaName);
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }

        if (tagNotMapped)
        {
            return null;
        }
        return booleanQuery;
    }

    /**
     * Returns null for tags outside the mapping, which createQueryClause treats as unusable.
     */
    private String getIndexFieldNameForTag(Tag tag)
    {
        if (mappingFromWordSuggestionTagsToIndexFieldNames.containsKey(tag))
        {
            return mappingFromWordSuggestionTagsToIndexFieldNames.get(tag);
        }
        else
        {
            return null;
        }
    }
}
