/*
 * Non-instantiable factory that returns a new SearchIncrementalUpdateImpl on each call.
 */
package com.fenvovel.onboard.search.incrementalupdate.v1;

import com.fenvovel.onboard.search.incrementalupdate.v1.impl.SearchIncrementalUpdateImpl;

public class SearchIncrementalUpdateFactory {
	private SearchIncrementalUpdateFactory() {
	}

	public static SearchIncrementalUpdate getSearchIncrementalUpdate() {
		return new SearchIncrementalUpdateImpl();
	}
}
