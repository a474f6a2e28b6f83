/*
 * Dictionary segment backed by a Storage loaded from a file path. Matching fills a Hit through
 * Storage.matchPrefix, and output writes the same storage back to a file.
 */
package org.wltea.analyzer.dictionary;

import java.io.File;

public class CompactSegment implements Segment {
	private Storage storage;

	public CompactSegment(String spath) {
		storage = new Storage(spath);
	}

	@Override
	public Hit match(char[] charArray, int begin, int length, boolean enabledOnly) {
		return match(charArray, begin, length, null, enabledOnly);
	}

	@Override
	public Hit match(char[] charArray, int begin, int length, Hit searchHit,
			boolean enabledOnly) {
		// A fresh Hit starts at begin; a reused Hit is reset with setUnmatch and keeps its begin.
		// The match covers [begin, begin+length), and the segment records itself so
		// Dictionary.matchWithHit can continue from it.
		if (searchHit == null) {
			searchHit = new Hit();
			searchHit.setBegin(begin);
		} else {
			searchHit.setUnmatch();
		}

		storage.matchPrefix(charArray, begin, begin + length, searchHit, enabledOnly);
		searchHit.setMatchedDictSegment(this);
		return searchHit;
	}

	@Override
	public void output(IKLanguage language, File target) {
		storage.save(target);
	}

}
