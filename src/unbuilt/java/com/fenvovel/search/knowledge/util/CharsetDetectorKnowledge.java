/*
 * Guesses the scripts of a text. Each character is checked against every registered character set
 * and counted toward each set that contains it. The matched sets are then ranked by count, with
 * Latin last.
 */
package com.fenvovel.search.knowledge.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class CharsetDetectorKnowledge {

	/**
	 * Built once in the static block and shared by all calls. A character found in several sets
	 * counts toward each of them.
	 */
	private static List<AbstractCharSet> charSetList = new ArrayList<AbstractCharSet>();
	static {
		charSetList.add(new LatinCharSet());
		charSetList.add(new CryllicCharSet());
		charSetList.add(new GreekCharSet());
		charSetList.add(new ArabicCharSet());
		charSetList.add(new ThailandCharSet());
		charSetList.add(new KoreanCharSet());
	}

	public static List<CharsetKnowledge> getCharset(String text) throws IOException {
		if (StringUtils.isEmpty(text)) {
			return new ArrayList<CharsetKnowledge>();
		}
		char[] chars = text.toCharArray();
		Map<CharsetEnum, CharsetStat> statMap = new HashMap<CharsetEnum, CharsetStat>();
		for (int i = 0; i < chars.length; i++) {
			for (AbstractCharSet charSet : charSetList) {
				if (charSet.contains(chars[i])) {
					if (!statMap.containsKey(charSet.getCharsetEnum())) {
						statMap.put(charSet.getCharsetEnum(), new CharsetStat(charSet.getCharsetEnum()));
					}
					statMap.get(charSet.getCharsetEnum()).incCount();
				}
			}
		}
		// When no character matched any set, an immutable empty list is returned, which differs
		// from the new ArrayList returned for empty text.
		if (statMap.isEmpty()) {
			return Collections.emptyList();
		}
		List<CharsetStat> lcs = new ArrayList<CharsetStat>(statMap.values());
		Collections.sort(lcs);
		for (CharsetStat charsetStat : lcs) {
			// A count equal to the text length means the set matched every character, as with
			// "abc" and 3 Latin hits. The first such set in sorted order is returned alone, so a
			// non-Latin set wins when both cover the whole text.
			if (charsetStat.getCount() == text.length()) {
				return Arrays.asList(new CharsetKnowledge(charsetStat.getCharsetEnum()));
			}
		}
		// No single set covered every character, so all matched sets are returned in rank order.
		List<CharsetKnowledge> result = new ArrayList<CharsetKnowledge>();
		for (CharsetStat charsetStat : lcs) {
			result.add(new CharsetKnowledge(charsetStat.getCharsetEnum()));
		}
		return result;
	}

}
