/*
 * Hands out one cached analyzer per field and language. The model field gets KRModelAnalyzer for
 * Korean and ModelAnalyzer for any other language, poi gets PoiAnalyzer, and street gets
 * StreetBodyAnalyzer; field names are matched ignoring case.
 */
package com.fenvovel.onebox.parser.analyzer.unified;

import com.fenvovel.address.common.datatype.ACLanguage;

import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;

/**
 * Analyzer factory
 *
 */
public class ModelAnalyzerFactory {
	
	public static final String FIELD_MODEL = "model";
	public static final String FIELD_XMARK_STREET = "street";
	public static final String FIELD_XMARK_POI = "poi";
	
	/**
	 * Entries are added on the first request for a key and never removed.
	 */
	private static Map<String, Analyzer> analyzerMap = new HashMap<String,Analyzer>();
	
	public static Analyzer getAnalyzer(String field, ACLanguage lang){
		// The key joins the raw field text with the language's string form, so Model and model get
		// separate cached instances.
		String name = field + lang;
		if(analyzerMap.containsKey(name)){
			return analyzerMap.get(name);
		}else{		
			if(FIELD_MODEL.equalsIgnoreCase(field)){
				if(ACLanguage.KOREAN.equals(lang)){
					Analyzer a = new KRModelAnalyzer();
					analyzerMap.put(name,a);
					return a;
				}else{
					Analyzer a =  new ModelAnalyzer(lang);
					
					
					analyzerMap.put(name,a);
					return a;
				}
	
			}
			if(FIELD_XMARK_POI.equalsIgnoreCase(field)){
				Analyzer a = new PoiAnalyzer(lang);
				analyzerMap.put(name,a);
				return a ;
			}
			
			if(FIELD_XMARK_STREET.equalsIgnoreCase(field)){
				Analyzer a = new StreetBodyAnalyzer(lang);
				analyzerMap.put(name,a);
				return a ;
			}
		}
		// Unknown fields return null and are not cached, so they are checked again on every call.
		return null;
	}

}
