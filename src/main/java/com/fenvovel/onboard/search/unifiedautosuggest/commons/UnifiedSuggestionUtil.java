/*
 * Static string and language helpers for unified suggestions. They test a language against a fixed
 * set, collect admin-stripped queries from dictionary-based understanding, and join strings with a
 * separator. They also compare strings after normalization. Prefix and exact matching both go
 * through normalizeStr and treat an empty normalized form as no match.
 */
package com.fenvovel.onboard.search.unifiedautosuggest.commons;

import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.onboard.commons.analyzers.langs.CommonAnalyzer;
import com.fenvovel.onboard.commons.utils.TokenUtility;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.query.knowledge.cqu.UnifiedSearchTermCandidate;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class UnifiedSuggestionUtil {

    public static final char SPACE = ' ';
    public static final char COMMA = ',';

    /**
     * True only for CHINESE, CHOLON or KOREAN, as parsed from the locale's language code.
     */
    public static boolean isPatternLanguage(Locale locale) {
        ACLanguage lang = ACLanguage.parse(locale.getLanguage());
        if(ACLanguage.CHINESE == lang
                || ACLanguage.CHOLON == lang
                || ACLanguage.KOREAN== lang) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Gathers the distinct queryRemovedAdmin value of each dictionary-based candidate; a null
     * context, a null understanding or a null or empty candidate list yields an empty set.
     */
    public static Set<String> getAllQueryRemovedAdmin(SuggestionContext context) {
        Set<String> adminSet = new HashSet<>();

        if(null != context
                && null != context.getDictBasedQueryUnderstanding()
                && null != context.getDictBasedQueryUnderstanding().getCandidateList()
                && context.getDictBasedQueryUnderstanding().getCandidateList().size() >= 1) {
            for (UnifiedSearchTermCandidate candidate : context.getDictBasedQueryUnderstanding().getCandidateList()) {
                adminSet.add(candidate.getQueryRemovedAdmin());
            }
            // Drops the null entry that candidates without a removed-admin query would have added.
            adminSet.remove(null);
        }

        return adminSet;
    }

    public static enum PatternType{
        SMALL_TO_LARGE, LARGE_TO_SMALL
    }

    /**
     * Same three languages as isPatternLanguage, but takes a raw language string instead of a
     * Locale.
     */
    public static boolean isAsianLanguage(String language) {
        ACLanguage lang = ACLanguage.parse(language);
        if(lang.equals(ACLanguage.CHINESE) || lang.equals(ACLanguage.KOREAN) || lang.equals(ACLanguage
                .CHOLON)) {
            return true;
        }else{
            return false;
        }

    }

    /**
     * Skips null and empty strings and puts the separator only between kept items, so ["a", "",
     * "b"] joined with ',' gives "a,b".
     */
    public static String join (char c, List<String> stringList) {
        StringBuffer sb = new StringBuffer();
        for(String s: stringList) {
            if(s == null || s.length() == 0) {
                continue;
            }
            if(sb.length() > 0) {
                sb.append(c);
            }
            sb.append(s);
        }
        return sb.toString();
    }

    /**
     * Null or empty input, or input that normalizes to empty, returns false before the prefix test
     * runs.
     */
    public static boolean isPrefixMatch(String source, String pattern) {
        if (StringUtils.isEmpty(source) || StringUtils.isEmpty(pattern)){
            return false;
        }
        String str1 = normalizeStr(source);
        String str2 = normalizeStr(pattern);
        if (StringUtils.isEmpty(str1) || StringUtils.isEmpty(str2)){
            return false;
        }
        return str1.startsWith(str2);
    }

    /**
     * Compares the normalized forms; if either side normalizes to empty the result is false, even
     * when both are empty.
     */
    public static boolean isExactMatch(String str1, String str2) {
        str1 = normalizeStr(str1);
        str2 = normalizeStr(str2);
        if (StringUtils.isEmpty(str1) || StringUtils.isEmpty(str2)){
            return false;
        }
        return str1.equals(str2);
    }

    /**
     * Rejoins the tokens from the ICU normalize analyzer with single spaces and trims the result;
     * an IOException returns "", which both matchers treat as a non-match.
     */
    private static String normalizeStr(String str){
        try {
            return StringUtils.join(
                TokenUtility.getTokens("fake", str, CommonAnalyzer.getICUNormalizeAnalyzer()), " "
            ).trim();
        } catch (IOException e) {
            return "";
        }
    }
}
