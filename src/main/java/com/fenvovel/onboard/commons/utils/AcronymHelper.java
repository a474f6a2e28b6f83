/*
 * Builds lowercase initial-letter acronyms for a name by pairing it with a romanized spelling in
 * which each ideograph's syllable starts with an uppercase letter. retrieveAcronyms first
 * normalizes the name with transform and removes delimiters from the spelling with strip. It then
 * walks both strings from the end: runs of ideographs are split into words by the IK analyzer and
 * take one capital per character, while other runs must appear verbatim at the spelling's tail.
 * Partial acronyms are collected along the way and the complete one is added last, which
 * retrieveAcronym relies on.
 */
package com.fenvovel.onboard.commons.utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.apache.lucene.analysis.Analyzer;
import org.wltea.analyzer.dictionary.IKLanguage;
import org.wltea.analyzer.lucene.IKAnalyzer;

/**
 * The type Acronym helper.
 *
 **/
public class AcronymHelper {

    /**
     * Chinese-language IK analyzer used by every call on this instance to split each ideograph run
     * into the words whose initials are recorded.
     */
    private Analyzer analyzer = new IKAnalyzer(IKLanguage.CHI, true);
    /**
     * Working buffer for the acronym, built right to left; each retrieveAcronyms call resets it,
     * so one instance should serve one call at a time.
     */
    private StringBuilder acronym = new StringBuilder();


    /**
     * Strip collection.
     *
     * @param collection the collection
     * @return the collection
     */
    public static Collection<String> strip(Collection<String> collection) {
        // A null collection gives an empty immutable list rather than null.
        if (collection == null) {
            return Collections.emptyList();
        }
        Collection<String> list = new ArrayList<>(collection.size());
        for (final String str : collection) {
            StringBuilder sb = strip(str);
            // Entries made only of delimiters become empty and are dropped, so the result can be
            // shorter than the input.
            if (sb.length() > 0) {
                list.add(sb.toString());
            }
        }
        return list;
    }

    /**
     * Strip string builder.
     *
     * @param string the string
     * @return the string builder
     */
    public static StringBuilder strip(String string) {
        StringBuilder sb = new StringBuilder(string);
        int i = -1;
        while (++i < sb.length()) {
            if (isDelimiter(sb.charAt(i))) {
                // Stepping i back after a deletion rechecks the character that shifted into that
                // slot; e.g. "a, b" loses ',' and then ' ' and becomes "ab".
                sb.deleteCharAt(i--);
            }
        }
        return sb;
    }

    /**
     * Normalizes the name in place: hiragana and katakana are deleted, and the ideographic zero
     * and the Roman numeral one-through-ten code points become the matching ideographic numerals,
     * which then count as ideographs in the acronym walk.
     */
    private StringBuilder transform(StringBuilder sb) {
        int i = -1;
        while (++i < sb.length()) {
            char c = sb.charAt(i);
            if (isKana(c)) {
                sb.deleteCharAt(i--);
            } else {
                switch (c) {
                    case '\u3007':
                        sb.setCharAt(i, '零');
                        break;
                    case '\u2160':
                        sb.setCharAt(i, '一');
                        break;
                    case '\u2161':
                        sb.setCharAt(i, '二');
                        break;
                    case '\u2162':
                        sb.setCharAt(i, '三');
                        break;
                    case '\u2163':
                        sb.setCharAt(i, '四');
                        break;
                    case '\u2164':
                        sb.setCharAt(i, '五');
                        break;
                    case '\u2165':
                        sb.setCharAt(i, '六');
                        break;
                    case '\u2166':
                        sb.setCharAt(i, '七');
                        break;
                    case '\u2167':
                        sb.setCharAt(i, '八');
                        break;
                    case '\u2168':
                        sb.setCharAt(i, '九');
                        break;
                    case '\u2169':
                        sb.setCharAt(i, '十');
                        break;
                }
            }
        }
        return sb;
    }

    /**
     * Retrieve acronym string.
     *
     * @param name   the name
     * @param pinyin the pinyin
     * @return the string
     */
    public String retrieveAcronym(String name, String pinyin) {
        List<String> acronyms = new ArrayList<>();
        retrieveAcronyms(name, pinyin, acronyms);
        // An unmatched spelling leaves the list empty and yields an empty string; otherwise the
        // last entry is the complete acronym.
        return acronyms.isEmpty() ? "" : acronyms.get(acronyms.size() - 1);
    }

    /**
     * Retrieve acronyms.
     *
     * @param name     the name
     * @param pinyin   the pinyin
     * @param acronyms the acronyms
     */
    public void retrieveAcronyms(String name, String pinyin, Collection<String> acronyms) {
        // Any null argument returns at once and leaves the caller's collection untouched.
        if (name == null || pinyin == null || acronyms == null) {
            return;
        }

        int i, j, k;
        try {
            // The caller's collection is cleared first, so its earlier contents are discarded.
            acronyms.clear();
            acronym.setLength(0);

            StringBuilder sbName = transform(new StringBuilder(name));
            i = sbName.length();

            // Delimiters are removed from the spelling so that j moves only over the characters
            // that can be matched.
            StringBuilder sb = strip(pinyin);
            j = sb.length();

            while (i > 0) {
                k = i;
                while (--i >= 0 && isIdeographs(sbName.codePointAt(i)));
                // After the backward scan i rests on the first ideograph of the run ending at k,
                // so i < k means a run [i, k) was found; e.g. for a three-ideograph name, i ends
                // at 0.
                if (++i < k) {
                    List<String> tokens = TokenUtility.getTokens(null, sbName.substring(i, k), analyzer);
                    // walk the tokens from the end, matching the pinyin backwards
                    Collections.reverse(tokens);
                    for (String x : tokens) {
                        k = x.length();
                        // For each character the spelling is scanned backwards to the previous
                        // uppercase letter, whose lowercase form is prepended; too few capitals
                        // drive j below zero, which throws and is handled as a mismatch.
                        for (int t = 0; t < k; ++t) {
                            while (sb.charAt(--j) < 'A' || sb.charAt(j) > 'Z');
                            acronym.insert(0, Character.toLowerCase(sb.charAt(j)));
                        }
                        // For a word of two or more characters, both the acronym before this word
                        // (its first k letters removed) and the acronym including it are recorded;
                        // single-character words add nothing here.
                        if (k > 1) {
                            if (acronym.length() > k) {
                                acronyms.add(acronym.substring(k));
                            }
                            acronyms.add(acronym.toString());
                        }
                    }
                } else {
                    // No ideograph ends at k, so i walks back until a delimiter or ideograph,
                    // leaving [i, k) as a run of other characters.
                    do {
                        i--;
                        char c = sbName.charAt(i);
                        if (isDelimiter(c) || isIdeographs(c)) {
                            i++;
                            break;
                        }
                    } while (i > 0);

                    if (i < k) {
                        String suffix = sbName.substring(i, k);
                        // The run must equal the same number of trailing spelling characters
                        // ignoring case, e.g. name suffix "A1" against a spelling ending in "a1";
                        // anything else throws and ends the walk as a mismatch.
                        if (sb.substring(j - suffix.length(), j).equalsIgnoreCase(suffix)) {
                            acronym.insert(0, suffix.toLowerCase(Locale.ROOT));
                            acronyms.add(acronym.toString());
                            j -= suffix.length();
                        } else {
                            throw new RuntimeException();
                        }
                    } else {
                        // The character before k is a delimiter, so the acronym so far is recorded
                        // and i steps over the delimiter.
                        assert i == k;
                        if (acronym.length() > 0) {
                            acronyms.add(acronym.toString());
                        }
                        i--;
                    }
                }
            }
            // Asserts run only when enabled; otherwise spelling characters left at j > 0 are not
            // checked.
            assert i == 0 && j == 0;
            // The complete acronym is added last; e.g. for "凉水泉" with "Liang ShuiQuan", if the
            // analyzer returns one three-character word, the capitals Q, S and L give "lsq", added
            // once by the word loop and again here.
            acronyms.add(acronym.toString());
        } catch (RuntimeException e) {
            // Index errors from an exhausted spelling and the explicit mismatch both land here,
            // and all partial acronyms are dropped.
            acronyms.clear();
            System.err.println("Unmatched pinyin: " + name + " <-> " + pinyin);
        } catch (IOException e) {
            // A tokenizer IOException keeps whatever acronyms were collected before it.
            e.printStackTrace();
        }
    }

    /**
     * Is ideographs boolean.
     *
     * @param c the c
     * @return the boolean
     */
    public static boolean isIdeographs(int c) {
        // Covers the CJK Unified Ideographs block, Extension A and the Private Use Area.
        return (c >= 0x4e00 && c <= 0x9fff) || (c >= 0x3400 && c <= 0x4dbf) || (c >= 0x0e000 && c <= 0xf8ff);
    }

    /**
     * Is alphabetic boolean.
     *
     * @param c the c
     * @return the boolean
     */
    public static boolean isAlphabetic(int c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
    }

    /**
     * Is kana boolean.
     *
     * @param c the c
     * @return the boolean
     */
    public static boolean isKana(int c) {
        // Hiragana and Katakana blocks.
        return (c >= 0x3040 && c <= 0x309F) || (c >= 0x30A0 && c <= 0x30FF);
    }

    /**
     * Is delimiter boolean.
     *
     * @param c the c
     * @return the boolean
     */
    public static boolean isDelimiter(char c) {
        // ASCII space and punctuation plus the middle dot, the double angle brackets and the
        // ideographic comma.
        switch (c) {
            case ' ':
            case '\u00b7':
            case '|':
            case ',':
            case '(':
            case ')':
            case '\u300a':
            case '\u300b':
            case '.':
            case '\'':
            case '\"':
            case '\u3001':
                return true;
        }
        return false;
    }

    /**
     * Contains ideo graphs boolean.
     *
     * @param str the str
     * @return the boolean
     */
    public static boolean containsIdeoGraphs(String str) {
        if (str != null && !str.isEmpty()) {
            for (int i = 0; i < str.length(); ++i) {
                // The index steps by char, so a supplementary code point is also tested at its low
                // surrogate, which lies outside every accepted range.
                if (isIdeographs(str.codePointAt(i))) {
                    return true;
                }

            }
        }
        return false;
    }

    /**
     * Contains alphabetic boolean.
     *
     * @param str the str
     * @return the boolean
     */
    public static boolean containsAlphabetic(String str) {
        if (str != null && !str.isEmpty()) {
            for (int i = 0; i < str.length(); ++i) {
                if (isAlphabetic(str.codePointAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Main.
     *
     * @param args the args
     */
    public static void main(String[] args) {
        // Prints the acronym for a sample name and spelling.
        AcronymHelper aw = new AcronymHelper();
        System.out.println(
                aw.retrieveAcronym("凉水泉", "Liang ShuiQuan"));
    }
}
