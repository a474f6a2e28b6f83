/*
 * Hands out SearchIncrementalUpdate instances; the private constructor blocks instantiation, and
 * each call returns a new SearchIncrementalUpdateImpl.
 */
package com.fenvovel.onboard.incremental.v1;

import com.fenvovel.onboard.incremental.v1.impl.SearchIncrementalUpdateImpl;

/**
 * Factory for Search Incremental Update
 */
public class SearchIncrementalUpdateFactory {
   private SearchIncrementalUpdateFactory() {
   }

   public static SearchIncrementalUpdate getSearchIncrementalUpdate() {
      return new SearchIncrementalUpdateImpl();
   }
}
