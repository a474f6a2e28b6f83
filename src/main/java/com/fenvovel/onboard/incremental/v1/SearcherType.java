package com.fenvovel.onboard.incremental.v1;

/**
 * Types of search entities to be updated
 */
public enum SearcherType {
   /**
    * Point of interest.
    */
   POI,

   /**
    * Address.
    */
   ADDRESS
}
