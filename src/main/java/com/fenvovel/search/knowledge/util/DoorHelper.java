/*
 * Loads door number patterns for each country from a tab-separated resource, and turns a door
 * number into a shape string with N for each digit and C for each letter. The two resource names
 * it expects are held as constants, and the file is found through KnowledgeUtil under the
 * OTHERS_ROOT resource root.
 */
package com.fenvovel.search.knowledge.util;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.query.knowledge.address.doornumber.extend.ExtendDoorPattern;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

public class DoorHelper {

	public static final String DOOR_NUMBER_PATH = "door-number-pattern.txt";
	public static final String DOOR_RANGE_PATH = "door-range-pattern.txt";

	/**
	 * Each data line holds a country, a pattern and a weight. Patterns are grouped into one list
	 * per parsed country, in file order. On a read error the trace is printed and the entries read
	 * so far are returned. The reader is always closed in finally.
	 */
	public static Map<ACCountry, List<ExtendDoorPattern>> getCountryDoorNumberMapper(String resourceName) {
		Map<ACCountry, List<ExtendDoorPattern>> map = new HashMap<ACCountry, List<ExtendDoorPattern>>();
		BufferedReader reader = new BufferedReader(
				new InputStreamReader(KnowledgeUtil.getInstance().loadMiscResource(KnowledgeConstants.OTHERS_ROOT, resourceName)));
		String line = "";
		try {
			while ((line = reader.readLine()) != null) {
				// Lines starting with # are treated as comments and skipped, as are empty lines.
				if (StringUtils.startsWith(line, "#") || StringUtils.isEmpty(line)) {
					continue;
				}
				// Empty fields are kept, so two adjacent tabs do not shift the later columns. A
				// line with fewer than three fields throws ArrayIndexOutOfBoundsException.
				String[] str = StringUtils.splitPreserveAllTokens(line, "\t");
				ACCountry key = KnowledgeUtil.getInstance().parseACCountry(str[0]);
				List<ExtendDoorPattern> value = map.get(key);
				if (CollectionUtils.isEmpty(value)) {
					value = new ArrayList<ExtendDoorPattern>();
					map.put(key, value);
				}
				// If the third field is not a number, NumberUtils.toFloat gives a weight of 0.0.
				value.add(new ExtendDoorPattern(str[1], NumberUtils.toFloat(str[2])));
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return map;
	}

	/**
	 * Each ASCII digit becomes N and each Unicode letter becomes C, and every other character is
	 * kept. For example, "12B-3" becomes "NNC-N". A null source throws NullPointerException.
	 */
	public static String formatDoorNumber(String source) {
		StringBuffer buf = new StringBuffer();
		for (char c : source.toCharArray()) {
			if (c >= '0' && c <= '9') {
				buf.append("N");
			} else if (StringUtils.isAlpha(String.valueOf(c))) {
				buf.append("C");
			} else {
				buf.append(c);
			}
		}
		return buf.toString();
	}

}
