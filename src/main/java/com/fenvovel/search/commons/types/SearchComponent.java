/*
 * Enumerates the search components: onebox, word prediction, geocoding, place and autosuggest.
 */
package com.fenvovel.search.commons.types;

public enum SearchComponent {
  ONEBOX,
  WORDPREDICTION,
  GEOCODING,
  PLACE,
  AUTOSUGGEST
}
