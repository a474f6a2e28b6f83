/*
 * Contract for a dictionary segment: prefix matching into a new or resumed Hit, and writing out.
 */
package org.wltea.analyzer.dictionary;

import java.io.File;

/**
 * 词典片段接口
 */
public interface Segment {
    Hit match(char[] charArray, int begin, int length, boolean smart);

    Hit match(char[] charArray, int begin, int length, Hit searchHit, boolean smart);

    void output(File file);
}
