/*
 * Holds an empty class with no fields or methods, so it builds nothing and keeps no state.
 */
package com.fenvovel.onboard.search.unifiedautosuggest.address;

public class GeocoderSuggestionCommandFactory {

}
