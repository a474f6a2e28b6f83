/*
 * Lucene analyzer for street-name text in one language: it tokenizes on special characters,
 * lowercases and ICU-folds, then applies KnowledgeFilter, number-word conversion and
 * StreetBodyFilter.
 */
package com.fenvovel.onebox.parser.analyzer.unified;

import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.onboard.commons.analyzers.AnalyzerUtil;
import com.fenvovel.onebox.parser.analyzer.KnowledgeFilter;
import com.fenvovel.onebox.parser.analyzer.SpecialCharTokenizerFactory;
import com.fenvovel.onebox.parser.analyzer.StreetBodyFilter;
import com.fenvovel.onebox.parser.analyzer.Word2NumberFilter;

import java.io.Reader;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.core.LowerCaseFilter;
import org.apache.lucene.util.Version;

public class StreetBodyAnalyzer extends Analyzer {
    /**
     * The language given to all three language-aware filters; it is fixed for the life of the
     * analyzer.
     */
    private ACLanguage lang;

    public StreetBodyAnalyzer(ACLanguage lang){
        this.lang = lang;
    }

    @Override
    protected TokenStreamComponents createComponents(String fieldName, Reader reader) {
        Tokenizer tokenizer = new SpecialCharTokenizerFactory(CommonAnalyzer.EMPTY_ARGS).create(reader);
        TokenStream flowStream = new LowerCaseFilter(Version.LUCENE_45, tokenizer);
        flowStream = AnalyzerUtil.getICUFoldingFilter(flowStream);
        // KnowledgeFilter sees folded lowercase tokens before number words are replaced by digits,
        // and StreetBodyFilter runs last, so it works on the fully converted tokens.
        flowStream = new KnowledgeFilter(flowStream, lang);

        flowStream = new Word2NumberFilter(flowStream, lang);
        flowStream = new StreetBodyFilter(flowStream, lang);
        return new TokenStreamComponents(tokenizer, flowStream);
    }


}
