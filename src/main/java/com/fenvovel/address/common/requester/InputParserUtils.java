/*
 * Parses a tagged query string such as "<CITY,STATE>=Paris;<POSTAL_CODE>=75001" into a map from
 * sets of query fields to the text given for them.
 */
package com.fenvovel.address.common.requester;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class InputParserUtils {

    /**
     * Finds each "<names>=value" segment. The value stops at ';', '<', '|' or '$', all of which
     * are literal inside the character class.
     */
    private static final Pattern pattern = Pattern.compile("(<.*?>=([^;<|$]*))");
    private static final Pattern queryPattern = Pattern.compile("^<([^>]+)>=(.*)$");
    public static final String SEPARATOR_CHARS = ",";

    public static Map<Set<QueryAttribute>, String> getQueryMap(String queryString) {
        if (StringUtils.isBlank(queryString)) {
            return Collections.emptyMap();
        }

        Matcher matcher = pattern.matcher(queryString);
        Map<Set<QueryAttribute>, String> map = new HashMap<Set<QueryAttribute>, String>();
        while (matcher.find()) {
            String paramStr = matcher.group();
            Matcher paramMatcher = queryPattern.matcher(paramStr);
            if (paramMatcher.matches() == true) {
                Set<QueryAttribute> queryAttribute = EnumSet.noneOf(QueryAttribute.class);
                // Names are split on commas and must match enum constants exactly. Unknown names,
                // or names with spaces around them, are dropped by the catch below.
                for (String str : StringUtils.split(paramMatcher.group(1), SEPARATOR_CHARS)) {
                    try {
                        queryAttribute.add(QueryAttribute.valueOf(str));
                    } catch (IllegalArgumentException e) {
                        // ignore
                    }
                }
                // A segment with no valid name is skipped. A repeated name set keeps the last
                // value, e.g. "<CITY>=A;<CITY>=B" gives {CITY}=B.
                if (!queryAttribute.isEmpty()) {
                    map.put(queryAttribute, paramMatcher.group(2));
                }
            }
        }

        return map;
    }

}
