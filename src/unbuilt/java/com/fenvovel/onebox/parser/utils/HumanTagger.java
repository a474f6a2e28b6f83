/*
 * Produces parsed tokens for a query from hand-maintained settings. One source is an exact lookup
 * table keyed by OnboardOneboxSetting.getKey; the other is an ordered list of regex and tag pairs.
 * Both yield a "text_tag;text_tag" string that createParsedTokens splits into ParsedToken objects.
 * An empty list means no rule applied.
 */
package com.fenvovel.onebox.parser.utils;

import com.fenvovel.address.common.util.Tuple;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.search.searchers.ServiceFactory;
import com.fenvovel.onebox.parser.config.OnboardOneboxSetting;
import com.fenvovel.onebox.parser.datatypes.ParsedToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class HumanTagger {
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

    private static String tagRegexQuery(String query) {
        List<Tuple<Pattern, String>> tupleList = ServiceFactory.getSettingFactory().getOneboxSetting().getHumanRegexList();
        
        // Patterns are tried in list order against the trimmed, lower-cased query. The first full
        // match whose tag is not UNKNOWN tags the whole untrimmed query with that one tag, and
        // later patterns are not tried.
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
            // Segments are split on ';' and then at their first '_', so "Main St_street" becomes
            // token "main st" with tag "STREET". A segment with no '_' is dropped, and a query
            // containing ';' or '_' is also split at those characters.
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

    private static ParsedToken createToken(String token, String tag) {
        ParsedToken t = new ParsedToken();
        // The tag is stored upper-cased because the segment was lower-cased above.
        t.setTag(tag.toUpperCase(Locale.ROOT));
        t.setToken(token);

        return t;
    }
}
