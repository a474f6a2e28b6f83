package com.fenvovel.onboard.commons.analyzers;

import java.io.Reader;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.cn.smart.SentenceTokenizer;
import org.apache.lucene.analysis.cn.smart.WordTokenFilter;
import org.apache.lucene.analysis.core.LowerCaseFilter;
import org.apache.lucene.analysis.standard.StandardTokenizer;
import org.apache.lucene.util.Version;

/**
 * The Chinese analyzer used when no IK dictionary is available. In smart mode the text is cut
 * into words by Lucene's statistical Chinese segmenter (smartcn); otherwise every Chinese char is
 * a token of its own (the finest cut). Latin words and numbers stay whole; everything is
 * lower-cased.
 */
public class StupidChineseAnalyzer extends Analyzer
{
    private final Version matchVersion;
    private final boolean useSmart;

    public StupidChineseAnalyzer(Version matchVersion, boolean useSmart)
    {
        this.matchVersion = matchVersion;
        this.useSmart = useSmart;
    }

    @Override
    protected TokenStreamComponents createComponents(String fieldName, Reader reader)
    {
        Tokenizer source;
        TokenStream result;
        if (useSmart)
        {
            source = new SentenceTokenizer(reader);
            result = new WordTokenFilter(source);
        }
        else
        {
            source = new StandardTokenizer(matchVersion, reader);
            result = source;
        }
        result = new LowerCaseFilter(matchVersion, result);
        return new TokenStreamComponents(source, result);
    }
}
