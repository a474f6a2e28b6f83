/*
 * Segment backed by a Storage loaded from a named dictionary resource; matching and saving go
 * straight to that storage.
 */
package org.wltea.analyzer.dictionary;

import java.io.File;

public class CompactSegment implements Segment {

    private Storage storage;

    public CompactSegment(String dicResource){
        storage = new Storage(dicResource);
    }

    @Override
    public Hit match(char[] charArray, int begin, int length, boolean smart) {
        return match(charArray, begin, length, null, smart);
    }

    @Override
    public Hit match(char[] charArray, int begin, int length, Hit searchHit, boolean smart) {
        assert begin == 0;

        // A null hit starts a fresh match at begin; a given hit is reset to unmatched and
        // continued.
        if (searchHit == null) {
            // 创建新的Hit, 匹配首次出现的单词
            searchHit = new Hit();
            searchHit.setBegin(begin);
        } else { // searchHit != null
            searchHit.setUnmatch();
        }
        storage.matchPrefix(charArray, begin, begin + length, searchHit, smart);
        // Recording this segment lets Dictionary.matchWithHit resume the match on it.
        searchHit.setMatchedDictSegment(this);
        return searchHit;
    }

    @Override
    public void output(File file) {
        storage.save(file);
    }

}
