/*
 * Looks up place categories in a Lucene index on disk and turns each stored document into a
 * Category. initialize opens the index and must run before the term lookups, and release closes it
 * again. Term lookups normalize the input with normalizeCategoryQuery and build exact or prefix
 * queries on ALIAS fields. Every search ANDs its query with getCategoryFilter, which narrows hits
 * to one hierarchy in cloud mode. Hits are read back through setlanguageIndependentField plus one
 * of the doc2Category variants, which pick alias languages from an argument or from the current
 * Region.
 */
package com.fenvovel.onboard.search.searchers;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.address.common.helper.LanguageConfigHelper;
import com.fenvovel.onboard.commons.SearchRuntime;
import com.fenvovel.onboard.commons.analyzers.langs.CommonAnalyzer;
import com.fenvovel.onboard.commons.datatypes.Category;
import com.fenvovel.onboard.commons.datatypes.GeoPoint;
import com.fenvovel.onboard.commons.request.LanguageContext;
import com.fenvovel.onboard.commons.utils.AcronymHelper;
import com.fenvovel.onboard.commons.utils.FeatureManager;
import com.fenvovel.onboard.commons.utils.GeohashHelper;
import com.fenvovel.onboard.commons.utils.LanguageUtil;
import com.fenvovel.onboard.commons.utils.TokenUtility;
import com.fenvovel.onboard.index.utils.Versions;
import com.fenvovel.onboard.search.places.category.CategoryHierarchy;
import com.fenvovel.onboard.search.places.commands.SpecialCategoryLogic;
import com.fenvovel.query.knowledge.cqu.SearchQueryNormalizer;
import com.fenvovel.search.commons.logging.SLog;
import com.fenvovel.search.commons.types.SearchMode;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.AtomicReader;
import org.apache.lucene.index.AtomicReaderContext;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.FieldInfo;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.TopFieldCollector;
import org.apache.lucene.store.FSDirectory;

public class CategorySearcher implements Searcher
{

	/**
	 * Null until initialize succeeds and again after release; checkSearcher relies on this to
	 * reject early calls.
	 */
	private IndexSearcher searcher = null;

	/**
	 * Fixed hit cap for getCategoryByLuceneQuery; further matches are dropped without notice.
	 */
	private static final int RECALL_SIZE = 200;
	/**
	 * Makes repeated initialize or release calls no-ops; it is only changed inside those
	 * synchronized methods.
	 */
	private boolean isIntialized = false;
	private File indexPath;
	private String version;
	/**
	 * Compared with the lowercase English display name of a Locale, so Locale.CHINESE gives a
	 * match.
	 */
	private static final String CHINESE = "chinese";

	public CategorySearcher(final File indexPath)
	{
		this.indexPath = indexPath;
		// The version is read once from the index directory at construction, independent of
		// initialize, and getVersion returns it unchanged.
		this.version = Versions.readVersion(indexPath);
	}

	/**
	 * Throws a plain Exception when initialize has not run or release has cleared the searcher;
	 * the public term lookups call it first.
	 */
	private void checkSearcher() throws Exception
	{
		if (searcher == null)
		{
			throw new Exception("Searcher is null, please call initialize() first.");
		}
	}

	public List<Category> getCategoryByAliasTerm(final String term) throws Exception
    {
		// Uses the region's languages: the China or Taiwan settings, otherwise an empty list.
		return getCategoryByAliasTerm(term, getLangs());
	}

    public List<Category> getCategoryByAliasTerm(final String term, Collection<String> languges) throws Exception
    {
        checkSearcher();
        String queryStr = normalizeCategoryQuery(term);
        // An input that the analyzer reduces to nothing gives an empty list without searching.
        if (queryStr == null || queryStr.isEmpty())
        {
            return Collections.emptyList();
        }

        // The default query matches the lowercased, trimmed normalized term exactly against the
        // language-neutral ALIAS field; there is no prefix matching here.
        Query query = new TermQuery(new Term("ALIAS", queryStr.toLowerCase(Locale.ROOT).trim()));

        // In strict language mode the ALIAS query is replaced by an OR of exact matches on
        // ALIAS_<lang> for each given language, with the name appended unchanged; an empty
        // language collection gives a BooleanQuery with no clauses, which matches no document.
        if(FeatureManager.isStrictLanguage()){
            BooleanQuery booleanQuery = new BooleanQuery();
            for(String lang : languges){
                Term t = new Term("ALIAS_"+lang, queryStr.toLowerCase(Locale.ROOT).trim());
                TermQuery tq = new TermQuery(t);
                booleanQuery.add(tq, BooleanClause.Occur.SHOULD);
            }
            query = booleanQuery;
        }

        return getCategoryByLuceneQuery(query);
    }

    public List<Category> getCategoryByCategoryID(final int categoryID) throws Exception
    {
        checkSearcher();
        // Matches the stored ID as its decimal string, e.g. 42 becomes the term "42"; hits are
        // built by the region-driven doc2Category(doc).
        return getCategoryByLuceneQuery(new TermQuery(new Term("CATEGORY_ID", String.valueOf(categoryID))));
    }

    /**
     * Tries each term in the set's iteration order and returns the categories of the first term
     * that yields any; later terms are not searched once one succeeds.
     */
    public List<Category> getPopularCategoryByAliasPrefix(Set<String> terms,final Locale locale, final int resultSize, final int recallSize)throws Exception{

        checkSearcher();

        List<Category> resultSet = new ArrayList<>();
        for(String term: terms){
            String queryStr = normalizeCategoryQuery(term);
            if (queryStr == null || queryStr.isEmpty())
            {
                // Stops the whole loop at the first term that normalizes to empty; nothing is
                // lost, because a term with results would already have returned.
                return Collections.emptyList();
            }

            String language = "english";

            if(locale!=null){
                // The field suffix is the first three letters of the locale's English language
                // name, uppercased: a French locale gives "french" and field ALIAS_FRE, and no
                // locale gives ALIAS_ENG.
                language = locale.getDisplayLanguage(Locale.ENGLISH).toLowerCase(Locale.ROOT);
            }

            PrefixQuery prefixQuery = new PrefixQuery(new Term("ALIAS"
                    + "_" + language.substring(0, 3).toUpperCase(Locale.ROOT), queryStr));

            // In China, a Chinese locale with a query lacking ideographs switches to the SZM alias
            // field; other languages keep their three-letter field.
            if(Region.is(Region.CN)){
                if(language.equals(CHINESE) && !AcronymHelper.containsIdeoGraphs(queryStr)){
                    language = "SZM";
                }
                prefixQuery = new PrefixQuery(new Term("ALIAS_"+language.substring(0, 3).toUpperCase(Locale.ROOT), queryStr));
            }
            // In Taiwan, Chinese uses the suffix from LanguageUtil.getTaiWanLanguage as returned,
            // not cut to three letters; the returned aliases are keyed by that value's first three
            // letters, uppercased.
            if(Region.is(Region.TW) ){
                if(language.equalsIgnoreCase(CHINESE)){
                    language= LanguageUtil.getTaiWanLanguage();
                    prefixQuery =  new PrefixQuery(new Term("ALIAS_"+language,queryStr));
                }
            }

            Query filterQuery = getCategoryFilter();
            BooleanQuery query = new BooleanQuery();
            query.add(prefixQuery, BooleanClause.Occur.MUST);
            query.add(filterQuery, BooleanClause.Occur.MUST);

            // The prefix must match and the category filter must hold; at most recallSize hits are
            // read.
            TopDocs recalledDocs = searcher.search(query, recallSize);

            // Reverse-ordered keys make iteration run from the highest POPULARITY down; documents
            // sharing a popularity stay in recall order inside their list.
            TreeMap<Integer, List<Document>> docTreeMap = new TreeMap<Integer, List<Document>>(Collections.reverseOrder());

            for (ScoreDoc scoreDoc : recalledDocs.scoreDocs)
            {
                Document doc = searcher.doc(scoreDoc.doc);
                if (doc != null)
                {
                    // Each recalled document must store POPULARITY as an integer string, or a
                    // NumberFormatException ends the call.
                    Integer popularity = Integer.valueOf(doc.get("POPULARITY"));

                    List<Document> docList = docTreeMap.get(popularity);
                    if (docList == null)
                    {
                        docList = new ArrayList<Document>();
                        docTreeMap.put(popularity, docList);
                    }
                    docList.add(doc);
                }
            }


            if (!docTreeMap.isEmpty())
            {
                int popularity = 0;
                Iterator<Integer> i = docTreeMap.keySet().iterator();
                // Whole popularity buckets are taken until at least resultSize documents are used,
                // so the result can exceed resultSize. Example with resultSize 3 and buckets
                // 90:[a,b], 50:[c,d], 10:[e]: after 90 the count is 2, the 50 bucket is added, the
                // count becomes 4 and the loop stops, giving a, b, c, d.
                while (i.hasNext() && popularity < resultSize)
                {
                    List<Document> docList = docTreeMap.get(i.next());
                    for (Document doc : docList)
                    {
                        //in order to unify the category tree, replace some categories.
                        int catId = Integer.valueOf(doc.get("CATEGORY_ID"));
                        Category cat = doc2Category(doc, language);
                        // For categories listed as special for the current region, the categories
                        // found by the stored PARENT_ID (its first value only) replace the child,
                        // each receiving the child's aliases under the same three-letter key; a
                        // special child whose parent lookup is empty contributes nothing.
                        if(SpecialCategoryLogic.getRegionSpecialCategory().containsKey(Region.getCurrentRegion())){
                            if(SpecialCategoryLogic.getRegionSpecialCategory().get(Region.getCurrentRegion()).contains(catId)){
                                List<Category> cats = getCategoryByCategoryID(Integer.valueOf(doc.get("PARENT_ID")));
                                if(CollectionUtils.isNotEmpty(cats)){
                                    for(Category ca : cats){
                                        ca.addAliases(language.substring(0, 3).toUpperCase(Locale.ROOT), cat.getAliases(language.substring(0, 3).toUpperCase(Locale.ROOT)));
                                    }
                                    resultSet.addAll(cats);
                                }
                                continue;
                            }
                        }
                        resultSet.add(cat);
                    }
                    // Counts documents read, not categories added, so parent replacement can
                    // change how many categories come back.
                    popularity += docList.size();
                }
            }

            // A non-empty result for this term ends the search over the remaining terms.
            if(CollectionUtils.isNotEmpty(resultSet)){
                return resultSet;
            }

        }

        return resultSet;
    }


    /**
     * Uses the same popularity bucketing as the set version, but splits one term into normalized
     * tokens and matches them across all given languages at once, with no region or
     * special-category handling.
     */
    public List<Category> getPopularCategoryByAliasPrefix(final String term, final Collection<String> languages, final int resultSize, final int recallSize) throws Exception
    {
        checkSearcher();

        String queryStr = normalizeCategoryQuery(term);
        if (queryStr == null || queryStr.isEmpty())
        {
            return Collections.emptyList();
        }

        // Tokens are OR'ed together, so a document matching any token prefix in any language is
        // recalled.
        Query prefixQuery = this.buildCategoryPrefixQuery(SearchQueryNormalizer.getNormalizedTermList(queryStr), languages);

        Query filterQuery = getCategoryFilter();
        BooleanQuery query = new BooleanQuery();
        query.add(prefixQuery, BooleanClause.Occur.MUST);
        query.add(filterQuery, BooleanClause.Occur.MUST);

        TopDocs recalledDocs = searcher.search(query, recallSize);

        TreeMap<Integer, List<Document>> docTreeMap = new TreeMap<Integer, List<Document>>(Collections.reverseOrder());

        for (ScoreDoc scoreDoc : recalledDocs.scoreDocs)
        {
            Document doc = searcher.doc(scoreDoc.doc);
            if (doc != null)
            {
                Integer popularity = Integer.valueOf(doc.get("POPULARITY"));

                List<Document> docList = docTreeMap.get(popularity);
                if (docList == null)
                {
                    docList = new ArrayList<Document>();
                    docTreeMap.put(popularity, docList);
                }
                docList.add(doc);
            }
        }

        List<Category> resultSet = new ArrayList<Category>();

        if (!docTreeMap.isEmpty())
        {
            int popularity = 0;
            Iterator<Integer> i = docTreeMap.keySet().iterator();
            // As above, whole buckets are added until the document count reaches resultSize, so
            // the list may be longer than resultSize.
            while (i.hasNext() && popularity < resultSize)
            {
                List<Document> docList = docTreeMap.get(i.next());
                for (Document doc : docList)
                {
                    // Aliases are attached for every requested language, keyed by its first three
                    // letters, uppercased.
                    resultSet.add(doc2Category(doc, languages));
                }
                popularity += docList.size();
            }
        }

        return resultSet;
    }
    
    /**
     * Each language contributes a prefix clause and an exact-term clause on ALIAS_<language>, all
     * optional; an exact alias satisfies both clauses for that language. The token is normalized
     * again, and only its first analyzed token is kept.
     */
    private Query buildCategoryPrefixQuery(String term, Collection<String> languages) throws IOException
    {
        BooleanQuery query = new BooleanQuery();
        String normalized = normalizeCategoryQuery(term);
        for(String language: languages)
        {
            query.add(new PrefixQuery(new Term("ALIAS_" + language,  normalized)), BooleanClause.Occur.SHOULD);
            query.add(new TermQuery(new Term("ALIAS_" + language,  normalized)), BooleanClause.Occur.SHOULD);
        }

        return query;
    }

    /**
     * Wraps one per-token query for each token in an outer OR; an empty token list gives a
     * clause-free query that matches nothing, and because the caller makes it required, no hits
     * come back.
     */
    private Query buildCategoryPrefixQuery(List<String> tokens, Collection<String> languages) throws IOException
    {
        BooleanQuery query = new BooleanQuery();

        for(String token: tokens)
        {
            query.add(buildCategoryPrefixQuery(token, languages), BooleanClause.Occur.SHOULD);
        }

        return query;
    }

    /**
     * Fills the fields shared by all languages: ID, labels, hierarchy links, popularity, acronyms
     * and sub lists. CATEGORY_ID and POPULARITY must be present as integers.
     */
    private void setlanguageIndependentField(Category category, Document doc){
        category.setCategoryId(Integer.parseInt(doc.get("CATEGORY_ID")));
        List<IndexableField> list = doc.getFields();
        Map<String,String> labels = new HashMap<String, String>();
        
        for(IndexableField field : list) {
        	String fieldName = field.name();
        	if(fieldName.startsWith("CATEGORY_LABEL")){
        		// Label keys are the text after the last underscore, e.g. CATEGORY_LABEL_ENG is
        		// stored under ENG; two fields with the same suffix keep the later value.
        		labels.put(fieldName.substring(fieldName.lastIndexOf('_')+1), field.stringValue());
        	}
        }
        category.setCategoryLabel(labels);
        
        Set<Integer> children = new HashSet<>();
        // Multi-valued link fields go into sets, so repeated IDs collapse and their order is lost.
        IndexableField[] fArray = doc.getFields("CHILD_ID");
        for (IndexableField field : fArray)
        {
            children.add(Integer.parseInt(field.stringValue()));
        }
        category.setChildrenIds(children);
        
        Set<Integer> parent = new HashSet<>();
        fArray = doc.getFields("PARENT_ID");
        for (IndexableField field : fArray)
        {
            parent.add(Integer.parseInt(field.stringValue()));
        }
        category.setParentIds(parent);
        
        Set<Integer> directParent = new HashSet<>();
        fArray=doc.getFields("DIRECT_PARENT_ID");
        for(IndexableField field : fArray){
            directParent.add(Integer.parseInt(field.stringValue()));
        }
        category.setDirectParentIds(directParent);



        category.setPopularity(Integer.parseInt(doc.get("POPULARITY")));
        // Acronyms are read only in the China and Korea regions.
        if(Region.is(Region.CN)||Region.is(Region.KR)){
            category.setAcronyms(doc.getValues("ACRONYM_LABEL"));
        }

        String subIds = doc.get("SUB_ID");
        if (subIds != null && !subIds.isEmpty()) {
            // SUB_ID and CHAIN_ID are comma-separated integer strings, e.g. "12,34" gives [12,
            // 34]; an empty or missing field leaves the category's list untouched, and a
            // non-numeric part throws NumberFormatException.
            String[] ids = subIds.split(",");
            List<Integer> lists = new ArrayList<Integer>(ids.length);
            for (String s : ids) {
                lists.add(Integer.valueOf(Integer.parseInt(s)));
            }
            category.setSubCategories(lists);
        }

        String chainIdStr = doc.get("CHAIN_ID");
        if (chainIdStr != null && !chainIdStr.isEmpty()) {
            String[] chainids = chainIdStr.split(",");
            List<Integer> lists = new ArrayList<Integer>(chainids.length);
            for (String s : chainids) {
                lists.add(Integer.valueOf(Integer.parseInt(s)));
            }
            category.setSubChains(lists);
        }
    }

    /**
     * Alias keys are the first three letters of each language, uppercased, e.g. english becomes
     * ENG; a null or empty collection gives a category with only the language-independent fields.
     */
    private Category doc2Category(Document doc, Collection<String> languages)
    {
    	
        Category category = new Category();

        setlanguageIndependentField(category, doc);
        if(languages != null && !languages.isEmpty())
        {
            for(String language: languages)
            {
                StringBuilder sb = new StringBuilder("ALIAS");
                String shortName = language.substring(0, 3).toUpperCase(Locale.ROOT);
                sb.append('_').append(shortName);
                IndexableField[] fArray = doc.getFields(sb.toString());
                Set<String> aliases = new HashSet<String>();
                for (IndexableField field : fArray)
                {
                    aliases.add(field.stringValue());
                }
                // A language with no stored aliases still gets an entry, holding an empty set.
                category.addNameAliases(shortName, aliases);
            }
        }

        return category;
    }
    
    /**
     * A null language falls back to the region-driven variant; any other language is handled like
     * a one-item collection.
     */
    private Category doc2Category(Document doc, String language) throws Exception{
        if(language==null){
            return doc2Category(doc);
        }
        return doc2Category(doc, Arrays.asList(language));
    }

    /**
     * Outside China and Taiwan a fresh empty list is returned, so the default-language alias
     * lookup in strict mode matches nothing there.
     */
    private List<String> getLangs(){
        if(Region.is(Region.CN)){
            return LanguageConfigHelper.getSearchedLanguage(ACCountry.CHINA);
        }
        if(Region.is(Region.TW)){
            return LanguageConfigHelper.getSearchedLanguage(ACCountry.TAIWAN);
        }
        return new ArrayList<>();
    }

    /**
     * Without explicit languages, China and Taiwan attach aliases for each configured language
     * keyed by its full name, unlike the three-letter keys of the other variant; other regions get
     * category labels instead.
     */
    private Category doc2Category(Document doc){
        Category category = new Category();

        setlanguageIndependentField(category, doc);

        Set<String> aliases = new HashSet<String>();

        if(Region.is(Region.CN) || Region.is(Region.TW)){
            for(String  language : getLangs()){
                aliases.clear();
                IndexableField[] fArray = doc.getFields("ALIAS_"+language);
                for (IndexableField field : fArray)
                {
                    aliases.add(field.stringValue());
                }
                category.addNameAliases(language,aliases);
            }
        }else{
        	Map<String,String> labels = new HashMap<String, String>();
        	for(IndexableField field : doc.getFields()) {
            	String fieldName = field.name();
            	if(fieldName.startsWith("CATEGORY_LABEL")){
            		labels.put(fieldName.substring(fieldName.lastIndexOf('_')+1), field.stringValue());
            	}
            }
        	category.setCategoryLabel(labels);
        }

        if(Region.is(Region.CN)||Region.is(Region.KR)){
            category.setAcronyms(doc.getValues("ACRONYM_LABEL"));
        }

        return category;
    }

    /**
     * Initialization
     */
    @Override
    public synchronized void initialize() throws IOException
    {
        // Repeated calls after a success return at once; synchronization keeps two threads from
        // opening two readers.
        if (isIntialized)
        {
            return;
        }

        // An IOException here leaves the searcher null and the flag false, so initialize can be
        // called again.
        DirectoryReader reader = DirectoryReader.open(FSDirectory.open(indexPath));
        searcher = new IndexSearcher(reader);
        isIntialized = true;
    }

    /**
     * Release
     */
    @Override
    public synchronized void release() throws IOException
    {
        if (!isIntialized)
        {
            return;
        }

        if (searcher != null)
        {
            try
            {
                // A failed close is tried once more; if the second attempt also fails, that
                // exception propagates before the fields are reset, so the searcher stays set and
                // marked initialized.
                searcher.getIndexReader().close();
            }
            catch (IOException e1)
            {
                try
                {
                	searcher.getIndexReader().close();
                }
                catch (IOException e2)
                {
                    throw e2;
                }
            }
        }
        // After this, checkSearcher rejects lookups until initialize runs again.
        searcher = null;
        isIntialized = false;
    }

    /**
     * Search method with query parameter
     */
    public List<Category> getCategoryByLuceneQuery(Query query) throws IOException
    {
        // Expects initialize to have run, since it reads the searcher field without checkSearcher.
        // The caller's query and the category filter are both required.
        Query filterQuery = getCategoryFilter();
        BooleanQuery qry = new BooleanQuery();
        qry.add(query, BooleanClause.Occur.MUST);
        qry.add(filterQuery, BooleanClause.Occur.MUST);

        TopDocs topDocs = searcher.search(qry, RECALL_SIZE); // We at most take top 200 hits

        //Parse result
        List<Category> resultSet = new ArrayList<Category>();

        for (ScoreDoc scoreDoc : topDocs.scoreDocs)
        {
            Document doc = searcher.doc(scoreDoc.doc);
            if (doc != null)
            {
                // Uses the region-driven doc2Category, so no caller language is involved.
                resultSet.add(doc2Category(doc));
            }
        }

        return resultSet;
    }

    /**
     * Same as the single-argument form, but aliases come from the given languages through the
     * three-letter variant.
     */
    public List<Category> getCategoryByLuceneQuery(Query query, Collection<String> languages ) throws IOException
    {
        Query filterQuery = getCategoryFilter();
        BooleanQuery qry = new BooleanQuery();
        qry.add(query, BooleanClause.Occur.MUST);
        qry.add(filterQuery, BooleanClause.Occur.MUST);

        TopDocs topDocs = searcher.search(qry, RECALL_SIZE); // We at most take top 200 hits

        //Parse result
        List<Category> resultSet = new ArrayList<Category>();

        for (ScoreDoc scoreDoc : topDocs.scoreDocs)
        {
            Document doc = searcher.doc(scoreDoc.doc);
            if (doc != null)
            {
                resultSet.add(doc2Category(doc, languages));
            }
        }

        return resultSet;
    }
    
	@Override
	public String getVersion() {
		return this.version;
	}

    /**
     * Normalization logic of category query
     */
    public static String normalizeCategoryQuery(String query) throws IOException
    {
        // Null or empty input returns an empty string without running the analyzer.
        if (StringUtils.isEmpty(query))
        {
            return "";
        }
        else
        {
            // If the POI-name exact analyzer emits several tokens, only the first is kept; no
            // tokens gives an empty string.
            List<String> normalized = TokenUtility.getTokens(
                    "CATEGORY_ALIAS", query,
                    CommonAnalyzer.getPOINameExactNormalizeAnalyzer());

            if (CollectionUtils.isNotEmpty(normalized))
            {
                return normalized.iterator().next();
            }
            else
            {
                return "";
            }
        }
    }
    
    /**
     * Uppercases each language, e.g. eng becomes ENG, so the names compare with ALIAS_ field
     * suffixes in uppercase form.
     */
    private List<String> normalizeLangList(List<String> languageList)
    {
    	List<String> langs = new ArrayList<String>();
    	for (String lang : languageList)
    	{
    		langs.add(lang.toUpperCase(Locale.ROOT));
    	}
    	
    	return langs;
    }

    /**
     * Suggests category names starting with the term, ranked by their total count
     * within the given geohash cells.
     */
    public List<String> predictCategoryName(String term, List<String> geohashes, List<String> languages, int resultSize) throws Exception
    {
        checkSearcher();
        languages = normalizeLangList(languages);
    	// The LinkedHashSet drops duplicate languages while keeping their given order.
    	Collection<String> newLanguages = new LinkedHashSet<String>(languages);
    	
    	String queryStr = normalizeCategoryQuery(term);
        if (queryStr == null || queryStr.isEmpty())
        {
            return Collections.emptyList();
        }

        BooleanQuery nameQuery = new BooleanQuery();
		for (String lang : newLanguages)
        {
			Query prefixQuery = new PrefixQuery(new Term("ALIAS_" + lang, queryStr));
			nameQuery.add(prefixQuery, BooleanClause.Occur.SHOULD);
        }
		
		// Geohash cells are OR'ed; an empty list gives a clause-free required query, so nothing
		// matches.
		BooleanQuery geoHashQuery = new BooleanQuery();
		for(String geoHash : geohashes)
		{
			geoHashQuery.add(new TermQuery(new Term("GEOHASH", geoHash)), BooleanClause.Occur.SHOULD);
		}
		
		BooleanQuery localcontextQuery = new BooleanQuery();
		localcontextQuery.add(nameQuery, BooleanClause.Occur.MUST);
		localcontextQuery.add(geoHashQuery, BooleanClause.Occur.MUST);
		
		// Results are ordered by TOTALNUM descending, read as a float. The collector keeps at least
		// 10 hits, or resultSize hits (at most the index size) when resultSize is larger.
		SortField sortField = new SortField("TOTALNUM", SortField.Type.FLOAT, true);
		Sort sort = new Sort(sortField);
		TopFieldCollector collector = TopFieldCollector.create(sort, Math.max(Math.min(resultSize, searcher.getIndexReader().maxDoc()), 10), false, false, false, false);
		
		BooleanQuery localQuery = new BooleanQuery();
		localQuery.add(localcontextQuery, BooleanClause.Occur.MUST);
		localQuery.add(getCategoryFilter(), BooleanClause.Occur.MUST);
		
		searcher.search(localQuery, collector);
		
		TopDocs topDocs = collector.topDocs();
		String fieldPrefix = "ALIAS_";
		// With no hits an immutable empty list is returned; otherwise a new list that may hold
		// fewer than resultSize names, or the same name from several documents.
		if (topDocs.totalHits > 0)
		{
			List<String> results = new ArrayList<String>();
            for (ScoreDoc scoreDoc : topDocs.scoreDocs)
            {
                Document doc = searcher.doc(scoreDoc.doc);
                if (doc != null)
                {
                    List<IndexableField>  list = doc.getFields();

                    for(IndexableField field : list) {
                        String fieldName = field.name();
                        if(fieldName.startsWith(fieldPrefix)){
                            String lang = fieldName.substring(fieldPrefix.length());
                            if(newLanguages.contains(lang))
                            {
                            	// The display check compares the normalized stored alias with the
                            	// normalized query. A hit with no alias passing it adds nothing.
                            	// Only the first passing alias in stored field order is taken.
                            	if(normalizeCategoryQuery(field.stringValue()).startsWith(queryStr))
                                {
                            		results.add(normalizeDisplayName(field.stringValue()));
                                    break;
                                }
                            }
                        }
                    }

                    // Each document adds at most one name, so this stops at exactly resultSize
                    // once reached; for resultSize of zero or less, the first document still
                    // triggers the return, so up to one name comes back.
                    if (results.size() >= resultSize)
                    {
                        return results;
                    }
                }
            }
            return results;
		}
		return Collections.emptyList();
    }
    
    public List<String> predictCategoryName(String term, GeoPoint gp, LanguageContext context, int resultSize) throws Exception
    {
    	// Searches the cells GeohashHelper returns around the point for the argument 4, in the
    	// context's primary languages.
    	List<String> geohashes = GeohashHelper.getAdjacentGeohashes(gp.getLat(),
                gp.getLon(), 4);
        List<String> languages = context.getPrimaryLanguages();
        return predictCategoryName(term, geohashes, languages, resultSize);
    }

    private String normalizeDisplayName(String display)
    {
      // Uppercases only a lowercase first character, e.g. "coffee shop" becomes "Coffee shop";
      // null, empty or already capitalized input is returned unchanged.
      if(StringUtils.isNotEmpty(display) && Character.isLowerCase(display.charAt(0)))
      {
    	  StringBuffer buff = new StringBuffer();
    	  buff.append(Character.toUpperCase(display.charAt(0)));
    	  if (display.length() > 1)
    	  {
    		  buff.append(display.substring(1, display.length()));
          }
    	  return buff.toString();
      }
      else
      {
    	  return display;
      }
    }

    public IndexSearcher getSearcher()
    {
        // Null before initialize and after release; callers holding it see its reader closed by
        // release.
        return searcher;
    }

    /**
     * Lookups go through this searcher. A failing ID is logged and
     * skipped, so the other IDs still contribute. Empty or null input gives an empty set.
     */
    public Set<Integer> getChainIdsByCategoryIds(Collection<Integer> categoryIds)
    {
    	Set<Integer> chainIds = new HashSet<Integer>();
    	if(CollectionUtils.isNotEmpty(categoryIds))
    	{
    		for(Integer categoryId : categoryIds)
    		{
				try
				{
		    		// A null element fails on unboxing here and is logged and skipped like any
		    		// other error.
		    		List<Category> categorys = getCategoryByCategoryID(categoryId);
		    		if(categorys != null)
		    		{
			    		for(Category category : categorys)
			    		{
			    			if(CollectionUtils.isNotEmpty(category.getSubChains()))
				    		{
			    				// The set merges chain IDs across all categories and IDs, so each
			    				// duplicate appears once.
			    				chainIds.addAll(category.getSubChains());
				    		}
			    		}
		    		}
				}
				catch (Exception e)
				{
					SLog.logger.error("Error while getting the band ids for the category [" + categoryId + "]");
				}
    		}
    	}
		
    	return chainIds;
    }
    
    private Query getCategoryFilter()
    {
    	// Only in cloud mode, and only when some index segment defines HIERARCHY_ID, are results
    	// narrowed to the default hierarchy; the first such segment found decides.
    	if (SearchRuntime.getSearchMode() == SearchMode.Cloud)
        {
   			List<AtomicReaderContext> leaves=searcher.getIndexReader().getContext().leaves();
   			for (final AtomicReaderContext rc:leaves)
   			{
   				final AtomicReader reader = rc.reader();
   				final FieldInfo categoryIdInfo=reader.getFieldInfos().fieldInfo("HIERARCHY_ID");
   				if (categoryIdInfo!=null)
    			{
   					return new TermQuery(new Term("HIERARCHY_ID", CategoryHierarchy.DEFAULT.getHierarchyId()));
    			}
    		}
        }

    	// Otherwise every document passes, leaving the caller's other required clause to do all
    	// the filtering.
    	return new MatchAllDocsQuery();
    }
}
