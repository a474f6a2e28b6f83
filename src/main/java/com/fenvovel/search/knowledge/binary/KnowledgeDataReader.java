package com.fenvovel.search.knowledge.binary;

import java.io.InputStream;

/**
 * Source of serialized knowledge streams. The reader treats a null return as an empty base.
 */
public interface KnowledgeDataReader {

	/**
	 * InputStream of the specified language file.
	 */
	InputStream readLanguageData(String language);
	
	/**
	 * InputStream of the specified country file.
	 */
	InputStream readCountryData(String country);
}
