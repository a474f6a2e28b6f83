/*
 * Declares one accessor returning string-to-string entity filter entries for auto-suggest.
 */
package com.fenvovel.onboard.search.unifiedautosuggest.config;

import java.util.Map;

public interface AutosuggestSetting
{
    Map<String, String> getEntityFilterMap();
}
