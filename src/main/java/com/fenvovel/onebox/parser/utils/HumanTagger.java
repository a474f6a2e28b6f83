/*
 * Maps queries to hand-written tag paths. The singleton reads a CSV of QUERY,TAGS rows once and
 * stores each row under a folded form of its query. getPaths looks up that key and returns at most
 * one path. The static humanMappingTag and humanRegexTag instead read the onebox settings from
 * ServiceFactory on each call. They build a "token_tag;token_tag" string and split it with the
 * same first-underscore rule.
 */
package com.fenvovel.onebox.parser.utils;

import com.fenvovel.address.common.util.Tuple;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.search.searchers.ServiceFactory;
import com.fenvovel.onebox.parser.config.OnboardOneboxSetting;
import com.fenvovel.onebox.parser.datatypes.ParsedPath;
import com.fenvovel.onebox.parser.datatypes.ParsedToken;
import com.fenvovel.search.commons.util.SearchResourceLoader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
	/**
	 * Holds folded query key to parsed path and is filled only by the constructor; a later row
	 * with the same key replaces an earlier one.
	 */
	private Map<String, ParsedPath> queryMap = new HashMap<String, ParsedPath>();
	private static HumanTagger instance = new HumanTagger();


	public static HumanTagger getInstance() {
		return instance;
	}

	/**
	 * Lowercases, trims, then removes every punctuation and whitespace character, so "Pizza-Hut,
	 * SF" and "pizzahut sf" both become "pizzahutsf". A null query throws NullPointerException at
	 * trim.
	 */
	private String getKey(String query) {
		final String key = StringUtils.lowerCase(query).trim();
		return key.replaceAll("[\\p{P}\\p{Space}]", "");
	}

	public List<ParsedPath> getPaths(String query) {
		List<ParsedPath> ret = new ArrayList<ParsedPath>();

		ParsedPath path = queryMap.get(getKey(query));
		if (path != null) {
			path.addModule("human");
			ret.add(path);
		}

		return ret;
	}

	private HumanTagger() {
		try (final InputStream input = SearchResourceLoader
					.getResourceAsStream(CONFIG_FILE);
				InputStreamReader reader = new InputStreamReader(input, "UTF-8")) {

			// The header is given explicitly and the file's first line is skipped as a header, so
			// columns are read by name. Rows where either column is null are skipped.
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
			// A read failure is only printed, which leaves queryMap with whatever rows were stored
			// before it.
			e.printStackTrace();
		}		
	}
	

	/**
	 * Splits on semicolons, then splits each part at its first underscore into token and tag, so
	 * "ny_locality_city;pizza_brand" gives ny/LOCALITY_CITY and pizza/BRAND. Parts with no
	 * underscore are dropped. The path gets model name "human" and score 0.0.
	 */
	private ParsedPath parse(String tagStr) {
		if (tagStr == null)
			return null;

		ParsedPath path = new ParsedPath(null);
		List<ParsedToken> tokens = new ArrayList<ParsedToken>();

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

	private static ParsedToken createToken(String token, String tag) {
		ParsedToken t = new ParsedToken();
		t.setTag(tag.toUpperCase());
		t.setToken(token);
		return t;
	}

    public static List<ParsedToken> humanMappingTag(String query) {
        String result = tagMappingQuery(query);
        if (StringUtils.isEmpty(result)) {
            return Collections.emptyList();
        }

        return createParsedTokens(result);
    }

    public static List<ParsedToken> humanRegexTag(String query) {
        String tagged = tagRegexQuery(query);
        if (StringUtils.isEmpty(tagged))
            return Collections.emptyList();

        return createParsedTokens(tagged);
    }

    private static String tagMappingQuery(String query) {
        String key = OnboardOneboxSetting.getKey(query);
        return ServiceFactory.getSettingFactory().getOneboxSetting().getHumanTagMap().get(key);
    }

    /**
     * Tries the setting's patterns in list order against the trimmed, lowercased query. The first
     * full match whose tag is a known Tag returns the whole query joined to that tag, e.g. "Main
     * St" with tag "street" gives "Main St_street", later read as token "main st" tagged STREET.
     * With no match the result is null.
     */
    private static String tagRegexQuery(String query) {
        List<Tuple<Pattern, String>> tupleList = ServiceFactory.getSettingFactory().getOneboxSetting().getHumanRegexList();
        
        for (Tuple<Pattern, String> tuple : tupleList) {
            Pattern p = tuple.v1;
            String tag = tuple.v2;
            Matcher m = p.matcher(query.trim().toLowerCase());

            if (m.matches()) {
                if (Tag.fromString(tag) != Tag.UNKNOWN) {
                    return query + "_" + tag;
                }
            }
        }
        
        return null;
    }

    /**
     * split1_tag1;split2_tag2;...
     */
    private static List<ParsedToken> createParsedTokens(String result) {
        List<ParsedToken> output = new ArrayList<>();
        String[] tokens = StringUtils.split(result, ";");
        for (String token : tokens) {
            token = StringUtils.trim(token).toLowerCase(Locale.ROOT);
            if (StringUtils.isEmpty(token))
                continue;

            int idx = token.indexOf('_');
            if (idx >= 0) {
                String key = token.substring(0, idx);
                String tag = token.substring(idx + 1);
                output.add(createToken(key, tag));
            }
        }

        return output;
    }
}
