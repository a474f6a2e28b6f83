/*
 * Maps three-letter language codes to a writing system and defaults to Latin.
 */
package com.fenvovel.search.commons.language;

import java.util.HashMap;
import java.util.Map;

public enum WritingSystem {
	/**
	 * Declaration order is the sort order LanguageUtil uses, so reordering these constants changes
	 * its output.
	 */
	Latin, Hanzi, Cyrillic, Arabic, Greek, Hebrew;
	private static Map<String, WritingSystem> map = new HashMap<String, WritingSystem>();
	static {
		map.put("BUL", Cyrillic);
		map.put("SRB", Cyrillic);
		map.put("RUS", Cyrillic);
		map.put("BEL", Cyrillic);
		map.put("MAC", Cyrillic);
		map.put("MNE", Cyrillic);
		map.put("UKR", Cyrillic);
		// Hebrew
		map.put("HEB", Hebrew);
		// Greek
		map.put("GRE", Greek);
		// Chinese
		map.put("CHI", Hanzi);
		map.put("CHT", Hanzi);
		// Arabic
		map.put("ARA", Arabic);
	}

	public static WritingSystem getWritingSystem(String languageCode) {
		WritingSystem ws = map.get(languageCode);
		// Unlisted codes fall back to Latin, and so does null because HashMap accepts a null key,
		// so the result is never null.
		if (ws == null)
			ws = Latin;
		return ws;
	}
}
