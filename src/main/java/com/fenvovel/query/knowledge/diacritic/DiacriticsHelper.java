/*
 * Converts between diacritic letters and their plain-letter replacements (for example German 'ü'
 * and "ue"), either for one language or across all languages. The singleton constructor reads
 * tab-separated language, letter and replacement rows from "search/diacritics.properties". If that
 * resource is missing or reading it throws, a built-in table is used instead. Every load ends by
 * rebuilding two derived maps from the forward map: a reverse map per language and one universal
 * reverse map. normalizeName uses the forward map. The reverseMapping overloads use the reverse
 * maps and feed the shared Map-based overload, which does the replacement.
 */
package com.fenvovel.query.knowledge.diacritic;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.search.commons.util.SearchResourceLoader;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

/**
 * This is an helper class to normalize or revert diacritic characters .
 */
public class DiacriticsHelper {

    /**
     * Created eagerly during class initialization, so the resource is read once, before the first
     * getInstance call.
     */
    private static DiacriticsHelper instance = new DiacriticsHelper();

    /**
     * Forward map keyed by upper-case language code, mapping each letter to its replacement
     * string.
     */
    private Map<String, Map<Character, String>> discriticsMappingByLanguage = new HashMap<String, Map<Character, String>>();

    /**
     * Inverse of the forward map per language, replacement string to letter. It is reassigned
     * after every load.
     */
    private Map<String, Map<String, Character>> discriticsReverseMappingByLanguage = new HashMap<String, Map<String, Character>>();

    /**
     * Merges all languages' reverse entries. When two languages share a replacement (GER 'ö' and
     * NOR 'ø' both use "oe"), the letter kept depends on HashMap iteration order.
     */
    private Map<String, Character> universalReverseMapping = new HashMap<String, Character>();

    public static DiacriticsHelper getInstance() {
        return instance;
    }

    private DiacriticsHelper() {
        loadDiscriticsMapping();
    }

    /**
     * The clear runs first so that any rows added by a file read that failed partway are dropped
     * before the built-in entries go in. Unlike file rows, these entries include upper-case
     * letters.
     */
    private void loadStaticLetterMapping() {
        discriticsMappingByLanguage.clear();

        HashMap<Character, String> letterMap = new HashMap<Character, String>();
        discriticsMappingByLanguage.put("GER", letterMap);
        letterMap.put('ü', "ue");
        letterMap.put('ä', "ae");
        letterMap.put('ö', "oe");
        letterMap.put('Ü', "Ue");
        letterMap.put('Ä', "Ae");
        letterMap.put('Ö', "Oe");

        letterMap = new HashMap<Character, String>();
        discriticsMappingByLanguage.put("DUT", letterMap);
        letterMap.put('ÿ', "ij");

        letterMap = new HashMap<Character, String>();
        discriticsMappingByLanguage.put("NOR", letterMap);
        letterMap.put('å', "aa");
        letterMap.put('Å', "Aa");
        letterMap.put('ø', "oe");
        letterMap.put('Ø', "Oe");

        letterMap = new HashMap<Character, String>();
        discriticsMappingByLanguage.put("DAN", letterMap);
        letterMap.put('å', "aa");
        letterMap.put('ø', "oe");
        letterMap.put('Ø', "Oe");
        letterMap.put('Å', "Aa");

        discriticsReverseMappingByLanguage = getReverseMapping(discriticsMappingByLanguage);

        universalReverseMapping = getUniversalReverseMapping(discriticsMappingByLanguage);
    }

    /**
     * Inverts each language's map. If two letters in one language had the same replacement, only
     * one of them would survive.
     */
    private Map<String, Map<String, Character>> getReverseMapping(Map<String, Map<Character, String>> mapping) {
        Map<String, Map<String, Character>> reverseMapping = new HashMap<String, Map<String, Character>>();
        for (String language : mapping.keySet()) {
            HashMap<String, Character> letterMap = new HashMap<String, Character>();
            Map<Character, String> oringinalMap = mapping.get(language);
            reverseMapping.put(language, letterMap);
            for (Map.Entry<Character, String> entry : oringinalMap.entrySet()) {
                letterMap.put(entry.getValue(), entry.getKey());
            }
        }

        return reverseMapping;
    }

    private Map<String, Character> getUniversalReverseMapping(Map<String, Map<Character, String>> mapping) {
        Map<String, Character> reverseMapping = new HashMap<String, Character>();

        for (Iterator<String> languages = mapping.keySet().iterator(); languages.hasNext();) {
            String curLanguage = languages.next();
            Map<Character, String> oringinalMap = mapping.get(curLanguage);
            for (Map.Entry<Character, String> entry : oringinalMap.entrySet()) {
                reverseMapping.put(entry.getValue(), entry.getKey());
            }
        }

        return reverseMapping;
    }

    /**
     * The derived maps are rebuilt only after every line has been read. An exception anywhere in
     * the read sends control to the static fallback instead.
     */
    private void loadDiscriticsMapping() {
        InputStream inStream = SearchResourceLoader.getResourceAsStream("search/diacritics.properties");
        if (null != inStream) {
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(inStream, "UTF-8"));
                String line = null;
                while ((line = reader.readLine()) != null) {
                    // Only lines starting with "#" count as comments. A blank line splits into one
                    // item and is dropped by the length check.
                    if (line.startsWith("#")) {
                        continue;
                    }
                    String[] items = line.split("\t");
                    // the item is formated as follows: language, diacritic character, replacement
                    if (items.length != 3) {
                        continue;
                    }

                    // Language codes are upper-cased here so that lookups, which also upper-case,
                    // match regardless of the case used in the file.
                    Map<Character, String> letterMapping = discriticsMappingByLanguage.get(items[0]
                            .toUpperCase(Locale.ROOT));
                    if (null == letterMapping) {
                        letterMapping = new HashMap<Character, String>();
                        discriticsMappingByLanguage.put(items[0].toUpperCase(Locale.ROOT), letterMapping);
                    }
                    // Only the first character of the letter column is kept. The letter and the
                    // replacement are both lowercased, so a letter loaded from the file only
                    // matches lower-case input in normalizeName.
                    letterMapping.put(items[1].toLowerCase(Locale.ROOT).charAt(0),
                            items[2].toLowerCase(Locale.ROOT));
                }
                discriticsReverseMappingByLanguage = getReverseMapping(discriticsMappingByLanguage);
                universalReverseMapping = getUniversalReverseMapping(discriticsMappingByLanguage);

            } catch (Exception ex) {
                loadStaticLetterMapping();
            } finally {
                IOUtils.closeQuietly(inStream);
            }
        } else {
            loadStaticLetterMapping();
        }
    }

    /**
     * Check if this language may have Diacritics characters. Some languages may have NO Diacritics.
     * 
     * @param language ISO3 language code
     * @return may exist Diacritics characters or not
     */
    public boolean mayHaveDiacriticsChars(String language) {
        // Returns true only when the upper-cased code has a forward map, whether it came from the
        // file or the static table.
        if (StringUtils.isEmpty(language)) {
            return false;
        }

        language = language.toUpperCase(Locale.ROOT);
        return this.discriticsMappingByLanguage.containsKey(language);
    }

    /**
     * Check if this name may have Diacritics characters.
     */
    public boolean hasDiacriticsChars(String language, String name) {
        // Looks for replacement strings (reverse-map keys), not diacritic letters, and ignores
        // case. With GER loaded, "Mueller" contains "ue" and returns true.
        if (StringUtils.isEmpty(name)) {
            return false;
        }

        // An empty language searches the universal map. An unknown language finds no map and
        // returns false.
        if (StringUtils.isEmpty(language)) {
            for (Iterator<String> letters = this.universalReverseMapping.keySet().iterator(); letters.hasNext();) {
                String curLetter = letters.next();
                if (StringUtils.containsIgnoreCase(name, curLetter)) {
                    return true;
                }
            }
        } else {
            Map<String, Character> languageMapping = this.discriticsReverseMappingByLanguage.get(language
                    .toUpperCase(Locale.ROOT));
            if (null != languageMapping) {
                for (Iterator<String> letters = languageMapping.keySet().iterator(); letters.hasNext();) {
                    String curLetter = letters.next();
                    if (StringUtils.containsIgnoreCase(name, curLetter)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    public String normalizeName(String name, String language) {
        if (StringUtils.isEmpty(name) || StringUtils.isEmpty(language)) {
            return name;
        }

        Map<Character, String> mapping = this.discriticsMappingByLanguage
                .get(language.toUpperCase(Locale.ROOT));
        if (mapping != null) {
            boolean found = false;
            // The first pass only checks whether any character is mapped. When none is, the method
            // returns the same name instance without building a new string.
            for (char c : name.toCharArray()) {
                if (mapping.containsKey(c)) {
                    found = true;
                }
            }
            if (found) {
                StringBuffer output = new StringBuffer();
                // Replaces character by character with a case-sensitive lookup. With GER loaded,
                // "Müller" becomes "Mueller".
                for (char c : name.toCharArray()) {
                    if (mapping.containsKey(c)) {
                        output.append(mapping.get(c));
                    } else {
                        output.append(c);
                    }
                }
                return output.toString();
            }
        }

        return name;
    }

    /**
     * Returns the reverse mapping result of the first country language that changes the name, or the name itself.
     */
    public String reverseMapping(String name, ACCountry country) {
        // Tries the country's languages in order. A result that is empty, or that differs from the
        // name only in case, does not count as a change, and the loop moves on to the next
        // language.
        for (ACLanguage curLanguage : country.getLanguages()) {
            String language = curLanguage.getLanguage();
            String reverseMapping = reverseMapping(name, language);
            if (StringUtils.isNotEmpty(reverseMapping) && !reverseMapping.equalsIgnoreCase(name)) {
                return reverseMapping;
            }
        }
        return name;
    }

    public String reverseMapping(String name, String language) {
        if (StringUtils.isEmpty(name) || StringUtils.isEmpty(language)) {
            return name;
        }

        // For a language with no reverse map, the mapping passed on is null, and the shared
        // overload then returns an empty string.
        return reverseMapping(discriticsReverseMappingByLanguage.get(language.toUpperCase(Locale.ROOT)), name);
    }

    public String reverseMapping(String str) {
        if (StringUtils.isEmpty(str)) {
            return str;
        }

        // Uses replacements from every language, so an ambiguous key such as "oe" resolves to
        // whichever letter the universal map kept.
        return reverseMapping(universalReverseMapping, str);
    }

    public String reverseMapping(Map<String, Character> mapping, String input) {
        if (StringUtils.isEmpty(input)) {
            return input;
        }

        StringBuffer buffer = new StringBuffer();

        // A null mapping skips all work, so the empty buffer is returned.
        if (null != mapping) {
            Map<Integer, String> indexReplaceList = new HashMap<Integer, String>();

            // Record all need to be replaced index
            for (String key : mapping.keySet()) {
                // Finds non-overlapping occurrences of each key with a case-sensitive search. A
                // later key found at the same index overwrites the earlier record.
                int index = input.indexOf(key);
                int forDefectCount = 0;
                // forDefectCount caps the loop at input length plus one rounds.
                while (index != -1 && forDefectCount <= input.length()) {
                    String value = String.valueOf(mapping.get(key).charValue());
                    // Records the letter and the source length for the occurrence, joined by "_",
                    // so the second pass knows how many characters to skip.
                    indexReplaceList.put(index, value + "_" + key.length());// Index as key, replacement character and
                                                                            // source length as value
                    index = input.indexOf(key, index + key.length());
                    forDefectCount++;
                }
            }

            char[] inputChars = input.toCharArray();
            // With NOR and input "Aaroe", index 0 holds "Å_2" and index 3 holds "ø_2". Output is
            // "Å", then 'r', then "ø", giving "Årø".
            for (int i = 0; i < inputChars.length; i++) {
                String curChar = String.valueOf(input.charAt(i));
                if (indexReplaceList.containsKey(i)) {
                    // when index need to be replaced, will append replace value in buffer;
                    String[] split = indexReplaceList.get(i).split("_");
                    String value = split[0];
                    int length = Integer.valueOf(split[1]);
                    buffer.append(value);
                    // Together with the loop's own i++, this skips the rest of the matched source.
                    // A recorded index that falls inside an earlier match is never visited.
                    i += length - 1;
                } else {
                    buffer.append(curChar);
                }
            }
        }

        return buffer.toString();
    }

}
