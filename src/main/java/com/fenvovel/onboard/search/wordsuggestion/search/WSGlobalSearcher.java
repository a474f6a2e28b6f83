/*
 * Searches tags whose terms are looked up without a geohash; one class is registered for LANDMARK,
 * AIRPORT and TOP_CITY and keeps the tag it was asked for. Both request-based searches walk the
 * request's languages in order, load terms by prefix with a null geohash, and keep only terms
 * whose mask equals the mask of this searcher's tag. Prefix search gathers candidates until the
 * timer runs out or the distinct words reach the request limit. Exact search stops at the first
 * language yielding an exact match.
 */
package com.fenvovel.onboard.search.wordsuggestion.search;

import com.fenvovel.onboard.commons.datatypes.GeoPoint;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.WSMask;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.WSMatchType;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.WSTerm;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.WSTermCandidate;
import com.fenvovel.onboard.search.wordsuggestion.term.WSTermConverter;
import com.fenvovel.onboard.search.wordsuggestion.term.WSTermGenerator;
import com.fenvovel.onboard.search.wordsuggestion.term.WSTermPatternMap;
import com.fenvovel.onboard.search.wordsuggestion.term.WSTermSearcher;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class WSGlobalSearcher extends WSSearcher{

	public WSGlobalSearcher(Tag tag, GeoPoint anchorPoint) {
		this.tag = tag;
		this.anchorPoint = anchorPoint;
	}
	
	/**
	 * Each factory passes its tag through, so the one class serves all three tags, with the tag
	 * coming from WSSearcher.getSearcher.
	 */
	public static void register() {
		WSSearcher.registerFactory(Tag.LANDMARK,new WSSearcher.Factory(){
	
			@Override
			public WSSearcher getInstance(Tag tag, GeoPoint anchorPoint) {
				return new WSGlobalSearcher(tag,anchorPoint);
			}
			
		});
		
		WSSearcher.registerFactory(Tag.AIRPORT,new WSSearcher.Factory(){
			
			@Override
			public WSSearcher getInstance(Tag tag, GeoPoint anchorPoint) {
				return new WSGlobalSearcher(tag,anchorPoint);
			}
			
		});
		
		WSSearcher.registerFactory(Tag.TOP_CITY,new WSSearcher.Factory(){
			
			@Override
			public WSSearcher getInstance(Tag tag, GeoPoint anchorPoint) {
				return new WSGlobalSearcher(tag,anchorPoint);
			}
			
		});
	}

	//for prefix search, only  a certain tag is needed, but other tags also show up
	protected List<WSTermCandidate> prefixSearch(String query,String geoHash,String lang, Tag targetTag) {
		List<WSTermCandidate> candidateList = new ArrayList<WSTermCandidate>();
		List<WSTerm> termList = loadTermListByPrefix(query,geoHash,lang,targetTag);
		
		WSTermConverter converter = new WSTermConverter(query,Tag.UNKNOWN,anchorPoint);
		for (WSTerm term : termList) {
			// Terms whose mask decodes to another tag are skipped, so only targetTag candidates
			// are returned even when the term search yields others.
			if (targetTag != WSMask.getTag(term.getMask())) {
				continue;
			}
			candidateList.add(converter.convert(term));
		}
		return candidateList;
	}
	
	//for exact search, must be a certain tag
	@Override
	protected WSTermCandidate search(String query,String geoHash, String lang, Tag targetTag) {
		// Overrides the base version: it skips terms of other tags and converts with Tag.UNKNOWN,
		// returning the first EXACT candidate, or null when none is found.
		List<WSTerm> termList = loadTermListByPrefix(query,geoHash, lang,targetTag);
		WSTermCandidate exactCandidate = null;
		
		WSTermConverter converter = new WSTermConverter(query,Tag.UNKNOWN,anchorPoint);
		for (WSTerm term : termList) {
			if (targetTag != WSMask.getTag(term.getMask())) {
				continue;
			}
			WSTermCandidate candidate = converter.convert(term);
			if (WSMatchType.EXACT.equals(candidate.getMatchType())) {
				exactCandidate = candidate;
				break;
			}
		}
		
		return exactCandidate;
	}
	
	/**
	 * for global search, only geoHash is not needed
	 * @param query
	 * @param lang
	 * @return
	 */
	protected List<WSTerm> loadGlobalTermList(String query,String lang) {
		WSTermGenerator generator = new WSTermGenerator(WSTermPatternMap.instance().getTermPattern(tag));
		WSTermSearcher searcher = new WSTermSearcher(query,tag,generator);
		List<WSTerm> filteredList = new ArrayList<WSTerm>();
		// A null geohash is passed to the term searcher. Terms are then kept only if their mask
		// equals this tag's mask, ignoring case, so a LANDMARK searcher drops a term carrying the
		// AIRPORT mask.
		List<WSTerm> terms = searcher.prefixSearch(null,lang);
		String mask = WSMask.getMask(tag);
		for (WSTerm term : terms) {
			if (term.getMask().equalsIgnoreCase(mask)) {
				filteredList.add(term);
			}
		}
		return filteredList;
	}

	protected List<WSTermCandidate> prefixSearchByLang(WSSearcherRequest request) {
		List<WSTermCandidate> suggestions = new ArrayList<WSTermCandidate>();
		// The word set is shared across languages, so a word found in two languages counts once
		// toward the limit. For example, with limit 5, languages giving 3 and then 3 words with
		// one overlap reach 5 and stop before a third language. The suggestions list still holds
		// all 6 candidates.
		Set<String> singleWords = new HashSet<String>();
		WSTermConverter converter = new WSTermConverter(request.getQuery(),Tag.UNKNOWN,anchorPoint);
		
		for (String lang : request.getLangList()) {
			List<WSTerm> termList = loadGlobalTermList(request.getQuery(),lang);
			List<WSTermCandidate> candidateList = convertPrefixMatch(termList,converter,singleWords);
			suggestions.addAll(candidateList);
			if (stopSuggesting(request, singleWords)) {
				break;
			}
		}
		return suggestions;
	}

	@Override
	public List<WSTermCandidate> prefixSearch(WSSearcherRequest request) {
		return prefixSearchByLang(request);
	}

	protected WSTermCandidate exactSearchByLang(WSSearcherRequest request) {
		WSTermCandidate expectedCandidate = null;
		// Unlike prefix search, this converter uses the searcher's own tag instead of Tag.UNKNOWN.
		WSTermConverter converter = new WSTermConverter(request.getQuery(),tag,anchorPoint);
		
		for (String lang : request.getLangList()) {
			List<WSTerm> termList = loadGlobalTermList(request.getQuery(),lang);
			WSTermCandidate candidate = convertExactMatch(termList,converter);
			// The first language with an exact match wins. The timer is checked only after a
			// language found nothing.
			if (null != candidate) {
				expectedCandidate = candidate;
				break;
			}
			if (stopSuggesting(request)) {
				break;
			}
		}
		return expectedCandidate;
	}
	
	@Override
	public WSTermCandidate exactSearch(WSSearcherRequest request) {
		return exactSearchByLang(request);
	}


	

}
