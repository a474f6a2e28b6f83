/*
 * Builds terms in the fixed indexed-type field. Their text is the field name of the given
 * AddressSchema constant, either raw or as analyzed by the exact analyzer.
 */
package com.fenvovel.lucene.core.builder.term;

import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.commons.analyzers.ExactAnalyzer;
import com.fenvovel.onboard.commons.analyzers.region.UnifiedAnalyzerHelper;
import com.fenvovel.unifiedsearch.common.TokenUtility;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.index.Term;

/**
 * Build term for indexType
 */
public class IndexTypeTermBuilder extends TermBuilder {
    private static final AddressSchema indexTypeField = AddressSchema.STR_INDEXED_TYPE;

    /**
     * Every path, including no tokens or an IOException, returns a term holding the raw indexType
     * field name as text.
     */
    public static Term buildTerm(AddressSchema indexType, String queryString){
        try {
            List<String> fieldTokens = TokenUtility.getTokens(indexTypeField.getField(), indexType.getField(),
                    UnifiedAnalyzerHelper.getQueryAnalyzer(queryString));
            if (fieldTokens.size() > 0)
                return new Term(indexTypeField.getField(), indexType.getField());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return new Term(indexTypeField.getField(), indexType.getField());
    }

    public static Term buildExactTerm(AddressSchema indexType){
        List<String> fieldTokens = null;
        try {
            fieldTokens = TokenUtility.getTokens(indexTypeField.getField(), indexType.getField(),
                    new ExactAnalyzer());
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Tokens from the exact analyzer are joined with single spaces, so a single token gives
        // the token itself.
        return new Term(indexTypeField.getField(), StringUtils.join(fieldTokens, " "));
    }
}
