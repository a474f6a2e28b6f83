package org.wltea.analyzer.core;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.wltea.analyzer.dictionary.Dictionary;

/**
 * 分词器上下文: the text being segmented, the lexemes the segmenters found, the paths the
 * arbitrator chose, and the lexemes ready for output.
 */
class AnalyzeContext {
	private final boolean useSmart;
	private final Dictionary dictionary;

	private char[] segmentBuff = new char[0];
	private int length = 0;

	private QuickSortSet orgLexemes = new QuickSortSet();
	private final Map<Integer, LexemePath> pathMap = new HashMap<Integer, LexemePath>();
	private final LinkedList<Lexeme> results = new LinkedList<Lexeme>();

	AnalyzeContext(boolean useSmart, Dictionary dictionary) {
		this.useSmart = useSmart;
		this.dictionary = dictionary;
	}

	void reset(char[] text, int length) {
		this.segmentBuff = text;
		this.length = length;
		this.orgLexemes = new QuickSortSet();
		this.pathMap.clear();
		this.results.clear();
	}

	int getLength() {
		return length;
	}

	boolean beSmart() {
		return useSmart;
	}

	Dictionary getDictionary() {
		return dictionary;
	}

	void addLexeme(Lexeme lexeme) {
		this.orgLexemes.addLexeme(lexeme);
	}

	QuickSortSet getLexemes() {
		return this.orgLexemes;
	}

	/**
	 * Keeps the path the arbitrator settled on for the span that starts at the path's start.
	 */
	void addLexemePath(LexemePath path) {
		if (path != null && !path.isEmpty()) {
			this.pathMap.put(path.getStart(), path);
		}
	}

	/**
	 * Walks the text from left to right: the lexemes of a path come out in order, and a CJK char
	 * that no path covers comes out as a single-char lexeme. Stop words are left out.
	 */
	void outputToResult() {
		int index = 0;
		while (index < this.length) {
			LexemePath path = this.pathMap.get(index);
			if (path != null) {
				int end = path.getEnd();
				Lexeme l = path.pollFirst();
				int covered = index;
				while (l != null) {
					// CJK chars between the lexemes of a path come out one by one
					for (int i = covered; i < l.getBegin(); i++) {
						outputSingleCJK(i);
					}
					addResult(l);
					covered = Math.max(covered, l.getBegin() + l.getLength());
					l = path.pollFirst();
				}
				for (int i = covered; i < end; i++) {
					outputSingleCJK(i);
				}
				index = Math.max(end, index + 1);
			} else {
				outputSingleCJK(index);
				index++;
			}
		}
		this.pathMap.clear();
	}

	private void outputSingleCJK(int index) {
		char c = segmentBuff[index];
		if (CharacterUtil.isChinese(c) || CharacterUtil.isHangul(c)) {
			addResult(new Lexeme(index, 1, Lexeme.TYPE_CNCHAR));
		} else if (CharacterUtil.isOtherCJK(c)) {
			addResult(new Lexeme(index, 1, Lexeme.TYPE_OTHER_CJK));
		}
	}

	private void addResult(Lexeme lexeme) {
		if (dictionary != null && dictionary.isStopWord(segmentBuff, lexeme.getBegin(), lexeme.getLength())) {
			return;
		}
		lexeme.setLexemeText(String.valueOf(segmentBuff, lexeme.getBegin(), lexeme.getLength()));
		this.results.add(lexeme);
	}

	Lexeme getNextLexeme() {
		return this.results.pollFirst();
	}
}
