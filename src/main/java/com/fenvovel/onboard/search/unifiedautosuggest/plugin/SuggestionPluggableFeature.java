/*
 * Enumerates the keys under which suggestion plugins are registered and looked up.
 */
package com.fenvovel.onboard.search.unifiedautosuggest.plugin;

public enum SuggestionPluggableFeature {

    DEDUP_ONLINE
}
