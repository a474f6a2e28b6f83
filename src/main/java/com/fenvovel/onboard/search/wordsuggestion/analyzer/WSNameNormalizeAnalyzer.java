/*
 * Analysis chain that keeps the whole input as a single keyword token. It applies ICU Unicode
 * normalization, then ICU folding of case and accents, and finally WSQueryPunctuationRemoveFilter.
 */
package com.fenvovel.onboard.search.wordsuggestion.analyzer;

import com.fenvovel.onboard.commons.analyzers.filters.WSQueryPunctuationRemoveFilter;

import java.io.Reader;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.core.KeywordTokenizer;
import org.apache.lucene.analysis.icu.ICUFoldingFilter;
import org.apache.lucene.analysis.icu.ICUNormalizer2Filter;

public class WSNameNormalizeAnalyzer extends Analyzer {
    @Override
    protected org.apache.lucene.analysis.Analyzer.TokenStreamComponents createComponents(
            String field, Reader reader) {
        KeywordTokenizer tokenizer = new KeywordTokenizer(reader);
        ICUNormalizer2Filter icuNormalizer2Filter = new ICUNormalizer2Filter(tokenizer);
        ICUFoldingFilter foldingFilter = new ICUFoldingFilter(icuNormalizer2Filter);
        WSQueryPunctuationRemoveFilter punctuationRemoveFilter = new WSQueryPunctuationRemoveFilter(foldingFilter);
        // The tokenizer is the source that receives the reader, and the punctuation filter is the
        // end of the chain whose output consumers read.
        return new TokenStreamComponents(tokenizer, punctuationRemoveFilter);
    }

}
