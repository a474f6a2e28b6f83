/*
 * Looks up street names through a StreetDicSearcher, building entries the same way as the POI
 * dictionary but only locally. lookup rejects contexts whose tag list is non-empty and lacks
 * STREET, ignores the query scope, and runs the exact or prefix loop over every geohash-language
 * pair. Each pair tests the query with contains or isPrefix, converts successful results to
 * DictEntry objects, and expands them through retrieveOriginalNames when documents are requested.
 * Matches reach the context only when at least one was found, each keeping its QueryResult for
 * retrieveOriginalWord.
 */
package com.fenvovel.onboard.search.knowledge.geodict.impl;

import com.fenvovel.onboard.commons.datatypes.StringMatchType;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.search.knowledge.geodict.DictEntry;
import com.fenvovel.onboard.search.knowledge.geodict.util.DicUtil;
import com.fenvovel.onboard.search.searchers.DicSearcher.QueryResult;
import com.fenvovel.onboard.search.searchers.DicSearcher.QueryScope;
import com.fenvovel.onboard.search.searchers.StreetDicSearcher;

import java.util.ArrayList;
import java.util.List;

public class StreetNameDic implements Dic{

	private StreetDicSearcher searcher;
	
	public StreetNameDic(StreetDicSearcher searcher) {
		this.searcher = searcher;
	}
	
	@Override
	public int getGeohashLengthForLocalEntity(Tag type) {
		return searcher.getGeohashLengthForLocalEntity(type);
	}

	@Override
	public boolean lookup(DicLookupContext context) {
		
		//check the requested entry type list to see if the searcher can support the entry types.
		if(!context.getQueryTypeList().isEmpty() && !context.getQueryTypeList().contains(Tag.STREET)) {
			return false;
		}
		
		//Do not recall any address infos for top query now.
		if(context.isPrefixQuery()) {
			return localPrefixLookup(context);
		}
		return localLookup(context);
	}

	/**
	 * With one geohash and two languages this makes two searches, whose entries are merged before
	 * a single addResult.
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
		
		// Returning here leaves the context's result set unchanged when no pair matched.
		if(result.isEmpty()) {
			return false;
		}
		
		dic.addResult(result);
		return true;
	}
	
	private List<DictEntry> localLookup(String query, String geohash, String lang, boolean queryPreferred) {
		List<DictEntry> list = new ArrayList<>();
		// contains yields one QueryResult, so at most one entry per pair comes from this path.
		QueryResult qr = searcher.contains(QueryScope.LOCAL, query, lang, geohash, queryPreferred);
		if(qr.isSuccesful()) {
			DictEntry de = DicUtil.convertToDicEntry(qr);
			de.setMatchType(StringMatchType.EXACT);
			// The stored QueryResult is what retrieveOriginalWord later expands.
			de.setDataSource(qr);
			list.add(de);
		}
		return list;
	}
	
	private List<DictEntry> localLookupAndRetrieveDocument(String query, String geohash, String lang, boolean queryPreferred) {
		
		List<DictEntry> list = new ArrayList<>();
		QueryResult qr = searcher.contains(QueryScope.LOCAL, query, lang, geohash, queryPreferred);
		if(qr.isSuccesful()) {
			// The match is replaced by its original names; an empty list from the searcher means
			// no entries for this pair.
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
		QueryResult contains = searcher.isPrefix(QueryScope.LOCAL, query, lang, geohash, queryPreferred);
		// getNameByPrefix is called only when isPrefix succeeds.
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
				// Each prefix match expands into its original names, so 2 matches with 3 names
				// each give 6 entries.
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
			// Copies the given entry, then overwrites name, country, geohash, geohash list and
			// data source from each original-name result.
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
