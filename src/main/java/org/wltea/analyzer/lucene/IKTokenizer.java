package org.wltea.analyzer.lucene;

import java.io.IOException;
import java.io.Reader;

import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.analysis.tokenattributes.TypeAttribute;
import org.wltea.analyzer.core.IKSegmenter;
import org.wltea.analyzer.core.Lexeme;
import org.wltea.analyzer.dictionary.Dictionary;
import org.wltea.analyzer.dictionary.IKLanguage;

/**
 * IK分词器 Lucene Tokenizer: the words IKSegmenter finds, with their offsets and types.
 */
public final class IKTokenizer extends Tokenizer {
	private final IKSegmenter segmenter;
	private final CharTermAttribute termAtt = addAttribute(CharTermAttribute.class);
	private final OffsetAttribute offsetAtt = addAttribute(OffsetAttribute.class);
	private final TypeAttribute typeAtt = addAttribute(TypeAttribute.class);
	private int endPosition;

	public IKTokenizer(Reader in, IKLanguage language, boolean useSmart, boolean autoFallback) {
		this(in, language, useSmart, autoFallback, false);
	}

	/**
	 * @param useSmart settle overlapping words to one reading instead of giving every word
	 * @param autoFallback when the dictionary of the language is not available, cut without it
	 *            (otherwise the missing dictionary is an error)
	 * @param regularize read full-width letters, digits and marks as their half-width forms
	 */
	public IKTokenizer(Reader in, IKLanguage language, boolean useSmart, boolean autoFallback, boolean regularize) {
		super(in);
		Dictionary dictionary;
		if (Dictionary.isAvailable(language)) {
			dictionary = Dictionary.getInstance();
		} else if (autoFallback) {
			dictionary = null;
		} else {
			throw new IllegalStateException("IK dictionary of " + language + " is not available");
		}
		this.segmenter = new IKSegmenter(input, dictionary, useSmart, regularize);
	}

	@Override
	public boolean incrementToken() throws IOException {
		clearAttributes();
		Lexeme nextLexeme = segmenter.next();
		if (nextLexeme != null) {
			termAtt.append(nextLexeme.getLexemeText());
			termAtt.setLength(nextLexeme.getLength());
			offsetAtt.setOffset(correctOffset(nextLexeme.getBeginPosition()), correctOffset(nextLexeme.getEndPosition()));
			endPosition = nextLexeme.getEndPosition();
			typeAtt.setType(nextLexeme.getLexemeTypeString());
			return true;
		}
		return false;
	}

	@Override
	public void reset() throws IOException {
		super.reset();
		segmenter.reset(input);
		endPosition = 0;
	}

	@Override
	public void end() throws IOException {
		super.end();
		int finalOffset = correctOffset(this.endPosition);
		offsetAtt.setOffset(finalOffset, finalOffset);
	}
}
