/*
 * Builds the Lucene token chain for POI text in a given ACLanguage. The text is split by the
 * special-character tokenizer, lowercased, ICU-folded, and then run through Word2NumberFilter for
 * that language.
 */
package com.fenvovel.onebox.parser.analyzer.unified;

import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.onebox.parser.analyzer.SpecialCharTokenizerFactory;
import com.fenvovel.onebox.parser.analyzer.Word2NumberFilter;

import java.io.Reader;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.core.LowerCaseFilter;
import org.apache.lucene.analysis.icu.ICUFoldingFilter;
import org.apache.lucene.util.Version;

public class PoiAnalyzer extends Analyzer {
    private ACLanguage lang;

    public PoiAnalyzer(ACLanguage lang){
        this.lang=lang;
    }
    @Override
    protected TokenStreamComponents createComponents(String fieldName, Reader reader) {
        // A new factory is made on each call with CommonAnalyzer.EMPTY_ARGS. The tokenizer is
        // returned as the source so Lucene can reset it with a new reader.
        Tokenizer tokenizer =new SpecialCharTokenizerFactory(CommonAnalyzer.EMPTY_ARGS).create(reader);
        TokenStream tokenStream= new LowerCaseFilter(Version.LUCENE_45, tokenizer);
        tokenStream= new ICUFoldingFilter(tokenStream);
        // Runs last, so it receives tokens that are already lowercased and folded.
        tokenStream=new Word2NumberFilter(tokenStream,lang);
        return new TokenStreamComponents(tokenizer,tokenStream);
    }
}
