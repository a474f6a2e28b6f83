package com.fenvovel.onboard.search.wordsuggestion.analyzer;

import com.fenvovel.onboard.commons.analyzers.AnalyzerUtil;

import java.io.Reader;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.core.KeywordTokenizer;

/**
 * Uses a keyword tokenizer so the whole input is kept as a single token, then applies ICU normalization and
 * ICU folding; no lower case filter is applied.
 */
public class ICUAnalyzer extends Analyzer
{
    public ICUAnalyzer()
    {
    }

    /**
     * Lets the caller choose how token stream components are reused across calls.
     */
    public ICUAnalyzer(ReuseStrategy reuseStrategy)
    {
        super(reuseStrategy);
    }

    /**
     * src must be the tokenizer handed to TokenStreamComponents so Lucene can reset it with a new
     * reader on reuse, while result is the end of the filter chain.
     */
    @Override protected TokenStreamComponents createComponents(final String fieldName, final Reader reader)
    {
        final KeywordTokenizer src = new KeywordTokenizer(reader);
        TokenStream result = AnalyzerUtil.getICUNormalizer2Filter(src);
        result = AnalyzerUtil.getICUFoldingFilter(result);
        return new TokenStreamComponents(src, result);
    }
}
