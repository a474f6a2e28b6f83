package org.wltea.analyzer.dictionary;

import com.fenvovel.search.commons.util.SearchResourceLoader;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The words of a compiled dictionary segment (see WordTable for the file format), read once from
 * a resource. A missing resource gives an empty storage.
 */
public class Storage {
	private final String[] words;
	private final boolean[] enabled;

	public Storage(String resource) {
		TreeMap<String, Boolean> table = new TreeMap<String, Boolean>();
		InputStream is = SearchResourceLoader.getResourceAsStream(resource);
		if (is != null) {
			try (BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
				String line;
				while ((line = br.readLine()) != null) {
					int tab = line.lastIndexOf('\t');
					String word = tab >= 0 ? line.substring(0, tab) : line;
					if (!word.isEmpty()) {
						table.put(word, tab < 0 || !line.substring(tab + 1).trim().equals("0"));
					}
				}
			} catch (IOException e) {
				throw new RuntimeException("Loading dictionary " + resource + " failed.", e);
			}
		}
		List<String> wordList = new ArrayList<String>(table.keySet());
		this.words = wordList.toArray(new String[wordList.size()]);
		this.enabled = new boolean[words.length];
		int i = 0;
		for (Boolean value : table.values()) {
			enabled[i++] = value;
		}
	}

	/**
	 * Matches the chars from the hit's begin up to, not including, end.
	 */
	public void matchPrefix(char[] chars, int begin, int end, Hit hit, boolean enabledOnly) {
		WordTable.match(words, enabled, chars, end, hit, enabledOnly);
	}

	public void save(File file) {
		Map<String, Boolean> table = new TreeMap<String, Boolean>();
		for (int i = 0; i < words.length; i++) {
			table.put(words[i], enabled[i]);
		}
		WordTable.save(table, file);
	}
}
