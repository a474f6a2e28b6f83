/*
 * Static helpers that choose a query analyzer from a model path and use it to split a query string
 * into tokens for one field.
 */
package com.fenvovel.onebox.parser.analyzer.unified;

import com.fenvovel.unifiedsearch.common.TokenUtility;
import com.fenvovel.unifiedsearch.core.SchemaManager;

import java.io.IOException;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;

public class UnifiedAnalyzerHelper {
    private UnifiedAnalyzerHelper(){
        throw new IllegalStateException("Utility class");
    }

    /**
     * Obtain query analyzer by modelPath
     * @param modelPath
     * @return
     */
    public static Analyzer getQueryAnalyzer(String modelPath) {
        // Any path that contains "model" anywhere, for example "x/model/y", gets the shared Onebox
        // query analyzer; every other path is resolved by SchemaManager. A null path throws
        // NullPointerException.
        if (modelPath.contains("model")) {
            return OneboxModelAnalyzer.getInstance().getAnalyzer(AnalyzerUseType.Query);
        } else {
            return SchemaManager.getInstance().getQueryAnalyzer(modelPath);
        }
    }

    /**
     * Extract query tokens
     * @param modelPath
     * @param query
     * @param field
     * @return
     * @throws IOException
     */
    public static List<String> extractQueryTokens(String modelPath, String query, String field) throws IOException {
        return TokenUtility.getTokens(field, query, getQueryAnalyzer(modelPath));
    }

}
