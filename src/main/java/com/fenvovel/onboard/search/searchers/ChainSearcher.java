package com.fenvovel.onboard.search.searchers;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.datatypes.Chain;
import com.fenvovel.onboard.commons.datatypes.GeoPoint;
import com.fenvovel.onboard.commons.request.LanguageContext;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.commons.utils.FeatureManager;
import com.fenvovel.onboard.commons.utils.GeohashHelper;
import com.fenvovel.onboard.commons.utils.QueryLabelSimilarityHelper;
import com.fenvovel.onboard.commons.utils.SearchTermNormalizationHelper;
import com.fenvovel.onboard.commons.utils.StringFuncs;
import com.fenvovel.onboard.index.utils.Versions;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.places.queryunderstanding.BrandConfidence;
import com.fenvovel.onboard.search.places.queryunderstanding.BrandTagUnderstander;
import com.fenvovel.search.commons.language.LanguageConverter;
import com.fenvovel.search.cose.common.utils.lucene.ExistsCollector;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.CachingWrapperFilter;
import org.apache.lucene.search.FieldValueFilter;
import org.apache.lucene.search.FilteredQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.QueryWrapperFilter;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.TopFieldCollector;
import org.apache.lucene.store.FSDirectory;

public class ChainSearcher implements Searcher {
    /**
     * Null until initialize() opens the index, and set back to null by release().
     */
    private IndexSearcher searcher = null;
    /**
     * Makes repeated initialize() or release() calls return without doing anything.
     */
    private boolean isIntialized = false;
    private File indexPath;
    /**
     * Read once in the constructor from the index directory, so reopening the index does not
     * refresh it.
     */
    private String version;
    /**
     * Set by initialize(); when false, chain-type queries are restricted to documents that have
     * any CHAIN_ID value instead of to type "chain".
     */
    private boolean containsChainType;

    /**
     * Hit cap for the exact-match retrieval methods; lower-scoring matches beyond it are not read.
     */
    private static final int EXACT_RECALL_SIZE = 20;

    /**
     * Static filters shared by every instance; CachingWrapperFilter caches the matching documents
     * per index segment.
     */
    private static CachingWrapperFilter CHAIN_TYPE_FILTER = new CachingWrapperFilter(
            new QueryWrapperFilter(new TermQuery(new Term("type", ChainType.chain.toString()))));

    private static CachingWrapperFilter FREQUENT_POI_TYPE_FILTER = new CachingWrapperFilter(
            new QueryWrapperFilter(new TermQuery(new Term("type", ChainType.frequentPOI.toString()))));

    /**
     * Matches every document that has some value in CHAIN_ID, whatever its type.
     */
    private static CachingWrapperFilter CHAIN_ID_FILTER = new CachingWrapperFilter(
            new FieldValueFilter(("CHAIN_ID")));

    /**
     * Only records where the index lives; nothing is opened until initialize().
     */
    public ChainSearcher(File indexPath) {
        this.indexPath = indexPath;
        this.version = Versions.readVersion(this.indexPath);
    }

    /**
     * No type filter is applied, so any document carrying this CHAIN_ID term matches; up to 20
     * BRAND_CODE values are returned in score order.
     */
    public List<String> getBrandCodeByChainID(String chainID)
            throws Exception {
        Query query = new TermQuery(new Term("CHAIN_ID", chainID));

        return retrieveBrandCodeList(query);
    }

    /**
     * The int id is turned into its decimal string so that it matches the indexed CHAIN_ID term.
     */
    public List<String> getTagByChainID(int chainID, String lang)
            throws Exception {
        Query query = new TermQuery(new Term("CHAIN_ID", String.valueOf(chainID)));
        return retrieveTagList(query, lang);
    }


    /**
     * With an empty language list and strict-language mode on, buildChainQuery adds no clauses,
     * because its inner language loop never runs, so nothing matches; otherwise the shared TAGS
     * field is searched.
     */
    public List<String> getBrandCodeByTagTerm(String tag)
            throws Exception {
        return getBrandCodeByTagTerm(Arrays.asList(tag), Collections.emptyList());
    }

    public List<String> getBrandCodeByTagTerm(String tag, Collection<String> langs)
            throws Exception {
        return getBrandCodeByTagTerm(Arrays.asList(tag), langs);
    }

    public List<String> getBrandCodeByTagTerm(Collection<String> tagTerms, Collection<String> langList)
            throws Exception {
        Query query = buildChainQuery(tagTerms, langList, ChainType.chain);
        return retrieveBrandCodeList(query);
    }


    public Set<String> getChainIdByTagTerm(Collection<String> tagTerms, Collection<String> langList)
            throws Exception {
        Query query = buildChainQuery(tagTerms, langList, ChainType.chain);

        return retrieveChainIdList(query);
    }

    /**
     * Each hit is scored against every term with a fixed 0.5 threshold, so one document can yield
     * several entries.
     */
    public List<BrandConfidence> getChainConfidenceByTagTerm(
            Collection<String> tagTerms, Collection<String> langList)
            throws Exception {
        Query query = buildChainQuery(tagTerms, langList, ChainType.chain);

        return retrieveChainConfidenceList(query, tagTerms, langList);
    }

    /**
     * Document.get returns null for a missing field, so a hit without BRAND_CODE adds a null entry
     * to the list.
     */
    public List<String> retrieveBrandCodeList(Query query)
            throws Exception {
        checkSearcher();

        List<String> results = new ArrayList<String>();
        ScoreDoc[] topDocs = searcher.search(query, EXACT_RECALL_SIZE).scoreDocs;
        for (ScoreDoc sd : topDocs) {
            Document doc = searcher.doc(sd.doc);
            if (doc != null)
                results.add(doc.get("BRAND_CODE"));
        }
        return results;
    }

    /**
     * For each hit the value is taken from the first non-empty of BRAND_CODE_<lang>, then the
     * first TAGS_<lang> value, then BRAND_CODE; for lang "EN" the fields tried are BRAND_CODE_EN,
     * TAGS_EN and BRAND_CODE.
     */
    public List<String> retrieveTagList(Query query, String lang)
            throws Exception {
        checkSearcher();

        List<String> results = new ArrayList<String>();
        ScoreDoc[] topDocs = searcher.search(query, EXACT_RECALL_SIZE).scoreDocs;
        for (ScoreDoc sd : topDocs) {
            Document doc = searcher.doc(sd.doc);
            if (doc != null) {
                String str = doc.get("BRAND_CODE_" + lang);
                if (str == null || str.isEmpty()) {
                    str = doc.get("TAGS_" + lang);
                }

                if (str == null || str.isEmpty()) {
                    str = doc.get("BRAND_CODE");
                }

                results.add(str);
            }
        }
        return results;
    }

    /**
     * Unlike the other lookups this does not throw when uninitialized: with no searcher the
     * collector is read without any search having run, and an IOException during the search is
     * swallowed.
     */
    public boolean hasQuery(Query query) {
        ExistsCollector existsCollector = new ExistsCollector();
        if (searcher != null) {
            try {
                searcher.search(query, existsCollector);
            } catch (IOException e) {
                //no exist
            }
        }
        return existsCollector.exists();
    }

    /**
     * A set removes duplicates when several hits share a CHAIN_ID, skips empty ids and does not
     * keep hit order.
     */
    public Set<String> retrieveChainIdList(Query query)
            throws Exception {
        checkSearcher();

        Set<String> results = new HashSet<String>();
        ScoreDoc[] topDocs = searcher.search(query, EXACT_RECALL_SIZE).scoreDocs;
        for (ScoreDoc sd : topDocs) {
            Document doc = searcher.doc(sd.doc);
            if (doc != null) {
                String chainid = doc.get("CHAIN_ID");

                if (StringUtils.isNotEmpty(chainid)) {
                    results.add(chainid);
                }
            }
        }
        return results;
    }

    /**
     * One hit can add several entries, one per term that passes getBrandConfidence, so the list
     * can hold up to 20 times the number of terms.
     */
    public List<BrandConfidence> retrieveChainConfidenceList(Query query, Collection<String> tagTerms, Collection<String> langList)
            throws Exception {
        checkSearcher();

        List<BrandConfidence> results = new ArrayList<BrandConfidence>();
        ScoreDoc[] topDocs = searcher.search(query, EXACT_RECALL_SIZE).scoreDocs;
        for (ScoreDoc sd : topDocs) {
            Document doc = searcher.doc(sd.doc);
            if (doc != null) {
                for(String searchTerm : tagTerms) {
                    BrandConfidence brandConfidence = getBrandConfidence(doc, searchTerm, langList, 0.5d);
                    if (brandConfidence != null)
                        results.add(brandConfidence);
                }
            }
        }
        return results;
    }

    /**
     * Every hit is converted to a Chain, but only the first, highest-scoring one is returned; null
     * means no document has this id.
     */
    public Chain getChainByID(String chainID) throws Exception {
        TermQuery query = new TermQuery(new Term("CHAIN_ID", chainID));
        TopDocs topDocs = searcher.search(query, EXACT_RECALL_SIZE);

        List<Chain> rs = new ArrayList<Chain>();
        for (ScoreDoc sd : topDocs.scoreDocs) {
            Document doc = searcher.doc(sd.doc);
            if (doc != null)
                rs.add(doc2Chain(doc));
        }
        if (rs.size() > 0)
            return rs.get(0);
        else
            return null;
    }

    /**
     * Field names follow a suffix convention: the exact name is the default value, and anything
     * after the last underscore is the language, so "TAGS_ZH" is filed under "ZH". CHAIN_ID is set
     * separately, and other fields are ignored.
     */
    private Chain doc2Chain(Document doc) {
        Chain chain = new Chain();
        chain.setChainId(doc.get("CHAIN_ID"));

        for (IndexableField f : doc.getFields()) {
            if (f.name().equals("BRAND_CODE")) {
                chain.setDefaultBrandCode(f.stringValue());
            } else if (f.name().startsWith("BRAND_CODE")) {
                String lang = f.name().substring(f.name().lastIndexOf('_') + 1);
                chain.addBrandCode(f.stringValue(), lang);
            } else if (f.name().equals("TAGS")) {
                chain.addTag(f.stringValue());
            } else if (f.name().startsWith("TAGS")) {
                String lang = f.name().substring(f.name().lastIndexOf('_') + 1);
                chain.addTag(f.stringValue(), lang);
            }
        }

        return chain;
    }

    /**
     * Terms that normalize to an empty string are dropped, and terms that normalize to the same
     * string collapse into one entry.
     */
    private Set<String> getNormalizedSearchTerms(Collection<String> terms) throws IOException {
        Set<String> set = new HashSet<String>();

        for (String term : terms) {
            String normalized = QueryLabelSimilarityHelper.normalizeInput(term);
            if (StringUtils.isNotEmpty(normalized))
                set.add(normalized);
        }

        return set;
    }

    /**
     * An empty phrase, or one that normalizes to nothing, returns an empty BooleanQuery, which
     * matches no documents; ChainType.all means no type filter is added.
     */
    public Query buildChainNameQuery(String phrase) throws IOException {
        BooleanQuery query = new BooleanQuery();

        if (StringUtils.isEmpty(phrase))
            return query;

        String keyword = QueryLabelSimilarityHelper.normalizeInput(phrase);

        if (StringUtils.isEmpty(keyword))
            return query;

        Term t = new Term("TAGS", keyword);
        TermQuery tq = new TermQuery(t);
        query.add(tq, BooleanClause.Occur.SHOULD);

        return getFilteredQuery(query, ChainType.all);
    }

    /**
     * One SHOULD clause per geohash; an empty list gives a query with no clauses.
     */
    public Query buildGeoQuery(List<String> geohashs) {
        BooleanQuery query = new BooleanQuery();

        for (String geohash : geohashs) {
            Term t = new Term("GEOHASH", geohash);
            TermQuery gq = new TermQuery(t);
            query.add(gq, BooleanClause.Occur.SHOULD);
        }

        return query;
    }

    /**
     * All clauses are SHOULD, so any single term or language hit is enough. In strict-language
     * mode, two terms and languages [EN, ZH] produce four clauses, TAGS_EN and TAGS_ZH for each
     * normalized term; otherwise there is one TAGS clause per term.
     */
    public Query buildChainQuery(Collection<String> tagTerms, Collection<String> langList, ChainType type) throws IOException {
        BooleanQuery query = new BooleanQuery();

        Set<String> set = null;
        // When "SZM" is among the languages the terms are used exactly as given, with no
        // normalization; the contains check is case-sensitive.
        if(langList.contains("SZM"))
            set = new HashSet<String>(tagTerms);
        else
            set = getNormalizedSearchTerms(tagTerms);

        for (String tagTerm : set) {
            if (FeatureManager.isStrictLanguage()) {
                for (String lang : langList) {
                    Term t = new Term("TAGS_" + lang, tagTerm);
                    TermQuery tq = new TermQuery(t);
                    query.add(tq, BooleanClause.Occur.SHOULD);
                }
            } else {
                Term t = new Term("TAGS", tagTerm);
                TermQuery tq = new TermQuery(t);
                query.add(tq, BooleanClause.Occur.SHOULD);
            }
        }

        return getFilteredQuery(query, type);
    }

    /**
     * Mirrors buildChainQuery clause for clause, but each clause is a PrefixQuery, so "star" also
     * matches a tag "starbucks".
     */
    public Query buildChainPrefixQuery(Collection<String> tagTerms, Collection<String> langList, ChainType type) throws IOException {
        BooleanQuery query = new BooleanQuery();

        Set<String> set = null;
        if(langList.contains("SZM"))
            set = new HashSet<String>(tagTerms);
        else
            set = getNormalizedSearchTerms(tagTerms);

        for (String tagTerm : set) {
            if (FeatureManager.isStrictLanguage()) {
                for (String lang : langList) {
                    Term t = new Term("TAGS_" + lang, tagTerm);
                    PrefixQuery pq = new PrefixQuery(t);
                    query.add(pq, BooleanClause.Occur.SHOULD);
                }
            } else {
                Term t = new Term("TAGS", tagTerm);
                PrefixQuery pq = new PrefixQuery(t);
                query.add(pq, BooleanClause.Occur.SHOULD);
            }
        }

        return getFilteredQuery(query, type);
    }

    /**
     * all: no filter; chain on an index without a type field: CHAIN_ID presence filter; chain
     * otherwise: type "chain"; frequentPOI: type "frequentPOI".
     */
    private Query getFilteredQuery(BooleanQuery query, ChainType type) throws IOException {
        if (type == ChainType.all)
            return query;

        if (type == ChainType.chain && !containsChainType) {
            return new FilteredQuery(query, CHAIN_ID_FILTER);
        }

        CachingWrapperFilter filter = type == ChainType.chain ? CHAIN_TYPE_FILTER : FREQUENT_POI_TYPE_FILTER;
        return new FilteredQuery(query, filter);
    }

    public Set<String> getChainIdsByBrandName(String brandName) throws Exception {
        return getChainIdsByBrandName(brandName, Collections.emptyList());
    }

    /**
     * The name is treated as a single tag term, normalized unless "SZM" is listed, and matched
     * exactly.
     */
    public Set<String> getChainIdsByBrandName(String brandName, Collection<String> langList) throws Exception {
        Query query = buildChainQuery(Arrays.asList(brandName), langList, ChainType.chain);

        return retrieveChainIdList(query);
    }

    /**
     * Only the request's raw query text is used.
     */
    public List<String> getChainIdByTagPrefix(SuggestionRequest request, Collection<String> langList, Map<String, String> chainIdToBrandCode, int maxRecall)
            throws Exception {

        String searchText = request.getQuery();
        return getChainIdByTagPrefix(searchText, langList, chainIdToBrandCode, maxRecall);
    }

    public List<BrandConfidence> getBrandConfidenceByPrefix(String tagTerm, Collection<String> langList, int maxRecall, double confidence)
            throws Exception {
        Query query = buildChainPrefixQuery(Arrays.asList(tagTerm), langList, ChainType.chain);

        return getBrandConfidenceByQuery(query, tagTerm, langList, maxRecall, confidence);
    }

    /**
     * The fuzzy understander is timed under its own STimer label. Only the keys of its map are
     * used, as chain ids; each is ORed as a CHAIN_ID term with no type filter, and the hits are
     * scored against the raw query text.
     */
    public List<BrandConfidence> getBrandConfidenceByFuzzy(SuggestionRequest request, Collection<String> langList, int maxRecall, double confidence)
            throws Exception {
        STimer.push("BrandTagUnderstander-Fuzzy");
        Map<String, ?> match = new BrandTagUnderstander().understandFuzzyQuery(request.getQuery(), langList);
        STimer.pop();

        if (match == null || match.isEmpty()) {
            return Collections.emptyList();
        }

        //get query
        BooleanQuery query = new BooleanQuery();
        for (String chainid : match.keySet()) {
            Term t = new Term("CHAIN_ID", String.valueOf(chainid));
            TermQuery gq = new TermQuery(t);
            query.add(gq, BooleanClause.Occur.SHOULD);
        }

        //get results
        return getBrandConfidenceByQuery(query, request.getQuery(), langList, maxRecall, confidence);
    }

    /**
     * Reads up to maxRecall hits in score order and keeps only those that getBrandConfidence does
     * not reject.
     */
    private List<BrandConfidence> getBrandConfidenceByQuery(Query query, String searchTerm, Collection<String> langList, int maxRecall, double confidence)
            throws Exception {
        TopDocs topDocs = searcher.search(query, maxRecall);

        List<BrandConfidence> results = new ArrayList<BrandConfidence>();
        for (ScoreDoc sd : topDocs.scoreDocs) {
            Document doc = searcher.doc(sd.doc);
            if (doc != null) {
                BrandConfidence brandConfidence = getBrandConfidence(doc, searchTerm, langList, confidence);

                if (brandConfidence != null)
                    results.add(brandConfidence);
            }
        }

        return results;
    }

    /**
     * Candidate names are the non-empty default and per-language brand codes, plus any TAGS_<lang>
     * value that prefix-matches the term in either direction; "SZM" is skipped in both loops and
     * only flags the SZM scoring mode. The brand codes are ranked first by label confidence and
     * the matching tags after them. In SZM mode labelConfidence starts at 0 and only rises, so a
     * result is always returned, with a null name and zero scores if nothing matched.
     */
    public BrandConfidence getBrandConfidence(Document doc, String term, Collection<String> langList, double threshHold) {
        if (doc == null)
            return null;

        String searchTerm = term;
        String defaultBrandCode = doc.get("BRAND_CODE");
        String chainId = doc.get("CHAIN_ID");

        List<String> minPrefixMatchedTerms = new ArrayList<String>();

        List<String> brandCodeList = new ArrayList<String>();
        boolean hasSZM_Code = false;
        if (StringUtils.isNotEmpty(defaultBrandCode)) {
            brandCodeList.add(defaultBrandCode);
        }

        for (String lang : langList) {
            if (lang.equals("SZM")) {
                hasSZM_Code = true;
                continue;
            }
            String temp = doc.get("BRAND_CODE_" + lang);
            if (StringUtils.isNotEmpty(temp))
                brandCodeList.add(temp);
        }

        for (String lang : langList) {
            if (lang.equals("SZM")) {
                continue;
            }

            for (IndexableField f : doc.getFields("TAGS_" + lang)) {
                String tag = f.stringValue();

                // Checks both directions, so the term "starbucks" keeps the tag "star" and the
                // term "star" keeps the tag "starbucks".
                if (isGoodPrefixMatch(searchTerm, tag) || isGoodPrefixMatch(tag, searchTerm)) {
                    minPrefixMatchedTerms.add(tag);
                }
            }
        }

        // now choose the best prefix result.
        double labelConfidence = 0.0d;
        double score = 0.0d;
        String bestChainName = null;

        // Only a strictly higher label score replaces the current best; on equal scores the
        // earlier candidate, the default brand code first, is kept.
        for (String str : brandCodeList) {
            double myLabelScore = getLabelConfidence(searchTerm, str);
            if (myLabelScore > labelConfidence) {
                labelConfidence = myLabelScore;
                bestChainName = str;
                if (hasSZM_Code) {
                    score = labelConfidence;
                } else
                    score = getBrandConfidence(searchTerm, str);
            }
        }

        for (String str : minPrefixMatchedTerms) {
            double myLabelScore = getLabelConfidence(searchTerm, str);
            if (myLabelScore > labelConfidence) {
                // A tag with a higher label score always updates the scores, but replaces the
                // displayed name only if there is none yet, the current score is below the
                // threshold, or the gain exceeds 0.5. For example, a brand code at 0.7 and a tag
                // at 0.9 with threshold 0.5 give a label confidence of 0.9 but keep the brand code
                // as the name.
                if (StringUtils.isEmpty(bestChainName) || labelConfidence < threshHold || myLabelScore > labelConfidence + 0.5)
                    bestChainName = str;

                labelConfidence = myLabelScore;
                score = getBrandConfidence(searchTerm, str);
            }
        }

        //if we are using SZM,  score == confidence
        if (!hasSZM_Code && labelConfidence < threshHold) {
            return null;
        } else if (hasSZM_Code && labelConfidence < 0.0d) {
            return null;
        }

        BrandConfidence confidence = new BrandConfidence(chainId, bestChainName, score);
        confidence.setLabelConfidence(labelConfidence);

        return confidence;
    }

    /**
     * Protected so a subclass can replace the entity scoring; it delegates to
     * QueryLabelSimilarityHelper.
     */
    protected double getBrandConfidence(String searchTerm, String string) {
        return QueryLabelSimilarityHelper.getEntitySuggestConfidence(searchTerm, string);
    }

    /**
     * Protected so a subclass can replace the label scoring used to rank candidates.
     */
    protected double getLabelConfidence(String searchTerm, String string) {
        return QueryLabelSimilarityHelper.getLabelSuggestConfidence(searchTerm, string);
    }

    /**
     * Returns chain ids in hit order, with duplicates kept. When the map is non-null it also
     * records, for each id, a display name chosen from the hit's tags or brand codes.
     */
    public List<String> getChainIdByTagPrefix(String tagTerm, Collection<String> langList, Map<String, String> chainIdToBrandCode, int maxRecall)
            throws Exception {
        String searchText = tagTerm;

        List<String> results = new ArrayList<String>();
        Query query = buildChainPrefixQuery(Arrays.asList(searchText), langList, ChainType.chain);

        TopDocs topDocs = searcher.search(query, maxRecall);

        // Only lowercased and trimmed, not passed through normalizeInput, so this comparison can
        // differ from how the prefix query itself was normalized.
        String normalizedSearchTerm = searchText.toLowerCase(Locale.ROOT).trim();

        for (ScoreDoc sd : topDocs.scoreDocs) {
            Document doc = searcher.doc(sd.doc);

            if (doc != null) {
                // This default value is overwritten as soon as the loop reaches any non-SZM
                // language.
                String brandCode = doc.get("BRAND_CODE");
                String chainId = doc.get("CHAIN_ID");

                langLoop:
                for (String lang : langList) {
                    if (lang.equals("SZM")) {
                        continue;
                    }
                    // brandCode is reset per language, so a punctuation-insensitive match found in
                    // an earlier language is lost when the next language is visited.
                    brandCode = doc.get(getFieldByLanguage("BRAND_CODE", lang));
                    for (IndexableField f : doc.getFields("TAGS_" + lang)) {
                        String tag = f.stringValue();
                        String lowerCasedTag = tag.toLowerCase(Locale.ROOT).trim();
                        // A plain prefix match on the lowercased tag wins outright and ends every
                        // loop; a match found only after punctuation removal is kept, but scanning
                        // continues and later matches overwrite it.
                        if (lowerCasedTag.startsWith(normalizedSearchTerm)) {
                            brandCode = f.stringValue();
                            break langLoop;
                        } else if (SearchTermNormalizationHelper.removePunc(lowerCasedTag).startsWith(SearchTermNormalizationHelper.removePunc(normalizedSearchTerm))) {
                            brandCode = f.stringValue();
                        }
                    }
                }

                // Fallback: the first non-null BRAND_CODE_<lang> in list order, with "SZM"
                // included here.
                if (brandCode == null) {
                    for (String lang : langList) {
                        brandCode = doc.get("BRAND_CODE_" + lang);
                        if (brandCode != null)
                            break;
                    }
                }

                if (chainIdToBrandCode != null)
                    chainIdToBrandCode.put(chainId, brandCode);

                results.add(chainId);
            }
        }

        return results;
    }

    /**
     * Same selection as getChainIdByTagPrefix in strict-language mode. Otherwise it takes the
     * first non-null BRAND_CODE_<lang>, and in both modes it finally falls back to the default
     * BRAND_CODE.
     */
    public List<String> getAdminChainIdByTagPrefix(String tagTerm, Collection<String> langList, Map<String, String> chainIdToBrandCode, int maxRecall)
            throws Exception {

        String searchText = tagTerm;

        List<String> results = new ArrayList<String>();
        Query query = buildChainPrefixQuery(Arrays.asList(searchText), langList, ChainType.chain);
        TopDocs topDocs = searcher.search(query, maxRecall);

        String normalizedSearchTerm = searchText.toLowerCase(Locale.ROOT).trim();

        for (ScoreDoc sd : topDocs.scoreDocs) {
            Document doc = searcher.doc(sd.doc);

            if (doc != null) {
                String brandCode = doc.get("BRAND_CODE");
                String chainId = doc.get("CHAIN_ID");

                if (FeatureManager.isStrictLanguage()) {
                    langLoop:
                    for (String lang : langList) {
                        if (lang.equals("SZM")) {
                            continue;
                        }

                        brandCode = doc.get(getFieldByLanguage("BRAND_CODE", lang));
                        for (IndexableField f : doc.getFields("TAGS_" + lang)) {
                            String tag = f.stringValue();
                            String lowerCasedTag = tag.toLowerCase(Locale.ROOT).trim();
                            if (lowerCasedTag.startsWith(normalizedSearchTerm)) {
                                brandCode = f.stringValue();
                                break langLoop;
                            } else if (SearchTermNormalizationHelper.removePunc(lowerCasedTag).startsWith(SearchTermNormalizationHelper.removePunc(normalizedSearchTerm))) {
                                brandCode = f.stringValue();
                            }
                        }
                    }
                } else {
                    for (String lang : langList) {
                        brandCode = doc.get("BRAND_CODE_" + lang);
                        if (brandCode != null)
                            break;
                    }
                }
                if (brandCode == null) {
                    brandCode = doc.get("BRAND_CODE");
                }

                if (chainIdToBrandCode != null)
                    chainIdToBrandCode.put(chainId, brandCode);

                results.add(chainId);
            }
        }

        return results;
    }

    /**
     * synchronized with release(). The searcher must be assigned before the probe, because
     * checkContainsChainType calls checkSearcher. The flag is set before the probe, so if the
     * probe throws, later calls do not retry it and containsChainType keeps its previous value.
     */
    @Override
    public synchronized void initialize() throws Exception {
        if (isIntialized)
            return;

        DirectoryReader dir = DirectoryReader.open(FSDirectory.open(indexPath));
        this.searcher = new IndexSearcher(dir);
        this.isIntialized = true;
        this.containsChainType = checkContainsChainType();
    }

    /**
     * Checks whether at least one document has type "chain"; one hit is enough.
     */
    private boolean checkContainsChainType() throws Exception {
        checkSearcher();

        BooleanQuery query = new BooleanQuery();
        query.add(new BooleanClause(
                new TermQuery(new Term("type", ChainType.chain.toString())), BooleanClause.Occur.MUST));

        TopDocs topDocs = searcher.search(query, 1);
        if (topDocs.totalHits > 0) {
            return true;
        }

        return false;
    }

    /**
     * Closes the reader and retries the close once after an IOException; a second failure is
     * rethrown before the state is cleared. On success the state is reset so initialize() can
     * reopen the index.
     */
    @Override
    public synchronized void release()
            throws IOException {
        if (!isIntialized)
            return;

        if (searcher != null) {
            try {
                searcher.getIndexReader().close();
            } catch (IOException e) {
                try {
                    searcher.getIndexReader().close();
                } catch (IOException e1) {
                    throw e1;
                }
            }
        }
        searcher = null;
        isIntialized = false;
    }

    @Override
    public String  getVersion(){
        return version;
    }

    /**
     * Null before initialize() or after release().
     */
    public IndexSearcher getIndexSearcher(){
        return this.searcher;
    }

    private void checkSearcher() throws Exception {
        if (this.searcher == null) {
            throw new Exception("Searcher is null, please call initialize() first.");
        }
    }

    /**
     * Upper-cases with the root locale, so "en" becomes "EN", which is the form used in field
     * names such as BRAND_CODE_EN and in the "SZM" checks.
     */
    private List<String> normalizeLangList(List<String> langList) {
        List<String> normalizedList = new ArrayList<String>();
        for (String lang : langList) {
            normalizedList.add(lang.toUpperCase(Locale.ROOT));
        }

        return normalizedList;
    }

    /**
     * Chain names come first, and frequentPOI names only fill what is left. If the chains already
     * fill maxRecall, remain is 0 and predictName returns an empty list, because its loop breaks
     * before the first hit.
     */
    public List<String> predictChainName(String prefix, List<String> geohashes, List<String> langList, int maxRecall)
            throws Exception {
        List<String> results = new ArrayList<String>();
        results.addAll(predictName(prefix, geohashes, langList, maxRecall, ChainType.chain));

        int remain = maxRecall - results.size();
        results.addAll(predictFrequentPOIName(prefix, geohashes, langList, remain));

        return results;
    }

    /**
     * The tag prefix query and the geohash OR are both required, so an empty geohash list gives a
     * required clause with no terms and no results. A LinkedHashSet removes duplicate languages
     * while keeping their order.
     */
    private List<String> predictName(String prefix, List<String> geohashes, List<String> langList, int maxRecall, ChainType type)
            throws Exception {
        checkSearcher();

        langList = normalizeLangList(langList);

        Collection<String> normalizedLangList = new LinkedHashSet<String>(langList);

        Query tagQuery = buildChainPrefixQuery(Arrays.asList(prefix), normalizedLangList, type);

        BooleanQuery geoQuery = new BooleanQuery();
        for (String geohash : geohashes) {
            Term t = new Term("GEOHASH", geohash);
            TermQuery geo = new TermQuery(t);
            geoQuery.add(geo, BooleanClause.Occur.SHOULD);
        }

        BooleanQuery query = new BooleanQuery();
        query.add(tagQuery, BooleanClause.Occur.MUST);
        query.add(geoQuery, BooleanClause.Occur.MUST);

        // Orders by TOTALNUM descending and collects at least 10 documents, or maxRecall documents
        // (at most the index size) when maxRecall is larger.
        SortField sf = new SortField("TOTALNUM", SortField.Type.FLOAT, true);
        TopFieldCollector tfc = TopFieldCollector.create(new Sort(sf), Math.max(Math.min(maxRecall, searcher.getIndexReader().maxDoc()), 10), false, false, false, false);
        searcher.search(query, tfc);
        TopDocs td = tfc.topDocs();

        // Per hit, the first BRAND_CODE_<lang> that passes isGoodPrefixMatch is taken, else
        // BRAND_CODE if it passes; hits with neither are skipped, so fewer than maxRecall names
        // can come back.
        if (td.totalHits > 0) {
            List<String> results = new ArrayList<String>();
            for (ScoreDoc sd : td.scoreDocs) {
                if (results.size() >= maxRecall)
                    break;
                Document doc = searcher.doc(sd.doc);
                if (doc != null) {
                    String temp = null;
                    for (String lang : normalizedLangList) {
                        temp = doc.get("BRAND_CODE_" + lang);
                        if (temp != null && isGoodPrefixMatch(prefix, temp)) {
                            results.add(temp);
                            break;
                        } else {
                            temp = null;
                            continue;
                        }
                    }
                    if (temp == null) {
                        temp = doc.get("BRAND_CODE");
                        if (temp != null && isGoodPrefixMatch(prefix, temp) == true) {
                            results.add(temp);
                        } else if (results.size() < maxRecall)
                            continue;
                        else
                            break;
                    }
                }
            }
            return results;
        } else
            return Collections.emptyList();
    }

    /**
     * Both strings pass through normalizeInput and then removePunc before the startsWith test, so
     * if the cleaned prefix is empty every name matches; any exception counts as no match.
     */
    private boolean isGoodPrefixMatch(String prefix, String resultName) {
        try {
            String prefixTmp = prefix;
            String resultNameTmp = resultName;

            prefixTmp = SearchTermNormalizationHelper.removePunc(QueryLabelSimilarityHelper.normalizeInput(prefixTmp));

            resultNameTmp = SearchTermNormalizationHelper.removePunc(QueryLabelSimilarityHelper.normalizeInput(resultNameTmp));

            return resultNameTmp.startsWith(prefixTmp);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Searches the geohash cells that GeohashHelper.getAdjacentGeohashes returns for the location
     * at level 4, using the context's primary languages.
     */
    public List<String> predictChainName(String prefix, GeoPoint location, LanguageContext lctx, int maxRecall)
            throws Exception {
        List<String> geohashes = GeohashHelper.getAdjacentGeohashes(location.getLat(), location.getLon(), 4);
        List<String> langList = lctx.getPrimaryLanguages();

        return predictChainName(prefix, geohashes, langList, maxRecall);
    }

    public List<String> predictFrequentPOIName(String prefix, GeoPoint location, LanguageContext lctx, int maxRecall)
            throws Exception {
        List<String> geohashes = GeohashHelper.getAdjacentGeohashes(location.getLat(), location.getLon(), 4);
        List<String> langList = lctx.getPrimaryLanguages();

        return predictName(prefix, geohashes, langList, maxRecall, ChainType.frequentPOI);
    }

    public List<String> predictFrequentPOIName(String prefix, List<String> geohashes, List<String> langList, int maxRecall)
            throws Exception {
        return predictName(prefix, geohashes, langList, maxRecall, ChainType.frequentPOI);
    }

    /**
     * In the TW region only term2 is converted to Traditional Chinese before the comparison; term1
     * is used as given.
     */
    public double getChainSimilarityInPercentage(String term1, String term2) {
        if (Region.is(Region.TW))
            return StringFuncs.similarityInPercentage(term1, LanguageConverter.convertToTraditionalChinese(term2));
        else
            return StringFuncs.similarityInPercentage(term1, term2);
    }

    /**
     * toString() of chain and frequentPOI gives the exact term matched in the "type" field; all
     * only means no filter.
     */
    private enum ChainType {
        frequentPOI,
        chain,
        all;
    }

    /**
     * For example, ("BRAND_CODE", "EN") gives "BRAND_CODE_EN".
     */
    public static String getFieldByLanguage(String name, String language) {
        return name + "_" + language;
    }
}
