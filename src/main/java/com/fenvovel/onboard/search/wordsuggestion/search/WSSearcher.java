/*
 * Base class and registry for word-suggestion searchers. A static block fills a tag-to-factory map
 * by calling each subclass's register method when the class is first initialised. getSearcher
 * builds a searcher for a tag and anchor point from that map. The shared helpers load dictionary
 * terms for one language and geohash and convert them against the query. They then either collect
 * prefix matches until a timeout or word limit, or return the first exact match.
 */
package com.fenvovel.onboard.search.wordsuggestion.search;

import com.fenvovel.onboard.commons.datatypes.GeoPoint;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.WSMatchType;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.WSTerm;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.WSTermCandidate;
import com.fenvovel.onboard.search.wordsuggestion.term.WSTermConverter;
import com.fenvovel.onboard.search.wordsuggestion.term.WSTermGenerator;
import com.fenvovel.onboard.search.wordsuggestion.term.WSTermPatternMap;
import com.fenvovel.onboard.search.wordsuggestion.term.WSTermSearcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class WSSearcher {
	
	
	/**
	 * A tag with no registered factory throws NullPointerException, since the map lookup returns
	 * null.
	 */
	public static final WSSearcher getSearcher(Tag tag,GeoPoint anchorPoint) {
		return registry.get(tag).getInstance(tag, anchorPoint);
	}
	

	public static interface Factory {
		public WSSearcher getInstance(Tag tag,GeoPoint anchorPoint);
	}
	
	public static void registerFactory(Tag tag,WSSearcher.Factory f) {
		registry.put(tag, f);
	}
	
	protected Tag tag;
	
	/**
	 * Static map shared by all subclasses. Registering a tag again replaces its earlier factory,
	 * as HashMap.put does.
	 */
	protected static Map<Tag,Factory> registry = new HashMap<Tag,Factory>();
	
	static {
		// Runs once, when WSSearcher is initialised. Each tag is registered by only one subclass
		// here, so the call order does not change the map.
		WSGlobalSearcher.register();
		WSBrandSearcher.register();
		WSStreetSearcher.register();
		WSCitySearcher.register();
		WSPlaceEntitySearcher.register();
	}
	
	protected GeoPoint anchorPoint;
	
	public abstract List<WSTermCandidate> prefixSearch(WSSearcherRequest request); 
	
	public abstract WSTermCandidate exactSearch(WSSearcherRequest request);
	
	protected List<WSTermCandidate> prefixSearchByLangAndGeoHash(WSSearcherRequest request) {
		List<WSTermCandidate> suggestions = new ArrayList<WSTermCandidate>();
		Set<String> singleWords = new HashSet<String>();
		
		WSTermConverter converter = new WSTermConverter(request.getQuery(),tag,anchorPoint);
		
		// Languages form the outer loop and geohashes the inner. The repeated stop test after the
		// inner loop turns an inner break into leaving both loops. For example, limit 10 with two
		// geohashes giving 6 and then 5 new words stops after the second geohash of the first
		// language, with 11 suggestions kept.
		for (String lang : request.getLangList()) {
			for (String geoHash : request.getGeoHashList()) {
				List<WSTerm> termList = loadTermListByPrefix(request.getQuery(),geoHash,lang,tag);
				List<WSTermCandidate> candidateList = convertPrefixMatch(termList,converter,singleWords);
				suggestions.addAll(candidateList);
				if (stopSuggesting(request, singleWords)) {
					break;
				}
			}
			if (stopSuggesting(request, singleWords)) {
				break;
			}
		}
		return suggestions;
	}
	
	protected boolean stopSuggesting(WSSearcherRequest request,Set<String> singleWords) {
		// The limit is compared with the count of distinct words in the set, not with the number
		// of candidates in the list.
		return request.timer.isTimeOut() || singleWords.size() >= request.getLimit();
	}
	
	/**
	 * Timeout only; exact searches have no count to reach.
	 */
	protected boolean stopSuggesting(WSSearcherRequest request) {
		return request.timer.isTimeOut();
	}
	
	protected WSTermCandidate exactSearchByLangAndGeoHash(WSSearcherRequest request) {
		WSTermConverter converter = new WSTermConverter(request.getQuery(),tag,anchorPoint);
		
		for (String lang : request.getLangList()) {
			for (String geoHash : request.getGeoHashList()) {
				List<WSTerm> termList = loadTermListByPrefix(request.getQuery(),geoHash,lang,tag);
				WSTermCandidate candidate = convertExactMatch(termList,converter);
				// Returns at the first exact match. Otherwise a timeout ends both loops and null
				// is returned.
				if (null != candidate) {
					return candidate;
				}
				if (stopSuggesting(request)) {
					break;
				}
			}
			if (stopSuggesting(request)) {
				break;
			}
		}
		return null;
	}

	
	protected List<WSTermCandidate> convertPrefixMatch(List<WSTerm> termList,WSTermConverter converter,Set<String> singleWords) {
		List<WSTermCandidate> candidateList = new ArrayList<WSTermCandidate>();
		for (WSTerm term : termList) {
			WSTermCandidate candidate = converter.convert(term);
			candidateList.add(candidate);
			// Records each candidate's word in the caller's set, which is how repeated words
			// across batches count once.
			singleWords.add(candidate.getWord());
		}
		return candidateList;
	}
	
	protected WSTermCandidate convertExactMatch(List<WSTerm> termList,WSTermConverter converter) {
		WSTermCandidate exactCandidate = null;
		for (WSTerm term : termList) {
			WSTermCandidate candidate = converter.convert(term);
			// Conversion stops at the first EXACT candidate, so later terms are not converted.
			if (WSMatchType.EXACT.equals(candidate.getMatchType())) {
				exactCandidate = candidate;
				break;
			}
		}
		return exactCandidate;
	}
	
	/**
	 * Exact lookup for one geohash, language and tag, converting with that tag; WSGlobalSearcher
	 * overrides it to filter by tag and use Tag.UNKNOWN.
	 */
	protected WSTermCandidate search(String query,String geoHash, String lang, Tag targetTag) {
		List<WSTerm> termList = loadTermListByPrefix(query,geoHash, lang,targetTag);
		WSTermCandidate exactCandidate = null;
		
		WSTermConverter converter = new WSTermConverter(query,targetTag,anchorPoint);
		for (WSTerm term : termList) {
			WSTermCandidate candidate = converter.convert(term);
			if (WSMatchType.EXACT.equals(candidate.getMatchType())) {
				exactCandidate = candidate;
				break;
			}
		}
		
		return exactCandidate;
	}
	
	protected List<WSTerm> loadTermListByPrefix(String query,String geoHash, String lang,Tag tag) {
		// A new generator and term searcher are built on each call, from the term pattern mapped
		// to the given tag.
		WSTermGenerator generator = new WSTermGenerator(WSTermPatternMap.instance().getTermPattern(tag));
		WSTermSearcher searcher = new WSTermSearcher(query,tag,generator);
		return searcher.prefixSearch(geoHash, lang);
	}
	
}
