/*
 * Hands out one cached analyzer per country, building it on the first request. The "city" and
 * "street" fields go through BodyOnlyAnalyzer, and every other field is split on whitespace.
 */
package com.fenvovel.onboard.index.address.analyzer;

import com.fenvovel.address.common.datatype.ACCountry;

import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.core.WhitespaceAnalyzer;
import org.apache.lucene.analysis.miscellaneous.PerFieldAnalyzerWrapper;
import org.apache.lucene.util.Version;

public final class AnalyzerFactory {

	/**
	 * Cache keyed by country; getAnalyzer fills it lazily and nothing clears it, so later calls
	 * reuse the first analyzer built.
	 */
	private static Map<ACCountry, Analyzer> analyzers = new HashMap<ACCountry, Analyzer>();

	public static Analyzer getAnalyzer(ACCountry country) {
		if (analyzers.containsKey(country)) {
			return analyzers.get(country);
		} else {
			Analyzer analyzer = createDefaultAnalyzer(country);
			analyzers.put(country, analyzer);
			return analyzer;
		}
	}

	private static Analyzer createDefaultAnalyzer(ACCountry country) {
		// This local per-field map hides the static cache of the same name; it maps field names,
		// not countries.
		Map<String, Analyzer> analyzers = new HashMap<String, Analyzer>();
		WhitespaceAnalyzer whitespaceAnalyzer = new WhitespaceAnalyzer(Version.LUCENE_45);
		BodyOnlyAnalyzer bodyOnlyAnalyzer = new BodyOnlyAnalyzer(country);
		analyzers.put("city", bodyOnlyAnalyzer);
		analyzers.put("street", bodyOnlyAnalyzer);
		return new PerFieldAnalyzerWrapper(whitespaceAnalyzer, analyzers);
	}
}
