/*
 * Eagerly builds one shared holder for file-based synonym and important-airport data when the
 * class loads. The private constructor creates each source once, and every getter returns those
 * same instances.
 */
package com.fenvovel.onboard.index.knowledge;

import com.fenvovel.onboard.commons.knowledge.Airports;
import com.fenvovel.onboard.commons.knowledge.Synonyms;
import com.fenvovel.onboard.commons.knowledge.local.FileAirports;
import com.fenvovel.onboard.commons.knowledge.local.FileSynonyms;

public class IndexKnowledgeFactory {
	
	private static IndexKnowledgeFactory instance = new IndexKnowledgeFactory();
	private Synonyms synonyms;
	private Airports importantAirports;
	
	public static IndexKnowledgeFactory getInstance()
	{
		return instance;
	}
	
	private IndexKnowledgeFactory(){
		synonyms = new FileSynonyms();
		importantAirports = new FileAirports();
	}
	
	public Synonyms getSynonyms(){
		return synonyms;
	}
	
	public Airports getImportantAirports(){
		return importantAirports;
	}

}
