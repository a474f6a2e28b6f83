/*
 * Analyzes model text for one language: the special-character tokenizer splits the input, each
 * token is lowercased and ICU-folded, then language-aware knowledge and word-to-number filters run
 * in that order.
 */
package com.fenvovel.onebox.parser.analyzer.unified;

import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.onebox.parser.analyzer.KnowledgeFilter;
import com.fenvovel.onebox.parser.analyzer.SpecialCharTokenizerFactory;
import com.fenvovel.onebox.parser.analyzer.Word2NumberFilter;

import java.io.Reader;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.core.LowerCaseFilter;
import org.apache.lucene.analysis.icu.ICUFoldingFilter;
import org.apache.lucene.util.Version;

public class ModelAnalyzer extends Analyzer {
    private ACLanguage lang;

    public ModelAnalyzer(ACLanguage lang) {
        this.lang = lang;
    }

	@Override
	protected TokenStreamComponents createComponents(String fieldName, Reader reader) {
		// The factory receives the shared empty argument map, so this tokenizer is configured only
		// by the reader it is given.
		Tokenizer source = new SpecialCharTokenizerFactory(CommonAnalyzer.EMPTY_ARGS).create(reader);
        // Lowercasing and folding come first so the language filters only ever see normalized
        // tokens; for example "Café" reaches them as "cafe".
        TokenStream result = new LowerCaseFilter(Version.LUCENE_45, source);
        result = new ICUFoldingFilter(result);
        result = new KnowledgeFilter(result, lang);
        result = new Word2NumberFilter(result, lang);
        // The tokenizer is passed on its own so Lucene can reset it with a new reader when it
        // reuses these components.
        return new TokenStreamComponents(source, result);
	}

}
