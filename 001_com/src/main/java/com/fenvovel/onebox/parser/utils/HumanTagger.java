package com.fenvovel.onebox.parser.utils;

import com.fenvovel.onebox.parser.datatypes.ParsedPath;
import com.fenvovel.onebox.parser.datatypes.ParsedToken;
import com.fenvovel.search.commons.util.SearchResourceLoader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.lang.StringUtils;

/**
 * Query to tag mapping
 * 
 *
 */
public class HumanTagger {
	private static final String CONFIG_FILE = "misc/onebox/query_tag.csv";
	private Map<String, ParsedPath> queryMap = new HashMap<String, ParsedPath>();
	private static HumanTagger instance = new HumanTagger();


	public static HumanTagger getInstance() {
		return instance;
	}

	/**
	 * Lowercases and strips all punctuation and whitespace, so "Foo, Bar" and "foobar" give the
	 * same key.
	 */
	private String getKey(String query) {
		final String key = StringUtils.lowerCase(query).trim();
		return key.replaceAll("[\\p{P}\\p{Space}]", "");
	}

	public List<ParsedPath> getPaths(String query) {
		List<ParsedPath> ret = new ArrayList<ParsedPath>();

		// Returns at most one path, or an empty list when there is no entry. The path is the
		// object stored in the map, so addModule acts on that same object on every call.
		ParsedPath path = queryMap.get(getKey(query));
		if (path != null) {
			path.addModule("human");
			ret.add(path);
		}

		return ret;
	}

	private HumanTagger() {
		try {
			final InputStream input = SearchResourceLoader
					.getResourceAsStream(CONFIG_FILE);
			
			InputStreamReader reader = new InputStreamReader(input, "UTF-8");

			// The first row is skipped as a header. Columns are read as QUERY then TAGS, and a
			// later row with the same key overwrites an earlier one.
			for (CSVRecord record : CSVFormat.DEFAULT.withSkipHeaderRecord(true).withHeader("QUERY", "TAGS").parse(reader)) {
				if (record != null && record.get("QUERY") != null && record.get("TAGS") != null) {
					final ParsedPath path = parse(record.get("TAGS"));
					if (path == null) {
						continue;
					}
					queryMap.put(getKey(record.get("QUERY")), path);
				}
			}			
		} catch (IOException e) {
			e.printStackTrace();
		}		
	}
	

	/**
	 * Returns null only for null input. Otherwise returns a "human" path with score 0, which may
	 * have no tokens.
	 */
	private ParsedPath parse(String tagStr) {
		if (tagStr == null)
			return null;

		ParsedPath path = new ParsedPath(null);
		List<ParsedToken> tokens = new ArrayList<ParsedToken>();

		// TAGS is a ";" list of token_tag pairs split at the first underscore: "main_street" gives
		// token "main" and tag "STREET". Parts with no underscore are dropped.
		String[] parts = StringUtils.split(tagStr, ";");
		for (String part : parts) {
			part = StringUtils.trim(part).toLowerCase();
			if (StringUtils.isEmpty(part)) {
				continue;
			}

			int index = part.indexOf("_");
			if (index < 0) {
				continue;
			}

			ParsedToken t = createToken(part.substring(0, index),
					part.substring(index + 1));
			if (t != null) {
				tokens.add(t);
			}
		}

		path.setParsedTokenList(tokens);
		path.setModelName("human");
		path.setScore(0.0);

		return path;
	}

	private ParsedToken createToken(String token, String tag) {
		ParsedToken t = new ParsedToken();
		t.setTag(tag.toUpperCase());
		t.setToken(token);
		return t;
	}

}
