/*
 * Fixed AutosuggestSetting whose filter map holds one placeholder entry, built once in a static
 * block and shared through the single instance from getDummyInstance.
 */
package com.fenvovel.onboard.search.unifiedautosuggest.config;

import java.util.HashMap;
import java.util.Map;

public class DummyAutoSuggestSetting implements AutosuggestSetting {

	private static Map<String, String> dummyFilterMap = new HashMap<>();
	private static DummyAutoSuggestSetting instance;
	static {
		dummyFilterMap.put("DUMMMMMMMY", "brand, UNKNOWN");
		instance = new DummyAutoSuggestSetting();
	}

	@Override
	public Map<String, String> getEntityFilterMap() {
		// Returns the shared map itself, so a caller's put changes it for every user.
		return dummyFilterMap;
	}

	public static DummyAutoSuggestSetting getDummyInstance() {
		return instance;
	}
}
