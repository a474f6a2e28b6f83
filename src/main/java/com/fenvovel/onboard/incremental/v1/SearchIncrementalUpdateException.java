/*
 * Checked exception for failures while incrementally updating search indexes, offering the usual
 * constructor combinations of an optional message and an optional cause.
 */
package com.fenvovel.onboard.incremental.v1;

/**
 * Indicate errors in the incremental update of Search indexer
 */
public class SearchIncrementalUpdateException extends Exception {
   static final long serialVersionUID = 5225473503194225551L;

   public SearchIncrementalUpdateException() {
      super();
   }

   public SearchIncrementalUpdateException(String message, Throwable cause) {
      super(message, cause);
   }

   public SearchIncrementalUpdateException(String message) {
      super(message);
   }

   public SearchIncrementalUpdateException(Throwable cause) {
      super(cause);
   }

}
