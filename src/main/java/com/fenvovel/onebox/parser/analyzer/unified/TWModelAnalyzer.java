/*
 * Singleton analyzer for Taiwan text. It segments input with the IK tokenizer in traditional
 * Chinese mode, converts number words using the language passed to the parent constructor, applies
 * Taiwan-specific knowledge and then normalizes door numbers.
 */
package com.fenvovel.onebox.parser.analyzer.unified;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.onebox.parser.analyzer.ExtendedWord2NumberFilter;
import com.fenvovel.onebox.parser.analyzer.KnowledgeFilter;
import com.fenvovel.onebox.parser.analyzer.TWDoorNumberFilter;

import java.io.Reader;
import java.util.Arrays;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.wltea.analyzer.dictionary.Dictionary;
import org.wltea.analyzer.dictionary.IKLanguage;
import org.wltea.analyzer.lucene.IKTokenizer;

public class TWModelAnalyzer extends ModelAnalyzer {
    private static TWModelAnalyzer instance = new TWModelAnalyzer();
    private TWModelAnalyzer() {
        super(ACLanguage.CHOLON);
    }
    public static TWModelAnalyzer getInstance() {
        return instance;
    }

    @Override
    protected Analyzer.TokenStreamComponents createComponents(String fieldName, Reader reader) {
        // The IK traditional Chinese dictionary must already be loaded. If it is not, each call
        // throws IllegalStateException instead of falling back to a simpler chain.
        if (Dictionary.isAvailable(IKLanguage.CHT)) {
           IKTokenizer tokenizer = new IKTokenizer(reader, IKLanguage.CHT, true, false, true);
            TokenStream flowStream = new ExtendedWord2NumberFilter(tokenizer, lang);
            // Unlike the other analyzers, KnowledgeFilter here is given a country list holding
            // only Taiwan rather than a language.
            flowStream = new KnowledgeFilter(flowStream, Arrays.asList(ACCountry.TAIWAN));
            flowStream = new TWDoorNumberFilter(flowStream);
            return new Analyzer.TokenStreamComponents(tokenizer, flowStream);
        }
        throw new IllegalStateException("IK dictionary inavailable");
    }

}
