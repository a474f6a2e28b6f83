/*
 * A dictionary that matches character ranges into a Hit and can write itself to a file.
 */
package org.wltea.analyzer.dictionary;

import java.io.File;

public interface Segment {
	public Hit match(char[] charArray, int begin, int length, boolean enabledOnly);

	public Hit match(char[] charArray, int begin, int length, Hit searchHit,
			boolean enabledOnly);

	public void output(IKLanguage language, File file);
}
