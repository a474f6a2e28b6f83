/*
 * Holds two detection values for a query and offers a lookup of how many POIs carry a given name
 * exactly, using the document frequency of its NAME_EXACT term.
 */
package com.fenvovel.onboard.search.places.queryunderstanding;

import com.fenvovel.onboard.search.searchers.SearcherFactory;
import com.fenvovel.query.knowledge.address.multifield.SearchTermRoleIdentifier;

import java.io.IOException;

import org.apache.lucene.index.Term;

public class QueryDetection {
	private boolean containsGoodName = false;
	private int wordGramMatchCount = 0;

	public boolean isContainsGoodName() {
		return containsGoodName;
	}

	public void setContainsGoodName(boolean containsGoodName) {
		this.containsGoodName = containsGoodName;
	}

	public int getWordGramMatchCount() {
		return wordGramMatchCount;
	}

	public void setWordGramMatchCount(int wordGramMatchCount) {
		this.wordGramMatchCount = wordGramMatchCount;
	}

	public static int getExactPlaceFreq(String query) {
		try {
			Term t = SearchTermRoleIdentifier.getPlaceTerm("NAME_EXACT", query);

			return SearcherFactory.getPoiSearcher().getIndexSearcher()
					.getIndexReader().docFreq(t);
		} catch (IOException ex) {
		}

		// -1 marks a failed index read, which keeps it apart from a real count of 0.
		return -1;
	}

}
