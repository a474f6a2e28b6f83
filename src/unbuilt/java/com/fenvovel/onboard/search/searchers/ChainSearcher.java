/*
 * Looks up chain records in a Lucene index on disk: chain ids, brand codes and language-specific
 * tags. Records are found by chain id, by exact or prefix tag match, or by a prefix plus a geohash
 * match for name prediction. initialize opens the index once and release closes it. The query
 * methods read the shared searcher that these two set, and the retrieve methods and
 * predictChainName throw if initialize has not run. Tag input is reduced by normalizeChainQuery to
 * one analyzer token before queries are built. KnowledgeHelper.isChineseHabitRegion decides
 * whether the plain TAGS field or the per-language TAGS_<lang> fields are queried.
 */
package com.fenvovel.onboard.search.searchers;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.address.common.helper.KnowledgeHelper;
import com.fenvovel.onboard.commons.analyzers.langs.CommonAnalyzer;
import com.fenvovel.onboard.commons.datatypes.GeoPoint;
import com.fenvovel.onboard.commons.request.LanguageContext;
import com.fenvovel.onboard.commons.utils.GeohashHelper;
import com.fenvovel.onboard.commons.utils.SearchTermNormalizationHelper;
import com.fenvovel.onboard.commons.utils.TokenUtility;
import com.fenvovel.onboard.index.utils.Versions;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.TopFieldCollector;
import org.apache.lucene.store.FSDirectory;

public class ChainSearcher implements Searcher {

    /**
     * Cap on hits read by the retrieve methods, so matches beyond the 20 best-scoring are ignored.
     */
    private static final int EXACT_RECALL_SIZE = 20;
    private static final String EMPTY_STRING = "";
    private IndexSearcher searcher = null;
    private FSDirectory directory = null;
    /**
     * Guarded by the instance lock in initialize and release, which makes a repeated call of
     * either one a no-op.
     */
    private boolean isIntialized = false;
    private File indexPath;
    private String version;

    public ChainSearcher(File indexPath) {
        this.indexPath = indexPath;
        // The version is read once from the index directory at construction and is not re-read by
        // initialize.
        this.version = Versions.readVersion(indexPath);
    }

    public void initialize() throws IOException {
        synchronized (this) {
            if (isIntialized) {
                return;
            } else {
                FSDirectory openedDirectory = FSDirectory.open(indexPath);
                DirectoryReader dirReader;
                // If the reader cannot be opened, the directory is closed and the exception
                // rethrown. The fields stay unset, so a later initialize can retry.
                try {
                    dirReader = DirectoryReader.open(openedDirectory);
                } catch (IOException e) {
                    openedDirectory.close();
                    throw e;
                }
                // Fields are assigned only after both opens succeed, so a half-open state is never
                // stored.
                directory = openedDirectory;
                searcher = new IndexSearcher(dirReader);
                isIntialized = true;
            }
        }
    }

    public void release() throws IOException {
        synchronized (this) {
            if (!isIntialized) {
                return;
            } else {
                if (searcher != null) {
                    try {
                        // The searcher has no close of its own, so its reader is closed to free
                        // the index.
                        searcher.getIndexReader().close();
                    } catch (IOException e) {
                        try {
                            searcher.getIndexReader().close();
                        } catch (IOException ioException) {
                            throw ioException;
                        }
                    }
                }
                if (directory != null) {
                    directory.close();
                    directory = null;
                }
                // Clearing the state lets a later initialize reopen the index.
                searcher = null;
                isIntialized = false;
            }
        }
    }

    public String getVersion() {
        return version;
    }

    public List<String> getBrandCodeByChainID(int chainID) throws Exception {
        // The chain id is matched as its decimal string against the indexed CHAIN_ID term.
        TermQuery query = new TermQuery(new Term("CHAIN_ID", String.valueOf(chainID)));
        List<String> brandCodes = retrieveBrandCodeList(query);
        return brandCodes;
    }

    public List<String> getTagByChainID(int chainID, String lang) throws Exception {
        TermQuery query = new TermQuery(new Term("CHAIN_ID", String.valueOf(chainID)));
        List<String> tags = retrieveTagList(query, lang);
        return tags;
    }

    public List<String> getBrandCodeByTagTerm(String tag) throws Exception {
        // With no languages given, buildChainQuery adds no clauses in a Chinese-habit region, so
        // the query matches nothing there. Elsewhere the plain TAGS field is used.
        return getBrandCodeByTagTerm(Arrays.asList(tag), Collections.emptyList());
    }

    public List<String> getBrandCodeByTagTerm(String tag, Collection<String> langs) throws Exception {
        return getBrandCodeByTagTerm(Arrays.asList(tag), langs);
    }

    public List<String> getBrandCodeByTagTerm(Collection<String> tags, Collection<String> langs) throws Exception {
        List<String> brandCodes = retrieveBrandCodeList(buildChainQuery(tags, langs));
        return brandCodes;
    }

    public Set<String> getChainIdByTagTerm(Collection<String> tags, Collection<String> langs) throws Exception {
        return retrieveChainIdList(buildChainQuery(tags, langs));
    }

    /**
     * Returns BRAND_CODE of up to 20 hits in score order, and a hit lacking that field adds null.
     */
    public List<String> retrieveBrandCodeList(Query query) throws Exception {
        checkSearcher();

        List<String> brandCodes = new ArrayList<>();
        TopDocs topDocs = searcher.search(query, EXACT_RECALL_SIZE);

        for (ScoreDoc eachDoc : topDocs.scoreDocs) {
            Document doc = searcher.doc(eachDoc.doc);
            if (doc != null) {
                brandCodes.add(doc.get("BRAND_CODE"));
            }
        }

        return brandCodes;
    }

    public List<String> retrieveTagList(Query query, String lang) throws Exception {
        checkSearcher();

        List<String> tags = new ArrayList<>();
        TopDocs topDocs = searcher.search(query, EXACT_RECALL_SIZE);
        for (ScoreDoc eachDoc : topDocs.scoreDocs) {
            Document doc = searcher.doc(eachDoc.doc);
            if (doc != null) {
                // Fallback order is the localized brand code, then the localized tags, then the
                // plain brand code. For example, with lang EN and only TAGS_EN set, the first
                // TAGS_EN value is used. Null is added if all three are missing.
                String value = doc.get("BRAND_CODE_" + lang);
                if (null == value || value.isEmpty()) {
                    value = doc.get("TAGS_" + lang);
                }
                if (null == value || value.isEmpty()) {
                    value = doc.get("BRAND_CODE");
                }
                tags.add(value);
            }
        }
        return tags;
    }

    public Set<String> retrieveChainIdList(Query query) throws Exception {
        checkSearcher();

        // A set is used, so hits sharing a chain id collapse into one entry, and empty ids are
        // skipped.
        Set<String> chainIds = new HashSet<>();
        TopDocs topDocs = searcher.search(query, EXACT_RECALL_SIZE);

        for (ScoreDoc eachDoc : topDocs.scoreDocs) {
            final Document doc = searcher.doc(eachDoc.doc);
            if (doc != null) {
                String chainId = doc.get("CHAIN_ID");
                if (StringUtils.isNotEmpty(chainId)) {
                    chainIds.add(chainId);
                }
            }
        }

        return chainIds;
    }

    private Set<String> getNormalizedSearchTerms(Collection<String> tags) throws IOException {
        Set<String> cleanedTags = new HashSet<>();
        for (String tag : tags) {
            // Tags that normalize to nothing are dropped, and tags that become equal after
            // normalization collapse in the set.
            if (StringUtils.isNotEmpty(normalizeChainQuery(tag))) {
                cleanedTags.add(normalizeChainQuery(tag));
            }
        }
        return cleanedTags;
    }

    public Query buildChainQuery(Collection<String> tags, Collection<String> langs) throws IOException {
        // All clauses are SHOULD, so a document matches if any tag hits any of the queried fields.
        final BooleanQuery chainTimeAttributeQuery = new BooleanQuery();
        Set<String> normalizedSearchTerms = getNormalizedSearchTerms(tags);

        for (String tag : normalizedSearchTerms) {
            // Each tag gets one clause per language on TAGS_<lang>. For example, two tags and the
            // languages ZH and EN give four clauses.
            if (KnowledgeHelper.isChineseHabitRegion()) {
                for (String lang : langs) {
                    chainTimeAttributeQuery.add(new TermQuery(new Term("TAGS_" + lang, tag)), BooleanClause.Occur.SHOULD);
                }
            } else {
                chainTimeAttributeQuery.add(new TermQuery(new Term("TAGS", tag)), BooleanClause.Occur.SHOULD);
            }
        }
        return chainTimeAttributeQuery;
    }

    /**
     * Has the same shape as buildChainQuery but uses prefix matches. It is used by
     * getChainIdByTagPrefix and predictChainName.
     */
    public Query buildChainPrefixQuery(Collection<String> tags, Collection<String> langs) throws IOException {
        final BooleanQuery chainTimeAttributeQuery = new BooleanQuery();
        Set<String> normalizedSearchTerms = getNormalizedSearchTerms(tags);

        for (String tag : normalizedSearchTerms) {
            if (KnowledgeHelper.isChineseHabitRegion()) {
                for (String lang : langs) {
                    chainTimeAttributeQuery.add(new PrefixQuery(new Term("TAGS_" + lang, tag)), BooleanClause.Occur.SHOULD);
                }
            } else {
                chainTimeAttributeQuery.add(new PrefixQuery(new Term("TAGS", tag)), BooleanClause.Occur.SHOULD);
            }
        }
        return chainTimeAttributeQuery;
    }

    public Set<String> getChainIdsByBrandName(String brandName) throws Exception {
        return getChainIdsByBrandName(brandName, Collections.emptyList());
    }

    public Set<String> getChainIdsByBrandName(String brandName, Collection<String> languages) throws Exception {
        return retrieveChainIdList(buildChainQuery(Arrays.asList(brandName), languages));
    }

    /**
     * Uses the searcher without the null check, so initialize must have run. Returns the chain ids
     * of up to maxChainNum hits in score order. When brandCodeMap is given, it also records the
     * brand text chosen for each chain id, and a repeated chain id keeps the last choice.
     */
    public List<String> getChainIdByTagPrefix(String tag, Collection<String> languages, Map<String, String> brandCodeMap, int maxChainNum)
            throws Exception {
        List<String> chainIds = new ArrayList<>();
        Query chainQuery = buildChainPrefixQuery(Arrays.asList(tag), languages);
        TopDocs topDocs = searcher.search(chainQuery, maxChainNum);

        // The raw tag, lowercased and trimmed, is compared against stored tag text, while the
        // index query itself used the analyzer-normalized form.
        String treatTagAsBrandCode = tag.toLowerCase().trim();
        for (ScoreDoc eachDoc : topDocs.scoreDocs) {
            Document doc = searcher.doc(eachDoc.doc);
            if (doc != null) {

                // BRAND_CODE stays the choice when no tag field matches and outside Chinese-habit
                // regions.
                String preferedBrandCode = doc.get("BRAND_CODE");
                String chainId = doc.get("CHAIN_ID");

                if (KnowledgeHelper.isChineseHabitRegion()) {
                    // a plain prefix match wins at once; a match ignoring punctuation is kept as fallback
                    langLoop:
                    for (String lang : languages) {
                        // skip SZM index field
                        if (lang.equals("SZM")) {
                            continue;
                        }

                        String tagLangPrefix = "TAGS_" + lang;
                        IndexableField[] fields = doc.getFields(tagLangPrefix);

                        for (IndexableField tagInAnyLanguage : fields) {
                            String currentBrand = tagInAnyLanguage.stringValue();
                            String currentBrandNormalized = currentBrand.toLowerCase().trim();

                            if (currentBrandNormalized.startsWith(treatTagAsBrandCode)) {
                                preferedBrandCode = currentBrand;
                                break langLoop;
                            }
                            // A later punctuation-insensitive match overwrites an earlier
                            // fallback, and only a plain prefix match ends the scan.
                            if (SearchTermNormalizationHelper.removePunc(currentBrandNormalized).startsWith(
                                    SearchTermNormalizationHelper.removePunc(treatTagAsBrandCode))) {
                                preferedBrandCode = currentBrand;
                            }
                        }
                    }
                }
                if (brandCodeMap != null) {
                    brandCodeMap.put(chainId, preferedBrandCode);
                }
                chainIds.add(chainId);
            }
        }
        return chainIds;
    }

    /**
     * Returns only the first token the analyzer produces, so when the analyzer splits an input
     * only its leading token survives. Null or empty input, and input that yields no tokens, give
     * an empty string. The CN region uses the Chinese chain analyzer, and every other region uses
     * the exact-normalize POI name analyzer.
     */
    public static String normalizeChainQuery(String input) throws IOException {
        if (StringUtils.isEmpty(input)) {
            return EMPTY_STRING;
        }

        List<String> tokens = TokenUtility.getTokens("TAGS", input,
                Region.is(Region.CN) ? CommonAnalyzer.getChineseChainAnalyzer() : CommonAnalyzer.getPOINameExactNormalizeAnalyzer());

        if (CollectionUtils.isNotEmpty(tokens)) {
            return tokens.iterator().next();
        }
        return "";
    }

    private void checkSearcher() throws Exception {
        if (searcher == null) {

            throw new Exception("Searcher is null, please call initialize() first.");
        }
    }

    public IndexSearcher getIndexSearcher() {
        return searcher;
    }

    /**
     * Uppercases each code, because predictChainName compares these codes with the suffixes of
     * TAGS_ field names.
     */
    private List<String> normalizeLangList(List<String> langs) {
        final List < String > normalizedLangs = new ArrayList<>();
        for (String lang : langs) {
            normalizedLangs.add(lang.toUpperCase());
        }
        return normalizedLangs;
    }

    public List<String> predictChainName(String phrase, List<String> geohashes, List<String> langs, int limit) throws Exception {
        checkSearcher();
        Collection<String> normalizedLangs = normalizeLangList(langs);

        // The LinkedHashSet drops duplicate languages and keeps the caller's order.
        Collection < String > linkedNormalizedLangs = new LinkedHashSet<>(normalizedLangs);
        Query query = buildChainPrefixQuery(Arrays.asList(phrase), linkedNormalizedLangs);

        BooleanQuery geohashesQueries = new BooleanQuery();
        for (String geohash : geohashes) {
            Query geohashQuery = new TermQuery(new Term("GEOHASH", geohash));
            geohashesQueries.add(geohashQuery, BooleanClause.Occur.SHOULD);
        }

        // Both parts are MUST, so a hit needs a prefix tag match and at least one geohash match.
        // An empty geohash list gives a clause-less part that matches nothing, so the result is
        // empty.
        BooleanQuery finalQuery = new BooleanQuery();
        finalQuery.add(query, BooleanClause.Occur.MUST);
        finalQuery.add(geohashesQueries, BooleanClause.Occur.MUST);

        // Hits are ranked by TOTALNUM read as a float, descending because reverse is true, not by
        // relevance.
        SortField totalNum = new SortField("TOTALNUM", SortField.Type.FLOAT, true);
        Sort sort = new Sort(totalNum);
        // At least 10 documents are collected, or limit documents (at most the index size) when
        // limit is larger.
        TopFieldCollector topFieldCollector = TopFieldCollector.create(sort, Math.max(Math.min(limit, searcher.getIndexReader().maxDoc()), 10), false, false, false, false);

        searcher.search(finalQuery, topFieldCollector);
        TopDocs topDocs = topFieldCollector.topDocs();

        String TAG_PREFIX = "TAGS_";
        List<String> results;
        if (topDocs.totalHits > 0) {
            results = new ArrayList<>();

            for (ScoreDoc scoreDoc : topDocs.scoreDocs) {
                Document doc = searcher.doc(scoreDoc.doc);
                if (doc != null) {
                    IndexableField[] fields = doc.getFields();
                    for (IndexableField field : fields) {
                        String fieldName = field.name();
                        if (fieldName.startsWith(TAG_PREFIX)) {
                            String fieldLang = fieldName.substring(TAG_PREFIX.length());
                            // Each document adds at most one name: the first TAGS_ field, in
                            // stored order, whose language was requested and whose raw text starts
                            // with the phrase ignoring case. Documents without such a field add
                            // nothing, so fewer than limit names may come back.
                            if (linkedNormalizedLangs.contains(fieldLang) && field.stringValue().toLowerCase().startsWith(phrase.toLowerCase())) {
                                results.add(field.stringValue());
                                break;
                            }
                        }
                    }
                    if (results.size() >= limit) {
                        break;
                    }
                }
            }
        } else {
            // With no hits, an immutable empty list is returned.
            results = Collections.emptyList();
        }

        return results;
    }

    public List<String> predictChainName(String phrase, GeoPoint location, LanguageContext languageContext, int limit) throws Exception {
        // Geohashes come from GeohashHelper for the location with the argument 4, and languages
        // come from the context's primary languages.
        List<String> geohashes = GeohashHelper.getAdjacentGeohashes(location.getLat(), location.getLon(), 4);
        List<String> langs = languageContext.getPrimaryLanguages();
        return predictChainName(phrase, geohashes, langs, limit);
    }
}
