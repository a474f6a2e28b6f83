/*
 * Writes the popular street list into a Lucene index. buildIndex loads the entries from
 * PopularStreetRepository, and writeToIndex adds one document per entry, then merges the index to
 * a single segment.
 */
package com.fenvovel.onboard.index.knowledge;

import com.fenvovel.unifiedsearch.index.UnifiedIndexWriter;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.core.KeywordAnalyzer;
import org.apache.lucene.analysis.miscellaneous.PerFieldAnalyzerWrapper;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.DoubleField;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;

public class PopularStreetIndexer
{
    public static void buildIndex(File indexDir) throws IOException
    {
        List<PopularityEntity> data = PopularStreetRepository.loadPopularStreet();
        writeToIndex(data, indexDir);
    }

    private static void writeToIndex(List<PopularityEntity> data, File indexDir) throws IOException
    {
        // The writer is closed in the inner finally before the directory is closed in the outer
        // one.
        FSDirectory dir = FSDirectory.open(indexDir);
        try
        {
        // The map is left empty, so every field falls back to KeywordAnalyzer and keeps its whole
        // value as one token.
        Map<String, Analyzer> predefined = new HashMap<>();

        // keyword analyzer is used for every field
        PerFieldAnalyzerWrapper analyzer = new PerFieldAnalyzerWrapper(new KeywordAnalyzer(), predefined);
        // Lucene's default open mode, create or append, is kept, so documents are added to any
        // index already in indexDir.
        IndexWriterConfig iwc = new IndexWriterConfig(Version.LUCENE_45, analyzer);
        UnifiedIndexWriter writer = new UnifiedIndexWriter(dir, iwc);
        try
        {
        long start = System.currentTimeMillis();
        for (PopularityEntity entity : data)
        {
            Document doc = new Document();
            String key = entity.getKey();
            // The name is stored lowercased with the root locale, and StringField is not
            // tokenized, so lookups must use the exact lowercased key.
            doc.add(new StringField("name", key.toLowerCase(Locale.ROOT), Field.Store.YES));
            // popularity is a numeric double field, so it can be range-queried as well as read
            // back.
            doc.add(new DoubleField("popularity", entity.getPopularity(), Field.Store.YES));
            doc.add(new StringField("type", "street", Field.Store.YES));
            doc.add(new StringField("country", entity.getCountry(), Field.Store.YES));
            writer.addDocument(doc);
        }

        // Merges all segments into one before the document count and timing are printed.
        writer.forceMerge(1);
        long end = System.currentTimeMillis();
        System.out.println("Num docs written to the index - " + writer.numDocs());
        System.out.println("Build index finished, cost " + (end - start) + "ms");
        }
        finally
        {
            writer.close();
        }
        }
        finally
        {
            dir.close();
        }
    }
}
