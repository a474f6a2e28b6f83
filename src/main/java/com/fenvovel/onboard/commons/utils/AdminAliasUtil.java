/*
 * Produces alternative spellings for administrative area names. A South Korean name made of two
 * halves, each a name followed by a type suffix, written in Korean or romanized form, yields each
 * half and the two halves swapped. getAdminAlias merges these with city aliases from CityAliasUtil
 * into one set. Both patterns are compiled once in the static block before any method can use
 * them.
 */
package com.fenvovel.onboard.commons.utils;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.onboard.index.knowledge.cityalias.CityAliasUtil;
import com.fenvovel.search.knowledge.KnowledgeRepository;
import com.fenvovel.search.knowledge.datatype.Alias;
import com.fenvovel.search.knowledge.datatype.RootAliasContainer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * The type admin alias util
 *
 **/
public class AdminAliasUtil {
    private static Pattern ADMIN_NAME_PATTERN_KOR;
    private static Pattern ADMIN_NAME_PATTERN_ENG;

    static {
        initPattern();
    }

    public static List<String> getKRAdminAlias(ACCountry country, String adminName) {
        List<String> alias = new ArrayList<>();
        if (!ACCountry.SOUTH_KOREA.equals(country)) {
            return alias;
        }

        String part1 = "";
        String part2 = "";
        // The Korean pattern is tried first; its groups 1 and 5 are the two whole halves, each a
        // name plus a suffix such as 시 or 동.
        Matcher matcher = ADMIN_NAME_PATTERN_KOR.matcher(adminName);

        if (matcher.matches()) {
            part1 = matcher.group(1);
            part2 = matcher.group(5);
        } else {
            // The romanized pattern has a separator group between name and type, which shifts the
            // second half to group 6.
            matcher = ADMIN_NAME_PATTERN_ENG.matcher(adminName);
            if (matcher.matches()) {
                part1 = matcher.group(1);
                part2 = matcher.group(6);
            }
        }

        // Both halves are non-empty whenever a pattern matches, so this empty result means neither
        // pattern matched.
        if (StringUtils.isEmpty(part1) && StringUtils.isEmpty(part2)) {
            return alias;
        }

        StringBuilder sb = new StringBuilder();
        sb.append(part2).append(" ").append(part1);

        // E.g. "Abc-si Def-dong" gives "Abc-si", "Def-dong" and "Def-dong Abc-si".
        alias.add(part1);
        alias.add(part2);
        alias.add(sb.toString());
        return alias;
    }

    public static List<String> getKRAdminAlias(ACCountry country, String adminName, List<String> officialNames) {
        List<String> alias = getKRAdminAlias(country, adminName);
        if (CollectionUtils.isEmpty(officialNames)) {
            return alias;
        }

        List<String> result = new ArrayList<>();
        for (String str : alias) {
            // Aliases already among the official names are dropped; a null or empty officialNames
            // list keeps all three.
            if (officialNames.contains(str)) {
                continue;
            }
            result.add(str);
        }
        return result;
    }

    public static Set<String> getAdminAlias(ACCountry country, String adminName, List<String> officialNames) {
        // A HashSet removes duplicates between the two sources and keeps no order.
        Set<String> alias = new HashSet<>();

        List<String> cityAlias = CityAliasUtil.getCityAliasNames(country, adminName);
        if (CollectionUtils.isNotEmpty(cityAlias)) {
            alias.addAll(cityAlias);
        }

        List<String> krAdminAlias = getKRAdminAlias(country, adminName, officialNames);
        if (CollectionUtils.isNotEmpty(krAdminAlias)) {
            alias.addAll(krAdminAlias);
        }

        return alias;
    }

    private static void initPattern() {
        String s = "(.+?)";
        // Inside the character class the pipe is literal, so a whitespace character, '|' or '-'
        // each count as a separator.
        String delimiter = "([\\s|-])";
        // Patterns are compiled without flags, so only lowercase romanized types are recognized.
        String adminTypeEng =
                "(village of|towne ctr|town ship|villages|township|district|zentrum|village|town of|villge|county|"
                        + "state|myeon|zone|vill|town|dong|city|vge|twp|gun|eup|cty|cen|si|ri|gu|do)";
        String adminTypeKor = "(읍|시|면|리|동|도|군|구)";

        String patternENG =
                "(" + s + delimiter + adminTypeEng + ")" + delimiter + "(" + s + delimiter + adminTypeEng + ")";
        StringBuilder sbKor = new StringBuilder();
        sbKor.append("(").append(s).append(adminTypeKor).append(")").append(delimiter).append("(").append(s)
                .append(adminTypeKor).append(")");

        ADMIN_NAME_PATTERN_KOR = Pattern.compile(sbKor.toString());
        ADMIN_NAME_PATTERN_ENG = Pattern.compile(patternENG);
    }

    /**
     * Builds a regex alternation from every city suffix root and alias in the knowledge
     * repository, lowercased and with common metacharacters escaped.
     */
    private static String getAdminTypePattern(KnowledgeRepository searchKnowledge) {
        List<RootAliasContainer> adminTypes = searchKnowledge.getCitySuffixList();
        Set<String> names = new HashSet<>();
        for (RootAliasContainer type : adminTypes) {
            names.add(type.getRoot());
            for (Alias alias : type.getAliasList()) {
                names.add(alias.getAliasName());
            }
        }
        List<String> nameList = new ArrayList<>(names);

        // Putting longer names first makes the alternation try a long suffix before a shorter one
        // it contains, and the tie-break gives a fixed order despite the HashSet.
        Collections.sort(nameList, new Comparator<String>() {
            @Override
            public int compare(String s1, String s2) {
                // longer names first
                if (s2.length() != s1.length()) {
                    return s2.length() - s1.length();
                }
                // then reverse alphabetical order
                return s2.compareTo(s1);
            }
        });

        String pattern = StringUtils.join(nameList, "|").toLowerCase(Locale.ROOT);

        // escape special regular expression regx
        String[] regx = {".", "*", "[", "]", "(", ")", "?", "{", "}"};
        // Each listed metacharacter gets a backslash, e.g. "st." becomes "st\.".
        for (String s : regx) {
            pattern = pattern.replace(s, "\\" + s);
        }

        return "(" + pattern + ")";
    }
}
