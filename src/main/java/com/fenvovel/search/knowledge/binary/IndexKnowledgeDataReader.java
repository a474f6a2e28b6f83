/*
 * Supplies knowledge streams as .ser files loaded through KnowledgeUtil.loadMiscResource from
 * fixed binary_V2 paths under misc, one file per language or country base name.
 */
package com.fenvovel.search.knowledge.binary;

import com.fenvovel.search.knowledge.util.KnowledgeUtil;

import java.io.InputStream;

/**
 * This class reads binary data from misc resources
 */
public class IndexKnowledgeDataReader implements KnowledgeDataReader {
	/**
	 * path of misc knowledge data	 
	 */
	private static final String DEFAULT_LANGUAGE_PATH = "misc/knowledge-core/binary_V2/language/";
	private static final String DEFAULT_COUNTRY_PATH = "misc/knowledge-core/binary_V2/country/";
	@Override
	public InputStream readLanguageData(String language) {
		// Unlike the zip reader, no name is filtered here, so "OTH" and names of any length are
		// looked up.
		return KnowledgeUtil.getInstance().loadMiscResource(DEFAULT_LANGUAGE_PATH + language + ".ser");		
	}

	
	@Override
	public InputStream readCountryData(String country) {		
		return KnowledgeUtil.getInstance().loadMiscResource(DEFAULT_COUNTRY_PATH + country + ".ser");		
	}

}
