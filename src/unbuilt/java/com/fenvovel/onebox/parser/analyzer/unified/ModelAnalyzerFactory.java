/*
 * Chooses an analyzer by field mode name and language, building a new instance on every call.
 */
package com.fenvovel.onebox.parser.analyzer.unified;

import com.fenvovel.address.common.datatype.ACLanguage;

import org.apache.lucene.analysis.Analyzer;

public class ModelAnalyzerFactory {
	public static final String FIELD_MODEL = "model";
	public static final String FIELD_XMARK_POI = "poi";
	public static final String FIELD_XMARK_STREET = "street";
	
	public static Analyzer getAnalyzer(String mode, ACLanguage lang) {
		// Matching ignores case, so "POI" and "poi" both give the POI analyzer; an unknown or null
		// mode falls through to null, which callers must check.
		if(FIELD_MODEL.equalsIgnoreCase(mode)) {
			return new ModelAnalyzer(lang);
		} else if(FIELD_XMARK_POI.equalsIgnoreCase(mode)) {
			return new PoiAnalyzer(lang);
		} else if(FIELD_XMARK_STREET.equalsIgnoreCase(mode)) {
			return new StreetBodyAnalyzer(lang);
		} else {
			return null;
		}
	}
}
