/*
 * Supplies knowledge streams from zip archives under fixed binary_V2 paths, one archive per
 * language or country base name.
 */
package com.fenvovel.search.knowledge.binary;

import com.fenvovel.search.knowledge.util.ZipUtil;

import java.io.InputStream;

/**
 * This class reads binary data from binary file base
 */
public class BinaryKnowledgeDataReader implements KnowledgeDataReader {
	private static final String DEFAULT_LANGUAGE_PATH = "search/knowledge-core/binary_V2/language/";
	private static final String DEFAULT_COUNTRY_PATH = "search/knowledge-core/binary_V2/country/";
	@Override
	public InputStream readLanguageData(String language) {
		// "OTH" has no language archive, so null is returned and the caller treats it as an empty
		// base.
		if("OTH".equalsIgnoreCase(language))
		{
			return null;
		}
		
		return ZipUtil.getInputStreamFromZip(DEFAULT_LANGUAGE_PATH + language + ".zip");	
	}

	@Override
	public InputStream readCountryData(String country) {
		// Only seven-character names, such as a three-letter country, an underscore and a
		// three-letter language, get a stream; any other yields null.
		if(country == null || country.length() != 7)
			return null;
		
		return ZipUtil.getInputStreamFromZip(DEFAULT_COUNTRY_PATH + country + ".zip");		
	}

}
