/*
 * Suggests category names and top-brand names by asking the category or chain predictor from
 * SearcherFactory, rather than reading the term dictionary. Names come back lower-cased and are
 * wrapped in WSTerm objects that hold only the name. They are then converted through the
 * place-index path of WSTermConverter. Prefix search returns every converted name, and exact
 * search returns the first whose match type is EXACT, or null.
 */
package com.fenvovel.onboard.search.wordsuggestion.search;

import com.fenvovel.onboard.commons.datatypes.GeoPoint;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.search.searchers.CategorySearcher;
import com.fenvovel.onboard.search.searchers.ChainSearcher;
import com.fenvovel.onboard.search.searchers.SearcherFactory;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.WSMatchType;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.WSTerm;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.WSTermCandidate;
import com.fenvovel.onboard.search.wordsuggestion.term.WSTermConverter;

import java.util.ArrayList;
import java.util.List;

public class WSPlaceEntitySearcher extends WSSearcher {

	public WSPlaceEntitySearcher(Tag tag, GeoPoint anchorPoint) {
		this.anchorPoint = anchorPoint;
		this.tag = tag;
	}

	/**
	 * Registered for CATEGORYNAME and TOP_BRAND; the tag passed through decides which predictor
	 * getNames calls.
	 */
	public static void register() {
		WSSearcher.registerFactory(Tag.CATEGORYNAME, new WSSearcher.Factory() {
			@Override
			public WSSearcher getInstance(Tag tag, GeoPoint anchorPoint) {
				return new WSPlaceEntitySearcher(tag, anchorPoint);
			}
		});

		WSSearcher.registerFactory(Tag.TOP_BRAND, new WSSearcher.Factory() {
			@Override
			public WSSearcher getInstance(Tag tag, GeoPoint anchorPoint) {
				return new WSPlaceEntitySearcher(tag, anchorPoint);
			}
		});
	}

	protected List<String> getNames(WSSearcherRequest request) {
		// Names stay null for any other tag, and also when a predictor throws, because the
		// exception is caught and dropped; both cases give an empty list.
		List<String> names = null;
		// category name
		if (this.tag == Tag.CATEGORYNAME) {
			CategorySearcher searcher = SearcherFactory.getCategorySearcher();
			// The predictor gets the whole geohash list, language list and limit in one call,
			// unlike the dictionary searchers that loop per language and geohash.
			try {
				names = searcher.predictCategoryName(request.getQuery(), request.getGeoHashList(), request.getLangList(),
						request.getLimit());
			} catch (Exception e) {
			}
		}

		// top brand
		else if (this.tag == Tag.TOP_BRAND) {
			ChainSearcher searcher = SearcherFactory.getChainSearcher();
			try {
				names = searcher.predictChainName(request.getQuery(), request.getGeoHashList(), request.getLangList(),
						request.getLimit());
			} catch (Exception e) {
			}
		}

		if (null == names) {
			return new ArrayList<String>();
		}
		List<String> result = new ArrayList<String>();
		for (String name : names) {
			// Lower-casing happens here, so "Coffee Shop" reaches the converter as "coffee shop".
			result.add(name.toLowerCase());
		}
		return result;
	}

	protected List<WSTermCandidate> categoryNamePrefixSearch(WSSearcherRequest request) {
		List<WSTermCandidate> result = new ArrayList<WSTermCandidate>();
		// No timer or limit check runs here; the candidate count is whatever the predictor
		// returned.
		List<WSTerm> converterList = convertNameList(getNames(request), this.tag);
		WSTermConverter converter = new WSTermConverter(request.getQuery(), tag, anchorPoint);
		for (WSTerm term : converterList) {
			result.add(converter.convertTermFromPlaceIndex(term));
		}
		return result;
	}

	protected WSTermCandidate categoryNameExactSearch(WSSearcherRequest request) {
		List<WSTerm> converterList = convertNameList(getNames(request), this.tag);
		WSTermConverter converter = new WSTermConverter(request.getQuery(), tag, anchorPoint);
		for (WSTerm term : converterList) {
			WSTermCandidate temp = converter.convertTermFromPlaceIndex(term);
			if (temp.getMatchType() == WSMatchType.EXACT) {
				return temp;
			}
		}
		return null;
	}

	protected List<WSTerm> convertNameList(List<String> names, Tag tag) {
		List<WSTerm> result = new ArrayList<WSTerm>();
		for (String name : names) {
			result.add(convertName(name, tag));
		}
		return result;
	}

	protected WSTerm convertName(String name, Tag tag) {
		// Only the name is set on the new term.
		WSTerm result = new WSTerm();
		result.updateName(name);
		return result;
	}

	@Override
	public List<WSTermCandidate> prefixSearch(WSSearcherRequest request) {
		return categoryNamePrefixSearch(request);
	}

	@Override
	public WSTermCandidate exactSearch(WSSearcherRequest request) {
		return categoryNameExactSearch(request);
	}

}
