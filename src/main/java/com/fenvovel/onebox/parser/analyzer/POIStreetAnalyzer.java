/*
 * Splits text at spaces and commas with POIStreetTokenizer and lower-cases every token, with no
 * further filtering.
 */
package com.fenvovel.onebox.parser.analyzer;

import java.io.Reader;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.core.LowerCaseFilter;
import org.apache.lucene.util.Version;

public class POIStreetAnalyzer extends Analyzer {

    @Override
    protected TokenStreamComponents createComponents(String s, Reader reader) {
        Tokenizer source = new POIStreetTokenizer(Version.LUCENE_45, reader);
        TokenStream tokenStream = new LowerCaseFilter(Version.LUCENE_45, source);
        // The tokenizer is the source; the lower-cased stream is what consumers read.
        return new Analyzer.TokenStreamComponents(source, tokenStream);
    }
}
