/*
 * Lucene analyzer for POI text that splits input with the special-character tokenizer, then
 * lowercases, applies ICU folding and turns number words into digits for the language given at
 * construction.
 */
package com.fenvovel.onebox.parser.analyzer.unified;

import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.onboard.commons.analyzers.AnalyzerUtil;
import com.fenvovel.onebox.parser.analyzer.SpecialCharTokenizerFactory;
import com.fenvovel.onebox.parser.analyzer.Word2NumberFilter;

import java.io.Reader;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.core.LowerCaseFilter;
import org.apache.lucene.util.Version;

public class PoiAnalyzer extends Analyzer {

    private ACLanguage lang;

    public PoiAnalyzer(ACLanguage lang) {
        this.lang = lang;
    }

    @Override
    protected Analyzer.TokenStreamComponents createComponents(String fieldName, Reader reader) {
        // Filter order matters: lowercasing and folding run before Word2NumberFilter, so it sees
        // normalized lowercase forms, and the raw tokenizer is returned as the source so Lucene
        // can feed it each new reader.
        Tokenizer tokenizer = new SpecialCharTokenizerFactory(CommonAnalyzer.EMPTY_ARGS).create(reader);
        TokenStream flowStream = new LowerCaseFilter(Version.LUCENE_45, tokenizer);
        flowStream = AnalyzerUtil.getICUFoldingFilter(flowStream);
        flowStream = new Word2NumberFilter(flowStream, lang);
        return new Analyzer.TokenStreamComponents(tokenizer, flowStream);
    }
}
