package com.fenvovel.unifiedsearch.query;

import com.fenvovel.unifiedsearch.common.Constants;
import com.fenvovel.unifiedsearch.common.TokenUtility;
import com.fenvovel.unifiedsearch.core.SchemaManager;

import java.io.IOException;
import java.util.List;

import org.apache.lucene.queryparser.classic.QueryParser;

/**
 * Binds a schema name to that schema's query-time analyzer, fetched from SchemaManager on each
 * call. It uses the analyzer to split text into tokens or to build a classic QueryParser for a
 * default field.
 */
public class UnifiedSearchTermAnalyzer
{
    private String schemaName;

    public UnifiedSearchTermAnalyzer(String schemaName)
    {
        // The name is not checked here; an undefined name fails with SchemaNotDefinedException on
        // first use.
        this.schemaName = schemaName;
    }

    public List<String> extractQueryTokens(String fieldName, String query) throws IOException
    {
        // Tokens come out in analyzer order and may be empty, for example when the text has only
        // stop words.
        return TokenUtility.getTokens(fieldName, query, SchemaManager.getInstance().getQueryAnalyzer(
                schemaName));
    }

    public QueryParser getQueryParser(String fieldName)
    {
        return new QueryParser(Constants.LUCENE_VERSION, fieldName, SchemaManager.getInstance()
                .getQueryAnalyzer(schemaName));
    }

}
