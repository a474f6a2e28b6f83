package org.wltea.analyzer.dictionary;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * The matching and the file format the dictionary segments share. A compiled segment file holds
 * one word per line in ascending order, each followed by a tab and 1 (enabled) or 0 (disabled),
 * UTF-8 encoded.
 */
final class WordTable {

	private WordTable() {
	}

	/**
	 * Sets the hit's state for the chars from the hit's begin up to, not including, end: match
	 * when they form a word (an enabled one, with enabledOnly), prefix when a longer word starts
	 * with them.
	 */
	static void match(String[] words, boolean[] enabled, char[] chars, int end, Hit hit, boolean enabledOnly) {
		hit.setUnmatch();
		hit.setEnd(end - 1);
		if (end <= hit.getBegin() || words.length == 0) {
			return;
		}
		String key = new String(chars, hit.getBegin(), end - hit.getBegin());
		int index = java.util.Arrays.binarySearch(words, key);
		int next;
		if (index >= 0) {
			if (!enabledOnly || enabled[index]) {
				hit.setMatch();
			}
			next = index + 1;
		} else {
			next = -index - 1;
		}
		if (next < words.length && words[next].length() > key.length() && words[next].startsWith(key)) {
			hit.setPrefix();
		}
	}

	static void save(Map<String, Boolean> sortedWords, File file) {
		File parent = file.getAbsoluteFile().getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		try (Writer writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8))) {
			for (Map.Entry<String, Boolean> entry : sortedWords.entrySet()) {
				writer.write(entry.getKey());
				writer.write('\t');
				writer.write(entry.getValue() ? '1' : '0');
				writer.write('\n');
			}
		} catch (IOException e) {
			throw new RuntimeException("Saving dictionary " + file + " failed.", e);
		}
	}
}
