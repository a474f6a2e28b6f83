package com.fenvovel.onboard.commons.analyzers.region;

import com.fenvovel.unifiedsearch.common.TokenUtility;
import com.fenvovel.unifiedsearch.core.SchemaManager;

import java.io.IOException;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.solr.schema.IndexSchema;

/**
 * The analyzers of the search schemas (SchemaManager), by schema name; names that contain "model"
 * go to the onebox model analyzer. initAnalyzer and warmupAnalyzer prepare them at start-up.
 */
public class UnifiedAnalyzerHelper
{
    private static final String WARMUP_TEXT = "warm up 1";

    private UnifiedAnalyzerHelper()
    {
        throw new IllegalStateException("Utility class");
    }

    public static Analyzer getQueryAnalyzer(String schemaName)
    {
        return com.fenvovel.onebox.parser.analyzer.unified.UnifiedAnalyzerHelper.getQueryAnalyzer(schemaName);
    }

    /**
     * The tokens the query analyzer of the schema gives for the text in the field.
     */
    public static List<String> extractQueryTokens(String schemaName, String field, String text) throws IOException
    {
        return TokenUtility.getTokens(field, text, getQueryAnalyzer(schemaName));
    }

    /**
     * Parses every schema the schema properties declare, so its index and query analyzers are
     * built before the first search.
     */
    public static void initAnalyzer()
    {
        SchemaManager manager = SchemaManager.getInstance();
        for (String schemaName : manager.getSchemaNames())
        {
            manager.getIndexAnalyzer(schemaName);
            manager.getQueryAnalyzer(schemaName);
        }
    }

    /**
     * Runs a short text through the query analyzer of every field of every schema, so the
     * dictionaries and tables the filters load on first use are loaded.
     */
    public static void warmupAnalyzer()
    {
        SchemaManager manager = SchemaManager.getInstance();
        for (String schemaName : manager.getSchemaNames())
        {
            IndexSchema schema = manager.getIndexSchema(schemaName);
            Analyzer analyzer = schema.getQueryAnalyzer();
            for (String field : schema.getFields().keySet())
            {
                try
                {
                    TokenUtility.getTokens(field, WARMUP_TEXT, analyzer);
                }
                catch (IOException e)
                {
                    throw new IllegalStateException("Warming up the analyzer of " + schemaName + "." + field + " failed", e);
                }
            }
        }
    }
}
