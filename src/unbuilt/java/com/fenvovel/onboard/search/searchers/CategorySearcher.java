/*
 * Looks up categories in a Lucene index on disk and turns the stored documents into Category
 * objects. initialize opens a reader over indexPath and release closes it; the public search
 * methods call checkSearcher, which throws while no searcher is open. Inputs are first reduced by
 * normalizeCategoryQuery to their first analyzer token, then matched against ALIAS fields, which
 * carry a per-language suffix in the CN and TW regions. The doc2Category overloads read IDs,
 * labels, links, popularity and aliases from each hit. The popularity variants group hits by
 * POPULARITY, highest first, and predictCategoryName adds a GEOHASH filter and returns alias
 * strings.
 */
package com.fenvovel.onboard.search.searchers;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.address.common.helper.LanguageConfigHelper;
import com.fenvovel.onboard.commons.analyzers.langs.CommonAnalyzer;
import com.fenvovel.onboard.commons.datatypes.Category;
import com.fenvovel.onboard.commons.datatypes.GeoPoint;
import com.fenvovel.onboard.commons.request.LanguageContext;
import com.fenvovel.onboard.commons.utils.AcronymHelper;
import com.fenvovel.onboard.commons.utils.GeohashHelper;
import com.fenvovel.onboard.commons.utils.LanguageUtil;
import com.fenvovel.onboard.commons.utils.TokenUtility;
import com.fenvovel.onboard.index.utils.Versions;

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
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause.Occur;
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

public class CategorySearcher implements Searcher
{
	/**
	 * Fixed number of hits fetched by both getCategoryByLuceneQuery overloads; further matches are
	 * dropped.
	 */
	private static final int RECALL_SIZE = 200;

	/**
	 * Stays null until initialize runs and is set back to null by release, so checkSearcher can
	 * use it to tell whether the index is open.
	 */
	private IndexSearcher searcher = null;
	private boolean isIntialized = false;
	private File indexPath;
	private String version;
	private static final String CHINESE = "chinese";

	public CategorySearcher(File indexPath)
	{
		this.indexPath = indexPath;
		// Read once from the index directory at construction, so getVersion works even before
		// initialize.
		this.version = Versions.readVersion(indexPath);
	}

	/**
	 * Guard used by the public search methods; the getCategoryByLuceneQuery overloads do not call
	 * it and dereference searcher directly.
	 */
	private void checkSearcher() throws Exception
	{
		if (searcher == null)
		{
			throw new Exception("Searcher is null, please call initialize() first.");
		}
	}

	public List<Category> getCategoryByAliasPrefix(String prefix) throws Exception
	{
		// getLangs is empty outside CN and TW; in those regions only the plain ALIAS field is
		// queried, so the list is not used.
		return getCategoryByAliasPrefix(prefix, getLangs());
	}

	public List<Category> getCategoryByAliasPrefix(String prefix, Collection<String> languages)
			throws Exception
	{
		checkSearcher();

		// Only the first analyzer token of a multi-word input is used as the prefix.
		prefix = normalizeCategoryQuery(prefix);

		// Input that is empty, or that yields no token, returns an empty list without searching.
		if (prefix == null || prefix.isEmpty())
			return Collections.emptyList();
		return getCategoryByLuceneQuery(getPrefixQuery(prefix, languages));
	}

	private Query getPrefixQuery(String prefix, Collection<String> languages)
	{
		// In CN and TW only the first language of the collection picks the field and the others
		// are ignored; an empty collection makes next() throw NoSuchElementException.
		Query query = new PrefixQuery(new Term("ALIAS", prefix));
		// CN/TW index aliases per language
		if (Region.is(Region.CN) || Region.is(Region.TW))
		{
			query = new PrefixQuery(new Term("ALIAS_" + languages.iterator().next(), prefix));
		}
		return query;
	}

	public List<Category> getCategoryByAliasTerm(String term) throws Exception
	{
		return getCategoryByAliasTerm(term, getLangs());
	}

	public List<Category> getCategoryByAliasTerm(String term, Collection<String> languages) throws Exception
	{
		checkSearcher();

		term = normalizeCategoryQuery(term);
		if (term == null || term.isEmpty())
			return Collections.emptyList();

		// Lower-casing and trimming are applied on top of the analyzer output before the exact
		// term match.
		Query query = new TermQuery(new Term("ALIAS", term.toLowerCase().trim()));

		// CN/TW index aliases per language
		if (Region.is(Region.CN) || Region.is(Region.TW))
		{
			query = new TermQuery(new Term("ALIAS_" + languages.iterator().next(), term.toLowerCase().trim()));
		}
		return getCategoryByLuceneQuery(query);
	}

	public List<Category> getCategoryByCategoryID(int categoryID) throws Exception
	{
		checkSearcher();
		// The ID is matched as its decimal string, for example 42 against CATEGORY_ID "42", and
		// each hit is converted by the region-aware doc2Category(Document).
		return getCategoryByLuceneQuery(new TermQuery(new Term("CATEGORY_ID", String.valueOf(categoryID))));
	}

	public List<Category> getPopularCategoryByAliasPrefix(String prefix, Locale locale, int recallSize,
			int searchSize) throws Exception
	{
		checkSearcher();

		prefix = normalizeCategoryQuery(prefix);
		if (prefix == null || prefix.isEmpty())
			return Collections.emptyList();

		String language = "english";
		if (locale != null)
		{
			// The field suffix is the first three letters of the English display name,
			// upper-cased, so Locale.FRENCH gives "french" and the field ALIAS_FRE.
			language = locale.getDisplayLanguage(Locale.ENGLISH).toLowerCase();
		}
		Query query = new PrefixQuery(new Term("ALIAS_" + language.substring(0, 3).toUpperCase(), prefix));
		if (Region.is(Region.CN))
		{
			// In CN a Chinese prefix without ideographs, such as a Latin-letter abbreviation, is
			// searched in ALIAS_SZM; otherwise the field is ALIAS_CHI.
			if (language.equals(CHINESE) && !AcronymHelper.containsIdeoGraphs(prefix))
			{
				language = "SZM";
			}
			query = new PrefixQuery(new Term("ALIAS_" + language.substring(0, 3).toUpperCase(), prefix));
		}
		if (Region.is(Region.TW) && language.equalsIgnoreCase(CHINESE))
		{
			// For TW the language from LanguageUtil is appended as it stands, without the
			// three-letter truncation.
			language = LanguageUtil.getTaiWanLanguage();
			query = new PrefixQuery(new Term("ALIAS_" + language, prefix));
		}

		// searchSize caps the raw hits taken by score; recallSize is applied later, after
		// popularity grouping.
		TopDocs results = searcher.search(query, searchSize);

		// Reverse-ordered keys put the highest POPULARITY first, and documents with equal
		// popularity keep their score order; a missing or non-numeric POPULARITY throws
		// NumberFormatException.
		SortedMap<Integer, List<Document>> sortedResults = new TreeMap<Integer, List<Document>>(Collections
			.reverseOrder());
		List<Category> collectedResults = new ArrayList<Category>();
		for (ScoreDoc scoreDoc : results.scoreDocs)
		{
			Document tmpDoc = searcher.doc(scoreDoc.doc);
			if (tmpDoc != null)
			{
				Integer popularity = Integer.valueOf(tmpDoc.get("POPULARITY"));
				List<Document> docs = sortedResults.get(popularity);
				if (docs == null)
				{
					docs = new ArrayList<Document>();
					sortedResults.put(popularity, docs);
				}
				docs.add(tmpDoc);
			}
		}
		int count = 0;
		if (!sortedResults.isEmpty())
		{
			Iterator<Integer> iterator = sortedResults.keySet().iterator();
			// recallSize is checked only between groups, so a whole group is added even when it
			// overshoots: with recallSize 5 and groups of 3 and 4 documents, 7 categories are
			// returned.
			while (iterator.hasNext() && count < recallSize)
			{
				Integer key = iterator.next();
				List<Document> docs = sortedResults.get(key);
				for (Document doc : docs)
				{
					// language is never null here, so conversion goes through
					// doc2Category(Document, Collection), which re-truncates it: "chinese" reads
					// ALIAS_CHI and "SZM" stays ALIAS_SZM.
					collectedResults.add(doc2Category(doc, language));
				}
				count = count + docs.size();
			}
		}
		return collectedResults;
	}

	public List<Category> getPopularCategoryByAliasPrefix(String prefix, Collection<String> languages,
			int recallSize, int searchSize) throws Exception
	{
		checkSearcher();

		prefix = normalizeCategoryQuery(prefix);
		if (prefix == null || prefix.isEmpty())
		{
			return Collections.emptyList();
		}

		// Field names here use each language exactly as given, while doc2Category reads aliases
		// under its first three letters upper-cased.
		Query query = buildCategoryPrefixQuery(prefix, languages);

		TopDocs results = searcher.search(query, searchSize);

		SortedMap<Integer, List<Document>> sortedResults = new TreeMap<Integer, List<Document>>(Collections
			.reverseOrder());
		List<Category> collectedResults = new ArrayList<Category>();
		for (ScoreDoc scoreDoc : results.scoreDocs)
		{
			Document tmpDoc = searcher.doc(scoreDoc.doc);
			if (tmpDoc != null)
			{
				Integer popularity = Integer.valueOf(tmpDoc.get("POPULARITY"));
				List<Document> docs = sortedResults.get(popularity);
				if (docs == null)
				{
					docs = new ArrayList<Document>();
					sortedResults.put(popularity, docs);
				}
				docs.add(tmpDoc);
			}
		}
		int count = 0;
		if (!sortedResults.isEmpty())
		{
			Iterator<Integer> iterator = sortedResults.keySet().iterator();
			while (iterator.hasNext() && count < recallSize)
			{
				Integer key = iterator.next();
				List<Document> docs = sortedResults.get(key);
				for (Document doc : docs)
				{
					collectedResults.add(doc2Category(doc, languages));
				}
				count = count + docs.size();
			}
		}
		return collectedResults;
	}

	/**
	 * Each language adds an optional prefix clause, so a document matches through any one of them;
	 * with no languages the query has no clauses and matches nothing.
	 */
	private Query buildCategoryPrefixQuery(String prefix, Collection<String> languages) throws IOException
	{
		BooleanQuery query = new BooleanQuery();
		prefix = normalizeCategoryQuery(prefix);
		for (String language : languages)
		{
			query.add(new PrefixQuery(new Term("ALIAS_" + language, prefix)), Occur.SHOULD);
		}
		return query;
	}

	/**
	 * Reads the fields shared by all languages; CATEGORY_ID, POPULARITY and every CHILD_ID and
	 * PARENT_ID value must parse as integers or this throws NumberFormatException.
	 */
	private void setlanguageIndependentField(Category category, Document doc)
	{
		category.setCategoryId(Integer.parseInt(doc.get("CATEGORY_ID")));

		List<IndexableField> list = doc.getFields();
		Map<String, String> labels = new HashMap<String, String>();
		for (IndexableField field : list)
		{
			if (field.name().startsWith("CATEGORY_LABEL"))
			{
				// The label key is the text after the last underscore, so CATEGORY_LABEL_ENG is
				// stored under "ENG".
				labels.put(field.name().substring(field.name().lastIndexOf('_') + 1), field.stringValue());
			}
		}
		category.setCategoryLabel(labels);

		// Set children ids
		Set<Integer> childIds = new HashSet<Integer>();
		IndexableField[] docChildIds = doc.getFields("CHILD_ID");
		for (IndexableField eachChild : docChildIds)
		{
			childIds.add(Integer.parseInt(eachChild.stringValue()));
		}
		category.setChildrenIds(childIds);

		// Set parent ids
		Set<Integer> parentIds = new HashSet<Integer>();
		IndexableField[] docParentIds = doc.getFields("PARENT_ID");
		for (IndexableField eachParent : docParentIds)
		{
			parentIds.add(Integer.parseInt(eachParent.stringValue()));
		}
		category.setParentIds(parentIds);

		category.setPopularity(Integer.parseInt(doc.get("POPULARITY")));

		if (Region.is(Region.CN))
		{
			// Acronyms are read only in the CN region.
			category.setAcronyms(doc.getValues("ACRONYM_LABEL"));
		}
	}

	/**
	 * With null or empty languages only the shared fields are set, and no aliases, sub-categories
	 * or chains.
	 */
	private Category doc2Category(Document doc, Collection<String> languages)
	{
		Category category = new Category();
		setlanguageIndependentField(category, doc);

		if (languages != null && !languages.isEmpty())
		{
			for (String language : languages)
			{
				StringBuilder fieldName = new StringBuilder("ALIAS");
				// Each language must have at least three characters or substring throws; a
				// language with no alias fields still gets an empty alias set.
				language = language.substring(0, 3).toUpperCase();
				fieldName.append('_').append(language);

				IndexableField[] aliasFields = doc.getFields(fieldName.toString());
				Set<String> allAliases = new HashSet<String>();
				for (IndexableField eachAlias : aliasFields)
				{
					allAliases.add(eachAlias.stringValue());
				}
				category.addNameAliases(language, allAliases);
			}

			// SUB_ID and CHAIN_ID hold comma-separated integers, so "12,34" becomes [12, 34]; an
			// empty element such as in "12,,34" makes parseInt throw.
			String subIds = doc.get("SUB_ID");
			if (subIds != null && !subIds.isEmpty())
			{
				String[] subIDArray = subIds.split(",");
				List<Integer> subIdList = new ArrayList<Integer>(subIDArray.length);
				for (String subId : subIDArray)
				{
					subIdList.add(Integer.parseInt(subId));
				}
				category.setSubCategories(subIdList);
			}
			String chainIds = doc.get("CHAIN_ID");
			if (chainIds != null && !chainIds.isEmpty())
			{
				String[] chainIDArray = chainIds.split(",");
				List<Integer> chainIdList = new ArrayList<Integer>(chainIDArray.length);
				for (String chainId : chainIDArray)
				{
					chainIdList.add(Integer.parseInt(chainId));
				}
				category.setSubChains(chainIdList);
			}
		}
		return category;
	}

	/**
	 * A null language falls back to the region-aware conversion instead of the per-language one.
	 */
	private Category doc2Category(Document doc, String language) throws Exception
	{
		if (language == null)
		{
			return doc2Category(doc);
		}
		else
		{
			return doc2Category(doc, Arrays.asList(language));
		}
	}

	/**
	 * Only CN and TW get their searched languages from LanguageConfigHelper; every other region
	 * gets a new empty list.
	 */
	private List<String> getLangs()
	{
		if (Region.is(Region.CN))
		{
			return LanguageConfigHelper.getSearchedLanguage(ACCountry.CHINA);
		}
		else if (Region.is(Region.TW))
		{
			return LanguageConfigHelper.getSearchedLanguage(ACCountry.TAIWAN);
		}
		return new ArrayList<>();
	}

	/**
	 * In CN and TW aliases are added for each language from getLangs under its full name;
	 * elsewhere no aliases are added and only category labels are filled.
	 */
	private Category doc2Category(Document doc)
	{
		Category category = new Category();
		setlanguageIndependentField(category, doc);

		Set<String> chineseAliases = new HashSet<String>();
		if (Region.is(Region.CN) || Region.is(Region.TW))
		{
			for (String language : getLangs())
			{
				chineseAliases.clear();
				IndexableField[] chineseAliasFields = doc.getFields("ALIAS_" + language);
				for (IndexableField eachAlias : chineseAliasFields)
				{
					chineseAliases.add(eachAlias.stringValue());
				}
				category.addNameAliases(language, chineseAliases);
			}
		}
		else
		{
			// Set LanguageLabel
			Map<String, String> languageLabels = new HashMap<String, String>();
			List<IndexableField> fields = doc.getFields();
			for (IndexableField field : fields)
			{
				if (field.name().startsWith("CATEGORY_LABEL"))
				{
					languageLabels.put(
						field.name().substring(field.name().lastIndexOf('_') + 1),
						field.stringValue());
				}
			}
			category.setCategoryLabel(languageLabels);
		}

		if (Region.is(Region.CN))
		{
			// Set acronyms
			category.setAcronyms(doc.getValues("ACRONYM_LABEL"));
		}
		return category;
	}

	/**
	 * Synchronized and idempotent: a second call returns without opening another reader. The
	 * reader is a point-in-time view, so later index changes stay invisible until release and
	 * initialize run again.
	 */
	@Override
	public synchronized void initialize() throws IOException
	{
		if (isIntialized)
			return;
		DirectoryReader reader = DirectoryReader.open(FSDirectory.open(indexPath));
		searcher = new IndexSearcher(reader);
		isIntialized = true;
	}

	/**
	 * Closing is retried once after an IOException, and a second failure is rethrown. In that case
	 * searcher and isIntialized keep their values because the reset lines are not reached.
	 */
	@Override
	public synchronized void release() throws IOException
	{
		if (isIntialized == false)
			return;

		if (searcher != null)
		{
			try
			{
				searcher.getIndexReader().close();
			}
			catch (IOException e)
			{
				try
				{
					searcher.getIndexReader().close();
				}
				catch (IOException e1)
				{
					throw e1;
				}
			}
		}
		searcher = null;
		isIntialized = false;
	}

	/**
	 * Requires initialize to have run. Hits come back in score order, at most RECALL_SIZE of them,
	 * each converted region-aware.
	 */
	public List<Category> getCategoryByLuceneQuery(Query query) throws IOException
	{
		TopDocs results = searcher.search(query, RECALL_SIZE);
		List<Category> collectedResults = new ArrayList<Category>();
		for (ScoreDoc scoreDoc : results.scoreDocs)
		{
			Document tmpDoc = searcher.doc(scoreDoc.doc);
			if (tmpDoc != null)
			{
				collectedResults.add(doc2Category(tmpDoc));
			}
		}
		return collectedResults;
	}

	/**
	 * Same as the overload above, but each hit is converted per language through
	 * doc2Category(Document, Collection).
	 */
	public List<Category> getCategoryByLuceneQuery(Query query, Collection<String> languages)
			throws IOException
	{
		TopDocs results = searcher.search(query, RECALL_SIZE);
		List<Category> collectedResults = new ArrayList<Category>();
		for (ScoreDoc scoreDoc : results.scoreDocs)
		{
			Document tmpDoc = searcher.doc(scoreDoc.doc);
			if (tmpDoc != null)
			{
				collectedResults.add(doc2Category(tmpDoc, languages));
			}
		}
		return collectedResults;
	}

	@Override
	public String getVersion()
	{
		return version;
	}

	/**
	 * Returns the first token of the normalized word, or an empty string.
	 */
	public static String normalizeCategoryQuery(String word) throws IOException
	{
		// Null and empty input both give "", which callers treat as no query.
		if (StringUtils.isEmpty(word)) return "";
		
		List<String> tokens = TokenUtility.getTokens("CATEGORY_ALIAS", word,
				CommonAnalyzer.getPOINameExactNormalizeAnalyzer());
		return CollectionUtils.isNotEmpty(tokens) ? tokens.iterator().next() : "";
	}

	/**
	 * return the upper-cased language list
	 */
	private List<String> normalizeLangList(List<String> languages)
	{
		// Upper-casing makes requested codes match the upper-case suffixes of ALIAS_ fields; order
		// and duplicates are kept.
		List<String> normalizedList = new ArrayList<String>();
		for (String lang : languages)
		{
			normalizedList.add(lang.toUpperCase());
		}
		return normalizedList;
	}

	public List<String> predictCategoryName(String pattern, List<String> geohash, List<String> languages, int maxResults)
			throws Exception
	{
		checkSearcher();
		languages = normalizeLangList(languages);
		
		// LinkedHashSet drops duplicate languages and keeps their first-seen order, which decides
		// the order of the query clauses.
		Collection<String> languageSet = new LinkedHashSet<>(languages);
		String normalizedPattern = normalizeCategoryQuery(pattern);
		if (normalizedPattern == null || normalizedPattern.isEmpty())
		{
			return Collections.emptyList();
		}
		
		BooleanQuery query1 = new BooleanQuery();
		for (String language : languageSet)
		{
			query1.add(new PrefixQuery(new Term("ALIAS_" + language, normalizedPattern)), Occur.SHOULD);
		}
		
		BooleanQuery query2 = new BooleanQuery();
		for (String fence : geohash)
		{
			query2.add(new TermQuery(new Term("GEOHASH", fence)), Occur.SHOULD);
		}
		
		// A hit needs both an alias prefix match in a requested language and one of the geohash
		// cells; an empty geohash list therefore matches nothing.
		BooleanQuery query = new BooleanQuery();
		query.add(query1, Occur.MUST);
		query.add(query2, Occur.MUST);
		
		// return no more than 10
		SortField sortField = new SortField("TOTALNUM", SortField.Type.FLOAT, true);
		Sort popSort = new Sort(sortField);
		// Only the 10 documents with the highest TOTALNUM are collected, so a maxResults above 10
		// can never be reached.
		TopFieldCollector collector = TopFieldCollector.create(popSort, 10, false, false, false, false);
		searcher.search(query, collector);
		TopDocs results = collector.topDocs();
		
		String ALIAS = "ALIAS_";
		if (results.totalHits > 0)
		{
			List<String> values = new ArrayList<>();
			for (ScoreDoc scoreDoc : results.scoreDocs)
			{
				Document tmpDoc = searcher.doc(scoreDoc.doc);
				if (tmpDoc != null)
				{
					// iterator all fields and get language aware names
					for (IndexableField field : tmpDoc.getFields())
					{
						if (!field.name().startsWith(ALIAS))
						{
							continue;
						}
						
						// The suffix after ALIAS_, for example ENG from ALIAS_ENG, is compared
						// with the upper-cased requested languages.
						String language = field.name().substring(ALIAS.length());
						if (languageSet.contains(language))
						{
							String value = field.stringValue();
							// if the language is requested, filter by pattern
							if (normalizeCategoryQuery(value).startsWith(normalizedPattern))
							{
								values.add(value);
								break;
							}
						}
					}
					
					// if collected enough docs already
					if (values.size() >= maxResults)
					{
						return values;
					}
				}
			}
			return values;
		}
		return Collections.emptyList();
	}

	public List<String> predictCategoryName(String prefix, GeoPoint location, LanguageContext lngContext, int maxResults)
			throws Exception
	{
		// Candidate cells come from GeohashHelper.getAdjacentGeohashes for the point with argument
		// 4, and the languages come from the context's primary languages.
		return predictCategoryName(prefix, GeohashHelper.getAdjacentGeohashes(location.getLat(), location.getLon(), 4), 
				lngContext.getPrimaryLanguages(), maxResults);
	}

	/**
	 * Returns the live searcher, which is null before initialize and after release.
	 */
	public IndexSearcher getSearcher()
	{
		return this.searcher;
	}

}
