/*
 * Static helpers for normalizing and classifying address text; no instance is needed and no
 * mutable state is shared, only constant character sets and compiled patterns. The main path is
 * cleanUp, which runs a fixed chain: strip a leading byte-order mark, drop bracketed parts, turn
 * noise characters into '|', collapse punctuation runs, fix apostrophes, resolve '/', '.' and '\',
 * then expand a few symbols. The order matters because each step relies on the one before, for
 * example brackets must go before '(' and ')' become '|'. The other methods are standalone:
 * ordinal stripping, a digit-masked door pattern, Chinese numeral conversion, lat/lon parsing,
 * ASCII folding and character-class predicates.
 */
package com.fenvovel.address.common.helper;

import java.nio.charset.Charset;
import java.util.Collection;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.fenvovel.onboard.commons.utils.chinalib.helper.ChineseNumberHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.CharUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.analysis.miscellaneous.ASCIIFoldingFilter;

public class StringHelper {

    /**
     * In cleanUp each of these characters is mapped to '|'; removeAllSpacialCharactors deletes
     * them instead, together with space and comma.
     */
    private static final String REMOVE_CHARS = "`~!$%^*()_+={}[]|:;\"<>?\t\n\r\f";

    /**
     * Same length as REMOVE_CHARS so that replaceChars maps every listed character to '|' rather
     * than deleting the ones past the end of the replacement string.
     */
    private static final String REMOVE_REPLACE = StringUtils.repeat("|", REMOVE_CHARS.length());
    private static final String USEFUL_PUNCTUATIONS = "'#@&/-";
    public static final String REMOVED_PUNCTUATIONS = "'";
    /**
     * Pairs with REPLACED_CHAR by index; "&amp" comes before "&" because replaceEach prefers the
     * earlier search string when two match at the same position, so the entity is replaced whole.
     */
    public static final String[] BE_REPLACED_CHAR = { "&amp", "#", "@", "&", "\u00bd", "\\" };
    public static final String[] REPLACED_CHAR = { " & ", " # ", " @ ", " & ", "1/2", "/" };
    /**
     * The index in this string is a punctuation mark's rank when removeExtraPunctuations merges a
     * run: '|' ranks lowest and '-' highest, and marks not listed get -1, below everything.
     */
    private static final String PUNCTUATION_SEQUENCE = "|" + "./'&@#-";

    public static final String CONDITION_PUNCTUATIONS = "/.\\";

    /**
     * Without the UNICODE_CHARACTER_CLASS flag \p{Alpha} matches ASCII letters only, and because
     * '.' stops at line terminators, a string with a newline does not match.
     */
    public static final Pattern CONTAIN_CHAR_PATTERN = Pattern.compile("^.*\\p{Alpha}.*$");

    /**
     * clean up strings.
     */
    public static String cleanUp(String orinalStr) {
        // Null and empty input come back unchanged.
        if (StringUtils.isEmpty(orinalStr)) {
            return orinalStr;
        }
        String result = orinalStr;
        // removeFFFE turns whitespace-only input into "", so such input leaves cleanUp as an empty
        // string.
        result = removeFFFE(result);
        result = removeBracket(result);
        // Noise characters become '|', the lowest-ranked mark, so the next step folds them into
        // neighbouring punctuation or drops them.
        result = StringUtils.replaceChars(result, REMOVE_CHARS, REMOVE_REPLACE);
        result = removeExtraPunctuations(result);
        result = removeInvalidApostrophe(result);
        result = removeConditionPunctuation(result);

        // Runs after removeConditionPunctuation, so a '\' kept between digits ends up as '/':
        // "12\5" gives "12/5".
        result = StringUtils.replaceEach(result, BE_REPLACED_CHAR, REPLACED_CHAR);

        result = result.trim();

        return result;
    }

    // remove "'" for numbers like ab 1'2
    private static String removeInvalidApostrophe(String data) {
        // Leading and trailing apostrophes are skipped and so dropped; for an empty string
        // rightPos is -1 and the result is "".
        int leftPos = 0;
        while (leftPos < data.length() && data.charAt(leftPos) == '\'') {
            leftPos++;
        }
        int rightPos = data.length() - 1;
        while (rightPos >= 0 && data.charAt(rightPos) == '\'') {
            rightPos--;
        }
        StringBuilder result = new StringBuilder();
        for (int i = leftPos; i <= rightPos; i++) {
            // The neighbours i - 1 and i + 1 are read only strictly inside the kept range, so they
            // never fall outside the string; e.g. "ab 1'2" gives "ab 1 2" while "'O'Brien'" gives
            // "O'Brien".
            if (i == leftPos || i == rightPos) {
                result.append(data.charAt(i));
            } else {
                if (data.charAt(i) == '\'') {
                    if (CharUtils.isAsciiNumeric(data.charAt(i - 1))
                            || CharUtils.isAsciiNumeric(data.charAt(i + 1))) {
                        result.append(' ');
                    } else {
                        result.append(data.charAt(i));
                    }
                } else {
                    result.append(data.charAt(i));
                }
            }
        }
        return result.toString();
    }

    /*
     * Replace '/', '.' and '\' with a space unless they stand between two digits
     */
    public static String removeConditionPunctuation(String str) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < str.length(); i++) {
            if (CONDITION_PUNCTUATIONS.indexOf(str.charAt(i)) < 0) {
                sb.append(str.charAt(i));
            } else {
                // The left-hand test reads the last output character, not the input, so after an
                // earlier replacement the digit check sees a space: "1./2" gives "1 2", while
                // "12.5 St." gives "12.5 St".
                if (i > 0 && i < str.length() - 1 && sb.length() > 0
                        && CharUtils.isAsciiNumeric(sb.charAt(sb.length() - 1))
                        && CharUtils.isAsciiNumeric(str.charAt(i + 1))) {
                    sb.append(str.charAt(i));
                } else {
                    // A mark at the very start or end is dropped rather than turned into a space;
                    // the final replaceAll then collapses runs of two or more whitespace
                    // characters.
                    if (!(sb.length() == 0) && !(i == str.length() - 1)) {
                        sb.append(" ");
                    }
                }
            }
        }
        return sb.toString().trim().replaceAll("\\s{2,}", " ");
    }

    public static String removeFirstPunction(String str) {
        if (StringUtils.isEmpty(str)) {
            return str;
        }
        int i = 0;
        for (i = 0; i < str.length(); i++) {
            // Only marks in PUNCTUATION_SEQUENCE are skipped; a space stops the scan, so " -12"
            // keeps the hyphen and returns "-12" after trimming, while "-#12 Main" gives "12
            // Main".
            if (PUNCTUATION_SEQUENCE.indexOf(str.charAt(i)) == -1) {
                break;
            }
        }
        return str.substring(i).replaceAll("\\s{2,}", " ").trim();
    }

    public static String removeExactSpace(String str) {
        // Collapses whitespace runs to one space without trimming.
        return str.replaceAll("\\s{2,}", " ");
    }

    public static String removeFFFE(String str) {
        if (StringUtils.isBlank(str)) {
            return "";
        }
        // Only one leading U+FEFF is removed; any others are left in place.
        if (str.length() > 0 && str.charAt(0) == '\uFEFF') {
            str = str.substring(1);
        }
        return str;
    }

    public static String join(Collection<String> collection) {
        return join(collection, "");
    }

    public static String join(Collection<String> collection, String delimiter) {
        if (CollectionUtils.isEmpty(collection)) {
            return "";
        }
        StringBuilder joinString = new StringBuilder();
        // The delimiter follows every element, including the last; trim() only removes it when it
        // is whitespace, so a "," delimiter leaves a trailing comma.
        for (String str : collection) {
            joinString.append(str).append(delimiter);
        }
        return joinString.toString().trim();
    }

    public static String removeAllBlank(String input) {
        if (StringUtils.isBlank(input)) {
            return "";
        }
        return StringUtils.deleteWhitespace(input);
    }

    public static String removeTag(String str) {
        if (StringUtils.isEmpty(str)) {
            return "";
        }
        // Keeps the text before the first ':', trimmed: "Home: 12 Main St" gives "Home", and ":x"
        // gives "".
        String[] names = StringUtils.splitPreserveAllTokens(str, ":");
        if (names.length < 1) {
            return StringUtils.trimToEmpty(str);
        }
        return StringUtils.trimToEmpty(names[0]);
    }

    /**
     * Remove bracket, example: (Alpha) XXX  or  XXX (Alpha)
     */
    public static String removeBracket(String str) {
        // Strings under five characters are returned untouched.
        if (StringUtils.isEmpty(str) || str.length() < 5) {
            return str;
        }
        int head = str.indexOf("(");
        if (head < 0) {
            return str;
        }
        int tail = -1;
        for (int i = head + 1; i < str.length(); i++) {
            // A later '(' before the first ')' moves head forward, so the innermost pair is
            // removed first; with no ')' after head, tail stays -1 and the text is returned as it
            // is.
            if (str.charAt(i) == '(') {
                head = i;
            }
            if (str.charAt(i) == ')') {
                tail = i;
                break;
            }
        }
        if (tail <= head) {
            return str;
        }
        // A bracket spanning the whole string, such as "(Alpha)", is kept; otherwise the pair is
        // replaced by a space and the method recurses to remove any further pairs, e.g. "Main St
        // (Rear)" gives "Main St  ".
        if (tail == str.length() - 1 && head == 0) {
            return str;
        } else {
            return removeBracket(str.substring(0, head) + " " + str.substring(tail + 1));
        }
    }

    /**
     * A hash that agrees with equalsIgnoreCase: case is folded per code point the same way.
     */
    public static int caseInsensitiveHash(String s) {
        int h = 0;
        for (int i = 0; i < s.length(); ) {
            int cp = s.codePointAt(i);
            // Folding to upper and then lower case maps both cases to one value; the loop steps by
            // code point, and the 31-multiplier overflow wraps as in String.hashCode, so "Ab" and
            // "ab" both give 3105.
            h = 31 * h + Character.toLowerCase(Character.toUpperCase(cp));
            i += Character.charCount(cp);
        }
        return h;
    }

    /**
     * count spaces
     */
    public static int countSpaces(String str) {
        int num = 0;
        for (int i = 0; i < str.length(); i++) {
            if (str.charAt(i) == ' ') {
                ++num;
            }
        }
        return num;
    }

    public static int countTokens(String str) {
        // Counts only ' ', so "" gives 1 and "a  b" gives 3.
        return countSpaces(str) + 1;
    }

    /**
     * whether the specified character is ASCII punctuations
     */
    public static boolean isPunctuation(char c) {
        // Any ASCII non-letter, non-digit counts, including space, tab and control characters.
        if (CharUtils.isAscii(c) && !CharUtils.isAsciiAlphanumeric(c)) {
            return true;
        }
        return false;
    }

    /**
     * Collapse runs of punctuation into a single mark, dropping leading ones
     * and keeping the highest ranked mark of PUNCTUATION_SEQUENCE
     */
    public static String removeExtraPunctuations(String str) {
        if (StringUtils.isEmpty(str)) {
            return str;
        }
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < str.length(); i++) {
            if (isPunctuation(str.charAt(i))) {
                // A space is kept only after a non-punctuation character or an apostrophe, so
                // leading spaces and spaces after other marks vanish.
                if (str.charAt(i) == ' ') {
                    if (result.length() != 0
                            && (!isPunctuation(result.charAt(result.length() - 1)) || result
                                    .charAt(result.length() - 1) == '\'')) {
                        result.append(str.charAt(i));
                    }
                } else {
                    if (result.length() != 0) {
                        // A mark replaces a preceding space: "A - B" gives "A-B".
                        if (result.charAt(result.length() - 1) == ' ') {
                            result.deleteCharAt(result.length() - 1);
                            result.append(str.charAt(i));
                        } else if (isPunctuation(result.charAt(result.length() - 1))) {
                            // In a run only the highest-ranked mark survives: "A.-B" gives "A-B",
                            // while "A--B" keeps one hyphen.
                            if (PUNCTUATION_SEQUENCE.indexOf(result.charAt(result.length() - 1)) < PUNCTUATION_SEQUENCE
                                    .indexOf(str.charAt(i))) {
                                result.deleteCharAt(result.length() - 1);
                                result.append(str.charAt(i));
                            }
                        } else {
                            // A mark directly after a letter or digit is dropped when it is the
                            // last input character; leading marks are dropped because result is
                            // still empty.
                            if (i != str.length() - 1) {
                                result.append(str.charAt(i));
                            }
                        }
                    }
                }
            } else {
                result.append(str.charAt(i));
            }
        }
        return result.toString();
    }

    public static String replaceOrderNumberInSentence(String str) {
        if (StringUtils.isEmpty(str)) {
            return str;
        }
        StringBuilder result = new StringBuilder();
        result.append(str.charAt(0));
        int i = 1;
        while (i < str.length()) {
            // The digit test reads the output, so a digit kept earlier decides whether the next
            // two letters are an ordinal suffix.
            if (CharUtils.isAsciiNumeric(result.charAt(result.length() - 1))) {
                // The suffix must end the string or be followed by ASCII punctuation or space:
                // "5th Ave" gives "5 Ave" and "21st." gives "21.", but "5thSt" is unchanged.
                if ((i + 2 == str.length())
                        || (i + 2 < str.length() && isPunctuation(str.charAt(i + 2)))) {
                    if (result.charAt(result.length() - 1) == '1' && str.charAt(i) == 's'
                            && str.charAt(i + 1) == 't') {
                        i = i + 2;
                        continue;
                    } else if (result.charAt(result.length() - 1) == '2' && str.charAt(i) == 'n'
                            && str.charAt(i + 1) == 'd') {
                        i = i + 2;
                        continue;
                    } else if (result.charAt(result.length() - 1) == '3' && str.charAt(i) == 'r'
                            && str.charAt(i + 1) == 'd') {
                        i = i + 2;
                        continue;
                    } else if (str.charAt(i) == 't' && str.charAt(i + 1) == 'h') {
                        i = i + 2;
                        continue;
                    }
                }
            }
            result.append(str.charAt(i));
            i++;
        }
        return result.toString();
    }

    /*
     * 0012 => 12, 000 => 0
     */
    public static String removeLeadingZeroForNumber(String str) {
        if (StringUtils.isEmpty(str)) {
            return str;
        }
        int pos = 0;
        while (pos < str.length() && str.charAt(pos) == '0') {
            pos++;
        }
        if (pos == str.length()) {
            return "0";
        }
        return str.substring(pos);
    }

    /*
     * dissect 1st, 2nd, 3rd or 5th to 5
     */
    public static String replaceOrderNumber(String str) {
        // Only the first character and the suffix are checked: "21st" gives "21", "12nd" gives
        // "12", "5st" stays.
        if (str.length() < 3 || !CharUtils.isAsciiNumeric(str.charAt(0))) {
            return str;
        }
        if (str.endsWith("1st") || str.endsWith("2nd") || str.endsWith("3rd")
                || (CharUtils.isAsciiNumeric(str.charAt(str.length() - 3)) && str.endsWith("th"))) {
            return str.substring(0, str.length() - 2);
        }
        return str;
    }

    /*
     * 508-510 Ballard Ave => # #Ballard Ave
     */
    public static String createUSDoorPattern(String text) {
        // Every ASCII punctuation mark except '/' becomes a space, digit runs become '#', and
        // whitespace is collapsed and trimmed, so the result has no leading or trailing space.
        String result = text.replaceAll("[\\p{Punct}&&[^/]]", " ").replaceAll("\\d+", "#")
                .replaceAll("\\s+", " ").trim();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < result.length(); i++) {
            // A space survives only between two '#' or two ASCII letters: "508-510 Ballard Ave"
            // becomes "# # Ballard Ave" and then "# #Ballard Ave".
            if (result.charAt(i) == ' ') {
                if (sb.charAt(sb.length() - 1) == '#' && result.charAt(i + 1) == '#') {
                    sb.append(' ');
                } else if (CharUtils.isAsciiAlpha(sb.charAt(sb.length() - 1))
                        && CharUtils.isAsciiAlpha(result.charAt(i + 1))) {
                    sb.append(' ');
                }
            } else if (result.charAt(i) == '-' && i < result.length() - 1) {
                if (sb.charAt(sb.length() - 1) == '#' && CharUtils.isAsciiAlpha(result.charAt(i + 1))) {

                } else if (CharUtils.isAsciiAlpha(sb.charAt(sb.length() - 1))
                        && result.charAt(i + 1) == '#') {

                } else {
                    sb.append(result.charAt(i));
                }
            } else {
                sb.append(result.charAt(i));
            }
        }
        return sb.toString();
    }

    public static boolean isNumericHyphen(String str) {
        boolean result = false;
        for (int i = 0; i < str.length(); i++) {
            // True only when every character is a digit or '-' and at least one '-' occurs:
            // "12-14" is true, "1214" and "" are false.
            if (!CharUtils.isAsciiNumeric(str.charAt(i)) && str.charAt(i) != '-') {
                return false;
            }
            if (str.charAt(i) == '-') {
                result = true;
            }
        }
        return result;
    }

    /**
     * True when the string is non-empty and holds ASCII letters only, e.g. "Zhongshan" but not
     * "中山" or "5th". Null gives false.
     */
    public static boolean isAlpha(String str) {
        if (StringUtils.isEmpty(str)) {
            return false;
        }
        for (int i = 0; i < str.length(); i++) {
            if (!CharUtils.isAsciiAlpha(str.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Replaces each run of Chinese numerals with its Arabic value, e.g. "三十五號" gives "35號".
     * A run that ChineseNumberHelper cannot read stays as it is. Null gives null.
     */
    public static String normalizeChineseNumbers(String str) {
        // CHINESE_NUMBER_RUN is declared further down but, being static, is set up with the class
        // before any call.
        if (str == null) {
            return null;
        }
        Matcher matcher = CHINESE_NUMBER_RUN.matcher(str);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            int number = ChineseNumberHelper.chinese2Digit(matcher.group());
            String replacement = number >= 0 ? String.valueOf(number) : matcher.group();
            // quoteReplacement keeps the replacement literal so that appendReplacement does not
            // treat '$' or '\' as group references.
            matcher.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    private static final Pattern CHINESE_NUMBER_RUN = Pattern.compile("[零〇一二两三四五六七八九十百千]+");

    public static boolean isAlphaHyphen(String str) {
        boolean result = false;
        for (int i = 0; i < str.length(); i++) {
            // Needs a hyphen and otherwise only ASCII letters: "A-B" is true, "AB" is false.
            if (!CharUtils.isAsciiAlpha(str.charAt(i)) && str.charAt(i) != '-') {
                return false;
            }
            if (str.charAt(i) == '-') {
                result = true;
            }
        }
        return result;
    }

    public static boolean isAlphaNumericHyphen(String str) {
        boolean result = false;
        for (int i = 0; i < str.length(); i++) {
            // Any ASCII punctuation other than '-' fails, including space; non-ASCII characters
            // pass, and a hyphen is required.
            if (isPunctuation(str.charAt(i)) && str.charAt(i) != '-') {
                return false;
            }
            if (str.charAt(i) == '-') {
                result = true;
            }
        }
        return result;
    }

    public static boolean isAlphaNumericSpace(String str) {
        boolean result = false;
        for (int i = 0; i < str.length(); i++) {
            // Same rule as isAlphaNumericHyphen with the space as the required and allowed
            // separator.
            if (isPunctuation(str.charAt(i)) && str.charAt(i) != ' ') {
                return false;
            }
            if (str.charAt(i) == ' ') {
                result = true;
            }
        }
        return result;
    }

    public static boolean isAlphaNumeric(String str) {
        boolean isAlpha = false;
        boolean isNumeric = false;
        for (int i = 0; i < str.length(); i++) {
            if (isPunctuation(str.charAt(i))) {
                return false;
            }
            // Every character that is neither punctuation nor an ASCII letter, including non-ASCII
            // ones, sets the numeric flag, so "A中" gives true while "AB" and "12" give false.
            if (CharUtils.isAsciiAlpha(str.charAt(i))) {
                isAlpha = true;
            } else {
                isNumeric = true;
            }
        }
        return isAlpha && isNumeric;
    }

    /**
     * 41.45,-87.43
     */
    public static double[] getLatlon(String latlon) {
        // StringUtils.split drops empty tokens, so "41.45,,-87.43" still gives two parts; index 0
        // is latitude and 1 is longitude, and parseDouble throws on text that is not a number.
        String[] parts = StringUtils.split(latlon, ",");
        if (parts.length != 2)
            return null;
        double[] result = new double[2];
        result[0] = Double.parseDouble(parts[0]);
        result[1] = Double.parseDouble(parts[1]);
        return result;
    }

    // all ascii format
    public static boolean isPureAscii(String v) {
        // A new encoder is made per call; canEncode is true only when every character is in the
        // ASCII range.
        return Charset.forName("US-ASCII").newEncoder().canEncode(v);
    }

    public static String foldString(String s) {
        char[] txt = new char[s.length() * 4 + 1];
        ASCIIFoldingFilter.foldToASCII(s.toCharArray(), 0, txt, 0, s.length());
        return String.valueOf(txt).trim();
    }

    public static String removeAllSpacialCharactors(String str) {
        // With an empty replacement, replaceChars deletes every listed character; '.', '-', '/',
        // '#', '&', '@' and the apostrophe are kept.
        return StringUtils.replaceChars(str, REMOVE_CHARS + " " + ",", "");
    }
    
    /**
     * The name as one raw token: all whitespace removed, lower-cased. "Main St" gives "mainst".
     * Null gives an empty string.
     */
    public static String getRawStringBody(String str) {
        if (StringUtils.isBlank(str)) {
            return "";
        }
        // Locale.ROOT keeps lower-casing independent of the default locale.
        return StringUtils.deleteWhitespace(str).toLowerCase(Locale.ROOT);
    }

    /**
     * True when the text holds at least one digit.
     */
    public static boolean containNumber(String str) {
        if (str == null) {
            return false;
        }
        for (int i = 0; i < str.length(); i++) {
            // Character.isDigit accepts any Unicode decimal digit, such as fullwidth ones, not
            // only ASCII.
            if (Character.isDigit(str.charAt(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the text holds at least one Chinese (Han) character.
     */
    public static boolean isChinese(String str) {
        if (str == null) {
            return false;
        }
        for (int i = 0; i < str.length(); ) {
            int codePoint = str.codePointAt(i);
            // Steps by code point so that Han characters outside the Basic Multilingual Plane are
            // recognized.
            if (Character.UnicodeScript.of(codePoint) == Character.UnicodeScript.HAN) {
                return true;
            }
            i += Character.charCount(codePoint);
        }
        return false;
    }

    public static boolean containCharactor(String str){
        return CONTAIN_CHAR_PATTERN.matcher(str).matches();
    }

    public static void main(String[] args) {
        // Prints true: "23e" holds an ASCII letter.
        Pattern p = Pattern.compile("^.*\\p{Alpha}.*$");
        System.out.println(p.matcher("23e").matches());
    }

}
