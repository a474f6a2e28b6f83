/*
 * Korean analysis chain: the IK tokenizer in Korean mode, lower-casing, KnowledgeFilter,
 * KRDoorNumberFilter, then Word2NumberFilter for Korean. Unlike the base ModelAnalyzer, where the
 * door-number filter comes after number conversion, here it runs before.
 */
package com.fenvovel.onebox.parser.analyzer.unified;

import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.onebox.parser.analyzer.KnowledgeFilter;
import com.fenvovel.onebox.parser.analyzer.Word2NumberFilter;

import java.io.Reader;

import org.apache.lucene.analysis.core.LowerCaseFilter;
import org.apache.lucene.util.Version;
import org.wltea.analyzer.dictionary.IKLanguage;
import org.wltea.analyzer.lucene.IKTokenizer;

/**
 *
 * Analyze Korean address for core contextual-model terms.
 * Include below steps:
 * <ol>
 *     <li>Tokenize candidate string.</li>
 *     <li>Knowledge filter.</li>
 *     <li>Word2number convertion.</li>
 * </ol>
 *
 */
public class KRModelAnalyzer extends ModelAnalyzer {

    /**
     * Public, so each call builds a new analyzer; ModelAnalyzerFactory keeps one instance per
     * field and language.
     */
    public KRModelAnalyzer() {
     super(ACLanguage.KOREAN);
    }

    @Override
	protected TokenStreamComponents createComponents(String fieldName,
			Reader reader) {

        IKTokenizer tokenStream = new IKTokenizer(reader, IKLanguage.KOR, true, true);
        LowerCaseFilter lowerCaseFilter = new LowerCaseFilter(Version.LUCENE_45, tokenStream);
        KnowledgeFilter kf = new KnowledgeFilter(lowerCaseFilter, lang);
        KRDoorNumberFilter knf = new KRDoorNumberFilter(kf);
        Word2NumberFilter w2nf = new Word2NumberFilter(knf, lang); 
		// Word2NumberFilter comes last, so it sees door numbers after the 산 marker has been
		// removed.
		return new TokenStreamComponents(tokenStream, w2nf);
	}

}
