/*
 * Looks up brand names through a PoiDicSearcher. lookup rejects contexts whose tag list is
 * non-empty and lacks BRAND, then routes by scope and prefix flag to one of four loops. Local
 * loops query every geohash-language pair, while top loops query each language with an empty
 * geohash. Each call tests the query with contains or isPrefix and, only on success, turns
 * searcher results into DictEntry objects, expanding them through retrieveOriginalNames when
 * documents are requested. Results reach the context only when non-empty, and each entry keeps its
 * QueryResult as data source for retrieveOriginalWord.
 */
package com.fenvovel.onboard.search.knowledge.geodict.impl;

import com.fenvovel.onboard.commons.datatypes.StringMatchType;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.search.knowledge.geodict.DictEntry;
import com.fenvovel.onboard.search.knowledge.geodict.util.DicUtil;
import com.fenvovel.onboard.search.searchers.DicSearcher.QueryResult;
import com.fenvovel.onboard.search.searchers.DicSearcher.QueryScope;
import com.fenvovel.onboard.search.searchers.PoiDicSearcher;

import java.util.ArrayList;
import java.util.List;

public class PoiNameDic implements Dic{

	/**
	 * Used by every lookup path and by the geohash-length call.
	 */
	private PoiDicSearcher searcher;
	
	public PoiNameDic(PoiDicSearcher searcher) {
		this.searcher = searcher;
	}
	
	@Override
	public int getGeohashLengthForLocalEntity(Tag type) {
		return searcher.getGeohashLengthForLocalEntity(type);
	}

	@Override
	public boolean lookup(DicLookupContext dic) {
		
		//check the requested entry type list to see if the searcher can support the entry types.
		if(!dic.getQueryTypeList().isEmpty() && !dic.getQueryTypeList().contains(Tag.BRAND)) {
			return false;
		}
		
		//check dict query scope to see if the searcher can support it. If so, execute the query with customized method (local or top).
		if(dic.getQueryScope().isLocal()) {
			if(dic.isPrefixQuery()) {
				return localPrefixLookup(dic);
			}
			return localLookup(dic);
		}
		
		if(dic.getQueryScope().isTop()) {
			if(dic.isPrefixQuery()) {
				return topPrefixLookup(dic);
			}
			return topLookup(dic);
		}
		
		// A scope that is neither local nor top yields no hit and leaves the context unchanged.
		return false;
	}

	/**
	 * Runs one search per geohash-language pair: 2 geohashes and 3 languages make 6 searches, and
	 * an empty geohash or language list means no searches and a false return.
	 */
	private boolean localLookup(DicLookupContext dic) {
		
		List<DictEntry> result = new ArrayList<>();
		for(String geohash:dic.getGeoHashList()) {
			for(String lang:dic.getLangList()) {
				List<DictEntry> list = null;
				if(dic.isRetrieveDocument()) {
					list = localLookupAndRetrieveDocument(dic.getQuery(), geohash, lang, dic.isQueryPreferred());
				}else {
					list = localLookup(dic.getQuery(), geohash, lang, dic.isQueryPreferred());
				}
				if(null != list && !list.isEmpty()) {
					result.addAll(list);
				}
			}
		}
		
		// Returning before addResult leaves the context untouched when nothing matched.
		if(result.isEmpty()) {
			return false;
		}
		
		dic.addResult(result);
		return true;
	}
	
	private List<DictEntry> localLookup(String query, String geohash, String lang, boolean queryPreferred) {
		List<DictEntry> list = new ArrayList<>();
		// contains yields a single QueryResult, so this path gives at most one entry per pair.
		QueryResult qr = searcher.contains(QueryScope.LOCAL, query, lang, geohash, queryPreferred);
		if(qr.isSuccesful()) {
			DictEntry de = DicUtil.convertToDicEntry(qr);
			de.setMatchType(StringMatchType.EXACT);
			// Keeping qr as data source is what lets retrieveOriginalWord expand this entry later.
			de.setDataSource(qr);
			list.add(de);
		}
		return list;
	}
	
	private List<DictEntry> localLookupAndRetrieveDocument(String query, String geohash, String lang, boolean queryPreferred) {
		
		List<DictEntry> list = new ArrayList<>();
		QueryResult qr = searcher.contains(QueryScope.LOCAL, query, lang, geohash, queryPreferred);
		if(qr.isSuccesful()) {
			// With documents requested, the matched name is replaced by its original names: one
			// entry per result, none if that list is empty.
			List<QueryResult> results = searcher.retrieveOriginalNames(qr);
			for(QueryResult result:results) {
				DictEntry de = DicUtil.convertToDicEntry(result);
				de.setMatchType(StringMatchType.EXACT);
				de.setDataSource(result);
				list.add(de);
			}
		}
		return list;
	}

	private boolean localPrefixLookup(DicLookupContext dic) {
		List<DictEntry> result = new ArrayList<>();
		for(String geohash:dic.getGeoHashList()) {
			for(String lang:dic.getLangList()) {
				List<DictEntry> list = null;
				if(dic.isRetrieveDocument()) {
					list = localPrefixLookupAndRetrieveDocument(dic.getQuery(), geohash, lang, dic.isQueryPreferred());
				}else {
					list = localPrefixLookup(dic.getQuery(), geohash, lang, dic.isQueryPreferred());
				}
				if(null != list && !list.isEmpty()) {
					result.addAll(list);
				}
			}
		}
		
		if(result.isEmpty()) {
			return false;
		}
		
		dic.addResult(result);
		return true;
	}

	private List<DictEntry> localPrefixLookup(String query, String geohash, String lang, boolean queryPreferred) {
		List<DictEntry> list = new ArrayList<>();
		// getNameByPrefix runs only after isPrefix succeeds; a failed test returns an empty list.
		QueryResult contains = searcher.isPrefix(QueryScope.LOCAL, query, lang, geohash, queryPreferred);
		if(contains.isSuccesful()) {
			List<QueryResult> matches = searcher.getNameByPrefix(QueryScope.LOCAL, query, lang, geohash, queryPreferred);
			for(QueryResult match:matches) {
				DictEntry de = DicUtil.convertToDicEntry(match);
				de.setMatchType(StringMatchType.PREFIX);
				de.setDataSource(match);
				list.add(de);
			}
		}
		return list;
	}
	
	private List<DictEntry> localPrefixLookupAndRetrieveDocument(String query, String geohash, String lang, boolean queryPreferred) {
		List<DictEntry> list = new ArrayList<>();
		QueryResult contains = searcher.isPrefix(QueryScope.LOCAL, query, lang, geohash, queryPreferred);
		if(contains.isSuccesful()) {
			List<QueryResult> matches = searcher.getNameByPrefix(QueryScope.LOCAL, query, lang, geohash, queryPreferred);
			for(QueryResult match:matches) {
				// Each prefix match is expanded into its original names, so 3 matches with 2
				// original names each give 6 entries.
				List<QueryResult> originalWords = searcher.retrieveOriginalNames(match);
				for(QueryResult originalWord:originalWords) {
					DictEntry de = DicUtil.convertToDicEntry(originalWord);
					de.setMatchType(StringMatchType.PREFIX);
					de.setDataSource(originalWord);
					list.add(de);
				}
			}
		}
		return list;
	}
	
	/**
	 * Top scope reads only the language list, so an empty one yields false whatever geohashes are
	 * set.
	 */
	private boolean topLookup(DicLookupContext dic) {
		List<DictEntry> result = new ArrayList<>();
		for(String lang:dic.getLangList()) {
			List<DictEntry> list = null;
			if(dic.isRetrieveDocument()) {
				list = topLookupAndRetrieveDocument(dic.getQuery(), lang);
			}else {
				list = topLookup(dic.getQuery(), lang);
			}
			if(null != list && !list.isEmpty()) {
				result.addAll(list);
			}
		}
		
		if(result.isEmpty()) {
			return false;
		}
		
		dic.addResult(result);
		return true;
	}

	private List<DictEntry> topLookup(String query, String lang) {
		List<DictEntry> list = new ArrayList<>();
		// Passes an empty geohash and true for the last flag, regardless of the context's
		// isQueryPreferred.
		QueryResult qr = searcher.contains(QueryScope.TOP, query, lang, "", true);
		if(qr.isSuccesful()) {
			DictEntry de = DicUtil.convertToDicEntry(qr);
			de.setMatchType(StringMatchType.EXACT);
			de.setDataSource(qr);
			list.add(de);
		}
		return list;
	}

	private List<DictEntry> topLookupAndRetrieveDocument(String query, String lang) {
		List<DictEntry> list = new ArrayList<>();
		QueryResult qr = searcher.contains(QueryScope.TOP, query, lang, "", true);
		if(qr.isSuccesful()) {
			List<QueryResult> results = searcher.retrieveOriginalNames(qr);
			for(QueryResult result:results) {
				DictEntry de = DicUtil.convertToDicEntry(result);
				de.setMatchType(StringMatchType.EXACT);
				de.setDataSource(result);
				list.add(de);
			}
		}
		return list;
	}

	private boolean topPrefixLookup(DicLookupContext dic) {
		List<DictEntry> result = new ArrayList<>();
		for(String lang:dic.getLangList()) {
			List<DictEntry> list = null;
			if(dic.isRetrieveDocument()) {
				list = topPrefixLookupAndRetrieveDocument(dic.getQuery(), lang);
			}else {
				list = topPrefixLookup(dic.getQuery(), lang);
			}
			if(null != list && !list.isEmpty()) {
				result.addAll(list);
			}
		}
		
		if(result.isEmpty()) {
			return false;
		}
		
		dic.addResult(result);
		return true;
	}

	private List<DictEntry> topPrefixLookup(String query, String lang) {
		List<DictEntry> list = new ArrayList<>();
		// Both calls use an empty geohash; the last flag is false for the isPrefix test and true
		// for the listing.
		QueryResult contains = searcher.isPrefix(QueryScope.TOP, query, lang, "", false);
		if(contains.isSuccesful()) {
			List<QueryResult> matches = searcher.getNameByPrefix(QueryScope.TOP, query, lang, "", true);
			for(QueryResult match:matches) {
				DictEntry de = DicUtil.convertToDicEntry(match);
				de.setMatchType(StringMatchType.PREFIX);
				de.setDataSource(match);
				list.add(de);
			}
		}
		return list;
	}
	
	private List<DictEntry> topPrefixLookupAndRetrieveDocument(String query, String lang) {
		List<DictEntry> list = new ArrayList<>();
		QueryResult contains = searcher.isPrefix(QueryScope.TOP, query, lang, "", false);
		if(contains.isSuccesful()) {
			// Here the listing also passes false for the last flag, unlike the plain top prefix
			// path.
			List<QueryResult> matches = searcher.getNameByPrefix(QueryScope.TOP, query, lang, "", false);
			for(QueryResult match:matches) {
				List<QueryResult> originalWords = searcher.retrieveOriginalNames(match);
				for(QueryResult originalWord:originalWords) {
					DictEntry de = DicUtil.convertToDicEntry(originalWord);
					de.setMatchType(StringMatchType.PREFIX);
					de.setDataSource(originalWord);
					list.add(de);
				}
			}
		}
		return list;
	}

	@Override
	public List<DictEntry> retrieveOriginalWord(DictEntry entry) {

		List<DictEntry> list = new ArrayList<>();
		Object dataSource = entry.getDataSource();
		
		if(null == dataSource || !(dataSource instanceof QueryResult)) {
			return list;
		}
		
		QueryResult qr = (QueryResult) dataSource;
		List<QueryResult> results = searcher.retrieveOriginalNames(qr);
		for(QueryResult result:results) {
			// Each copy starts from the given entry via the copy constructor, then takes name,
			// country, geohash, geohash list and data source from its result; other fields are
			// whatever that constructor carries over.
			DictEntry de = new DictEntry(entry);
			de.setOriginalWord(result.getName());
			de.setCountry(result.getCountry());
			de.setGeoHash(result.getGeohash());
			de.setGeohashList(result.getGeohashList());
			de.setDataSource(result);
			list.add(de);
		}
		
		return list;
	}

}
