package org.wltea.analyzer.lucene;

import java.io.Reader;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.Tokenizer;
import org.wltea.analyzer.dictionary.IKLanguage;

/**
 * IK分词器 Lucene Analyzer: an IKTokenizer for the language.
 */
public final class IKAnalyzer extends Analyzer {
	/**
	 * Set by enableSmartCN: Chinese (CHI) text is then always cut in smart mode.
	 */
	private static volatile boolean smartCN = false;

	private final IKLanguage language;
	private final boolean useSmart;
	private final boolean autoFallback;

	public IKAnalyzer(IKLanguage language, boolean useSmart) {
		this(language, useSmart, false);
	}

	public IKAnalyzer(IKLanguage language, boolean useSmart, boolean autoFallback) {
		this.language = language;
		this.useSmart = useSmart;
		this.autoFallback = autoFallback;
	}

	/**
	 * From now on, every IKAnalyzer cuts Chinese (CHI) text in smart mode.
	 */
	public static void enableSmartCN() {
		smartCN = true;
	}

	public boolean useSmart() {
		return useSmart || (smartCN && language == IKLanguage.CHI);
	}

	@Override
	public TokenStreamComponents createComponents(String fieldName, Reader in) {
		Tokenizer tokenizer = new IKTokenizer(in, language, useSmart(), autoFallback);
		return new TokenStreamComponents(tokenizer);
	}
}
