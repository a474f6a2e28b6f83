package org.wltea.analyzer.dictionary;

import java.io.File;
import java.util.TreeMap;

/**
 * A dictionary segment filled word by word from text dictionaries. A word can be disabled: it
 * then matches only when disabled words are accepted. output writes it in the compiled form
 * that CompactSegment reads.
 */
public class QuickSegment implements Segment {
	private final TreeMap<String, Boolean> words = new TreeMap<String, Boolean>();
	private String[] wordArray;
	private boolean[] enabledArray;

	public synchronized void fillSegment(char[] word) {
		words.put(new String(word), Boolean.TRUE);
		wordArray = null;
	}

	public synchronized void disableSegment(char[] word) {
		words.put(new String(word), Boolean.FALSE);
		wordArray = null;
	}

	private synchronized void freeze() {
		if (wordArray == null) {
			String[] w = words.keySet().toArray(new String[words.size()]);
			boolean[] e = new boolean[w.length];
			int i = 0;
			for (Boolean value : words.values()) {
				e[i++] = value;
			}
			enabledArray = e;
			wordArray = w;
		}
	}

	@Override
	public Hit match(char[] charArray, int begin, int length, boolean enabledOnly) {
		return match(charArray, begin, length, null, enabledOnly);
	}

	@Override
	public Hit match(char[] charArray, int begin, int length, Hit searchHit, boolean enabledOnly) {
		String[] w;
		boolean[] e;
		// Only taking the arrays needs the lock: freeze builds new ones and never changes them.
		synchronized (this) {
			freeze();
			w = wordArray;
			e = enabledArray;
		}
		if (searchHit == null) {
			searchHit = new Hit();
			searchHit.setBegin(begin);
		}
		WordTable.match(w, e, charArray, begin + length, searchHit, enabledOnly);
		searchHit.setMatchedDictSegment(this);
		return searchHit;
	}

	@Override
	public synchronized void output(IKLanguage language, File file) {
		WordTable.save(words, file);
	}
}
