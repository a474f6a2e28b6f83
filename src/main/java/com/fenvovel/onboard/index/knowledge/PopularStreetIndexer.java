/*
 * Builds a Lucene index of popular streets: the entries come from PopularStreetRepository and each
 * one becomes a single document with name, popularity, type and country fields. buildIndex is the
 * entry point, and writeToIndex opens the directory and writer and closes them in reverse order.
 */
package com.fenvovel.onboard.index.knowledge;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.core.KeywordAnalyzer;
import org.apache.lucene.analysis.miscellaneous.PerFieldAnalyzerWrapper;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.DoubleField;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.Field.Store;
import org.apache.lucene.document.StringField;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;

/**
 * Indexer to build popular street index.
 */
public class PopularStreetIndexer {
	
	public static void buildIndex(File indexPath) throws IOException{
		
		List<PopularityEntity> popularStreets = PopularStreetRepository.loadPopularStreet();
		
		writeToIndex(popularStreets, indexPath);
	}
	
	/**
	 * Write a list of popularity entity to the given index path. 
	 * 
	 * @throws IOException
	 */
	private static void writeToIndex(List<PopularityEntity> popularEntities, File indexPath)throws IOException {
		
		Directory dir = FSDirectory.open(indexPath);
		try {
		Map<String, Analyzer> analyzerPerField = new HashMap<String, Analyzer>();
		// The per-field map is empty, so every field falls back to KeywordAnalyzer; the
		// StringFields below are indexed unanalysed anyway.
		PerFieldAnalyzerWrapper analyzer = new PerFieldAnalyzerWrapper(new KeywordAnalyzer(), analyzerPerField);
		IndexWriterConfig iwc = new IndexWriterConfig(Version.LUCENE_45, analyzer);
		iwc.setUseCompoundFile(true);
		// No open mode is set, so the default keeps existing documents in the folder and appends
		// to them; PopularKnowledgeIndexer passes the chain label folder, so street documents end
		// up next to its documents.
		IndexWriter writer = new IndexWriter(dir, iwc);
		try {
	
		Document doc;
		Field nameField, popField, typeField, countryField;
		long start, end;
		start = System.currentTimeMillis();
		
		for (PopularityEntity entity : popularEntities) {
			doc = new Document();
			String name = entity.getKey();
			// The name is lower-cased so exact-match lookups can use lower-cased keys, and type
			// "street" marks these documents apart from others in a shared folder.
			nameField = new StringField("name", name.toLowerCase(), Store.YES);
			popField = new DoubleField("popularity", entity.getPopularity(), Store.YES);
			typeField = new StringField("type", "street", Store.YES);
			countryField = new StringField("country", entity.getCountry(), Store.YES);
			doc.add(nameField);
			doc.add(popField);
			doc.add(typeField);
			doc.add(countryField);
			
			writer.addDocument(doc);
		}
		
		// Merging down to one segment finishes before the timing and document count are printed.
		writer.forceMerge(1);
		end = System.currentTimeMillis();
		System.out.println("Num docs written to the index - " + writer.numDocs());
		System.out.println("Build index finished, cost " + (end-start) + "ms");
		} finally {
			writer.close();
		}
		} finally {
			dir.close();
		}
		
	}
	
}
