/*
 * Base for builders of the chain Lucene index. buildFullIndex records the product and schema in
 * shared fields, then the file-based writeToIndex opens the directory, sets up per-field analyzers
 * and hands a writer to the subclass's writeToIndex(UnifiedIndexWriter), which adds the documents.
 * When the subclass returns, the index is merged to one segment. The writer and then the directory
 * are closed, even when writing fails. A subclass may override buildFullIndex to load data first,
 * but it must call this version so the fields are set before its writeToIndex runs.
 */
package com.fenvovel.onboard.index.places.chainlabel;

import com.fenvovel.content.dns.GlobalNaming;
import com.fenvovel.onboard.commons.analyzers.ExactAnalyzer;
import com.fenvovel.onboard.commons.analyzers.langs.CommonAnalyzer;
import com.fenvovel.onboard.commons.utils.FeatureManager;
import com.fenvovel.unifiedsearch.index.UnifiedIndexWriter;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.miscellaneous.PerFieldAnalyzerWrapper;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;

public abstract class AbstractChainIndexer
{
    /**
     * Value that ChainLabelIndexer stores in the ChainIndexSchema.TYPE field of every chain
     * document.
     */
    protected final String       CHAIN       = "chain";

    protected final String       FREQUENT_POI = "frequentPOI";
    
    protected GlobalNaming.ProductKey product;
    
    protected String             schema;
    
    protected void buildFullIndex(File indexerFile, GlobalNaming.ProductKey product, String schema)
            throws IOException, ClassNotFoundException, SQLException
    {
        this.product = product;
        this.schema = schema;
        
        writeToIndex(indexerFile);
    }
    
    protected void writeToIndex(File indexFile) throws IOException
    {
        FSDirectory directory = FSDirectory.open(indexFile);

        // Analyzers for named fields. Any field not in this map falls back to
        // NameExactNormalizeAnalyzer, for example TAGS, and every TAGS_<LANG> field outside
        // strict-language mode.
        Map<String, Analyzer> defaultAnalyzerMap = new HashMap<String, Analyzer>();
        if(FeatureManager.isStrictLanguage())
        {
            defaultAnalyzerMap.put(ChainIndexSchema.INDEX_TAGS +"_CHI", new ExactAnalyzer());
            defaultAnalyzerMap.put(ChainIndexSchema.INDEX_TAGS +"_CHT", new ExactAnalyzer());
            defaultAnalyzerMap.put(ChainIndexSchema.INDEX_TAGS +"_ENG", new ExactAnalyzer());
            defaultAnalyzerMap.put(ChainIndexSchema.INDEX_TAGS +"_SZM", new ExactAnalyzer());
        }
        defaultAnalyzerMap.put(ChainIndexSchema.INDEX_TAGS_WORDGRAM, CommonAnalyzer.getPOINameWordGramNormalizeAnalyzer());
        
        PerFieldAnalyzerWrapper analyzer = new PerFieldAnalyzerWrapper(new CommonAnalyzer.NameExactNormalizeAnalyzer(),
                defaultAnalyzerMap);
        
        IndexWriterConfig indexWriterConfig = new IndexWriterConfig(Version.LUCENE_45, analyzer);
        try
        {
            UnifiedIndexWriter indexWriter = new UnifiedIndexWriter(directory, indexWriterConfig);
            try
            {
                long start = System.currentTimeMillis();
                
                writeToIndex(indexWriter);
                // The merge to a single segment runs only after the subclass has added all
                // documents. If writeToIndex throws, no merge happens, but the finally blocks
                // still close the writer and the directory.
                indexWriter.forceMerge(1);
                long end = System.currentTimeMillis();
                System.out.println("Num docs written to the index - "+indexWriter.numDocs());
                System.out.println("Build index finished, cost " + (end - start) + "ms");
            }
            finally
            {
                indexWriter.close();
            }
        }
        finally
        {
            directory.close();
        }
    }
    
    protected abstract void writeToIndex(UnifiedIndexWriter indexWriter) throws IOException;
}
