/*
 * Strips preposition words out of street names using a regex built per country and language from a
 * knowledge repository. getNoPrepositionName asks createRegex for a pattern. On a cache miss
 * createRegex picks a repository, collects root and alias words with getPrepositionWords, and
 * builds the alternation with the list overload. Built patterns are cached by country, then by
 * language key. NO_KNOWLEDGE is returned without being cached, so a country with no preposition
 * data is looked up again on every call.
 */
package com.fenvovel.onboard.index.address.v2.util;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.helper.StringHelper;
import com.fenvovel.search.knowledge.KnowledgeRepository;
import com.fenvovel.search.knowledge.KnowledgeRepositoryFactory;
import com.fenvovel.search.knowledge.datatype.Alias;
import com.fenvovel.search.knowledge.datatype.RootAliasContainer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class PrepositionWrodHelper
{

    /**
     * Maps each country to a map from language key to regex; the language key is "No" when no
     * language is given.
     */
    private static Map<ACCountry, Map<String, String>> countryRegexCache = new HashMap<>();

    private static final String NO_KNOWLEDGE = "NO_KNOWLEDGE";

    /**
     * Returns streetName unchanged when there is no pattern; otherwise each matched word is
     * deleted together with one adjoining space, e.g. "Rua de Paz" with the word "de" becomes "Rua
     * Paz".
     */
    public static String getNoPrepositionName(ACCountry country, ACLanguage language, String streetName)
    {
        String reg = createRegex(country, language);
        if (StringUtils.isEmpty(reg) || reg.equals(NO_KNOWLEDGE))
        {
            return streetName;
        }
        return streetName.replaceAll(reg, "");
    }
    private static String createRegex(ACCountry country, ACLanguage language)
    {
        String lang = (language == null) ? "No" : language.getLanguage();
        Map<String, String> langRegMap = countryRegexCache.get(country);
        if (langRegMap == null)
        {
            langRegMap = new HashMap<>();
            countryRegexCache.put(country, langRegMap);
        }
        String regex = langRegMap.get(lang);
        if (StringUtils.isNotEmpty(regex))
        {
            return regex;
        }

        KnowledgeRepository repo = getKnowledgeRepository(country, language);
        Set<String> delimiterList = getPrepositionWords(repo);
        if (CollectionUtils.isEmpty(delimiterList))
        {
            return NO_KNOWLEDGE;
        }
        regex = createRegex(new ArrayList<String>(delimiterList));
        langRegMap.put(lang, regex);
        return regex;
    }

    /**
     * Prefers the repository for country plus language, and falls back to the country-only
     * repository when the language is null or no repository exists for it.
     */
    private static KnowledgeRepository getKnowledgeRepository(ACCountry country, ACLanguage language)
    {
        KnowledgeRepository repo = null;
        if (language != null)
        {
            repo = KnowledgeRepositoryFactory.getKnowledgeRepository(country.getIso3Name(), language.getLanguage());
        }
        if (repo == null)
        {
            repo = KnowledgeRepositoryFactory.getKnowledgeRepository(country.getIso3Name());
        }
        return repo;
    }

    /**
     * Returns null, not an empty set, when the repository has no preposition list. Otherwise it
     * returns each root and alias in both raw and punctuation-stripped form; the set drops the
     * duplicate when stripping changes nothing.
     */
    private static Set<String> getPrepositionWords(KnowledgeRepository knowledgeRepo)
    {
        Set<String> prepositionWords = new HashSet<>();

        List<RootAliasContainer> genericList = knowledgeRepo.getPrepositionGenericList();
        if (CollectionUtils.isEmpty(genericList))
        {
            return null;
        }
        for (RootAliasContainer container : genericList)
        {
            prepositionWords.add(container.getRoot());

            prepositionWords.add(StringHelper.removeConditionPunctuation(container.getRoot()));

            for (Alias alias : container.getAliasList())
            {
                prepositionWords.add(alias.getAliasName());
                prepositionWords.add((StringHelper.removeConditionPunctuation(alias.getAliasName())));
            }
        }
        return prepositionWords;
    }

    /**
     * Sorting longest first, with ties in reverse natural order, makes the alternation try a
     * longer word before any shorter word that is its prefix, e.g. "del" before "de".
     */
    protected static String createRegex(List<String> delimiterList)
    {
        Collections.sort(delimiterList, new Comparator<String>()
        {
            @Override
            public int compare(String o1, String o2)
            {
                if (o2.length() != o1.length())
                {
                    return o2.length() - o1.length();
                }
                // equal, compare words
                return o2.compareTo(o1);
            }
        });

        String joinStr = StringUtils.join(delimiterList, "|").toLowerCase(Locale.ROOT);
        // regex escape
        String[] regexSpecialChars = { ".", "*", "[", "]", "(", ")", "?", "{", "}" };
        for (String s : regexSpecialChars)
        {
            // Each listed character gets a backslash, so a word such as "st." matches a literal
            // dot instead of any character.
            joinStr = joinStr.replace(s, "\\" + s);

        }

        // The first branch needs whitespace before the word and whitespace or the end after it.
        // The second needs the start or whitespace before and whitespace after. A string that is
        // only the word, with no spaces, is therefore never matched.
        return "\\s(" + joinStr + ")(?!\\S)|(?<!\\S)(" + joinStr + ")\\s";
    }
}
