/*
 * Converts between Arabic integers and Chinese numerals. chinese2Digit parses 零 to 九 with the
 * units 十, 百 and 千 by splitting recursively on the largest unit, and returns -1 for blank input or
 * unknown characters. digit2ChineseNormal writes 1 to 9999 with units, using the private toChinese
 * for each four-digit group. digit2ChineseSimple spells the number digit by digit, and
 * digit2ChineseNumbers returns the unit form plus, above 99, the digit form. The static lookup
 * maps are filled in static initializers and only read afterwards.
 */
package com.fenvovel.onboard.commons.utils.chinalib.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class ChineseNumberHelper {
    /**
     * Units map to their values, not to a digit, so 十 gives 10; 〇 and 万 are absent, so strings
     * containing them are rejected.
     */
    private static Map<Character, Integer> character_Int_Map = new HashMap<>(30);

    static {
        character_Int_Map.put('零', 0);
        character_Int_Map.put('一', 1);
        character_Int_Map.put('二', 2);
        character_Int_Map.put('三', 3);
        character_Int_Map.put('四', 4);
        character_Int_Map.put('五', 5);
        character_Int_Map.put('六', 6);
        character_Int_Map.put('七', 7);
        character_Int_Map.put('八', 8);
        character_Int_Map.put('九', 9);
        character_Int_Map.put('十', 10);
        character_Int_Map.put('百', 100);
        character_Int_Map.put('千', 1000);
    }

    /**
     * convert chinese number to arabia number(1234)
     *
     * @param chineseNum
     * @return
     */
    public static int chinese2Digit(String chineseNum) {
        if (StringUtils.isBlank(chineseNum)) {
            return -1;
        }
        // Rejecting any unmapped character up front lets the final positional loop look up every
        // character without meeting null.
        for (int i = 0; i < chineseNum.length(); i++) {
            char ch = chineseNum.charAt(i);
            if (character_Int_Map.get(ch) == null) {
                return -1;
            }
        }
        // A lone unit is answered here because splitting it on itself yields an empty array with
        // no token to recurse on.
        if (chineseNum.equalsIgnoreCase("千")) {
            return 1000;
        }
        if (chineseNum.equalsIgnoreCase("百")) {
            return 100;
        }
        if (chineseNum.equalsIgnoreCase("十")) {
            return 10;
        }

        // StringUtils.split drops empty tokens, so "三千零五" gives ["三", "零五"], which is 3 * 1000 + 5
        // = 3005.
        String[] strArray = StringUtils.split(chineseNum, "千");
        if (strArray.length > 1) {
            int value1 = chinese2Digit(strArray[0]);
            int value2 = chinese2Digit(strArray[1]);
            // A -1 from either half marks invalid input and is passed on instead of being combined
            // into a number.
            if (value1 == -1 || value2 == -1) {
                return -1;
            }
            return value1 * 1000 + value2;
        }
        // With a single token, a trailing unit multiplies it, as in "五千" = 5000; a leading unit
        // adds to it, as in "千五" = 1005.
        if (chineseNum.indexOf("千") == chineseNum.length() - 1) {
            return 1000 * chinese2Digit(strArray[0]);
        }
        if (chineseNum.indexOf("千") == 0) {
            return 1000 + chinese2Digit(strArray[0]);
        }

        // "六百三十二" splits into ["六", "三十二"]; the right part resolves to 32 on the 十 split, giving
        // 600 + 32 = 632.
        strArray = StringUtils.split(chineseNum, "百");
        if (strArray.length > 1) {
            int value1 = chinese2Digit(strArray[0]);
            int value2 = chinese2Digit(strArray[1]);
            if (value1 == -1 || value2 == -1) {
                return -1;
            }
            return value1 * 100 + value2;
        }

        if (chineseNum.indexOf("百") == chineseNum.length() - 1) {
            return 100 * chinese2Digit(strArray[0]);
        }
        if (chineseNum.indexOf("百") == 0) {
            return 100 + chinese2Digit(strArray[0]);
        }

        strArray = StringUtils.split(chineseNum, "十");
        if (strArray.length > 1) {
            int value1 = chinese2Digit(strArray[0]);
            int value2 = chinese2Digit(strArray[1]);
            if (value1 == -1 || value2 == -1) {
                return -1;
            }
            return value1 * 10 + value2;
        }

        if (chineseNum.indexOf("十") == chineseNum.length() - 1) {
            return 10 * chinese2Digit(strArray[0]);

        }
        // "十五" begins with 十 and is read as 10 + 5 = 15, while "二十" ends with it and is read as
        // 20.
        if (chineseNum.indexOf("十") == 0) {
            return 10 + chinese2Digit(strArray[0]);
        }

        // Only digit characters remain here, so they are read positionally: "一二" is 12 and "零五" is
        // 5.
        int res = 0;
        for (int i = 0; i < chineseNum.length(); i++) {
            res = res * 10 + character_Int_Map.get(chineseNum.charAt(i));
        }
        return res;
    }


    /**
     * Accepts mapped characters as long as the string does not start with 百 or 千; a leading 十, as
     * in 十五, passes. An empty string returns true, and a null argument throws at toCharArray.
     */
    public static boolean isChineseNum(String chineseNumber) {
        char[] hanZiNums = chineseNumber.toCharArray();
        for (char num : hanZiNums) {
            if (!character_Int_Map.containsKey(num)) {
                return false;
            }
        }

        if (chineseNumber.startsWith("百") || chineseNumber.startsWith("千")) {
            return false;
        }
        return true;
    }


    /**
     * With matches() and .* on both sides, the pattern is true when any of these characters or an
     * ASCII digit appears anywhere, as long as the string has no line terminator.
     */
    private static final Pattern NUMBER_PATTERN = Pattern.compile(".*[零〇一二三四五六七八九十\\d]+.*");

    /**
     * 是否包含数字
     *
     * @param str
     * @return
     */
    public static boolean containsNumber(String str) {
        return NUMBER_PATTERN.matcher(str).matches();
    }


    /**
     * Keyed by a digit's position counted from the right within a four-digit group: position 2
     * takes 十, and position 1 takes no unit.
     */
    private static Map<String, String> DAN_WEI = new HashMap<>();

    static {
        DAN_WEI.put("1", "");
        DAN_WEI.put("2", "十");
        DAN_WEI.put("3", "百");
        DAN_WEI.put("4", "千");
    }

    private static Map<String, String> CHINESE_NUMBER = new HashMap<>();

    static {
        CHINESE_NUMBER.put("0", "零");
        CHINESE_NUMBER.put("1", "一");
        CHINESE_NUMBER.put("2", "二");
        CHINESE_NUMBER.put("3", "三");
        CHINESE_NUMBER.put("4", "四");
        CHINESE_NUMBER.put("5", "五");
        CHINESE_NUMBER.put("6", "六");
        CHINESE_NUMBER.put("7", "七");
        CHINESE_NUMBER.put("8", "八");
        CHINESE_NUMBER.put("9", "九");
    }

    /**
     * Suffix for each four-digit group by its index from the right; only index 0 is reached,
     * because inputs stop at 9999.
     */
    private static Map<String, String> FOUR_DAN_WEI = new HashMap<>();

    static {
        FOUR_DAN_WEI.put("0", "");
        FOUR_DAN_WEI.put("1", "万");
        FOUR_DAN_WEI.put("2", "亿");
        FOUR_DAN_WEI.put("3", "兆");
    }

    private static final String ZERO = "零";
    private static final String MULTIPLE_ZERO = "零{2,}";

    // 0 - 9999
    public static String digit2ChineseNormal(int digit) {
        if (digit == 0) {
            return ZERO;
        }
        // Zero is answered first, so only negatives and values above 9999 fall into the empty
        // result.
        if (digit < 0 || digit > 9999) {
            return "";
        }
        String digitStr = String.valueOf(digit);

        StringBuilder sb = new StringBuilder();
        // Digits are grouped in fours from the right. For 1234 the array holds two slots, the loop
        // puts "1234" in slot 0, and k ends as 1. For 123 the loop does not run, and "123" lands
        // in slot 0.
        String[] chars = new String[digitStr.length() / 4 + 1];

        int i = 0;
        while (digitStr.length() >= 4) {
            String curr = digitStr.substring(digitStr.length() - 4);
            String last = digitStr.substring(0, digitStr.length() - 4);
            chars[i] = curr;
            digitStr = last;
            i++;
        }

        int k = 0;
        if (!digitStr.equals("")) {
            chars[chars.length - 1] = digitStr;
            k = chars.length;
        } else {
            k = chars.length - 1;
        }

        // Groups are emitted from the most significant down, each followed by its group suffix.
        for (int j = k - 1; j >= 0; j--) {
            sb.append(toChinese(chars[j]));
            sb.append(FOUR_DAN_WEI.get(Integer.toString(j)));
        }

        // An empty remainder means the digits split exactly into groups, and "-1" lets parseInt
        // succeed with a nonzero value.
        if (digitStr.equals("")) {
            digitStr = "-1";
        }
        if (Integer.parseInt(digitStr) != 0) {
            // For 11, toChinese yields "一十一" and the leading 一 is dropped to give "十一"; 111 stays
            // "一百一十一", because only a leading "一十" is trimmed.
            if (sb.indexOf("一十") == 0) {
                sb.deleteCharAt(0);
            }
            return sb.toString();
        } else {
            return "";
        }
    }

    /**
     * 数字转中文, 在0到10000之间的。
     *
     * @param digit
     * @return
     */
    public static List<String> digit2ChineseNumbers(int digit) {
        // For 111 this returns ["一百一十一", "一一一"]; values up to 99 get only the unit form.
        List<String> numbers = new ArrayList<>(2);
        String normal = digit2ChineseNormal(digit);
        numbers.add(normal);
        if (digit > 99) {
            String simple = digit2ChineseSimple(digit);
            numbers.add(simple);
        }

        return numbers;
    }

    /**
     * 数字转中文（简单）
     */
    public static String digit2ChineseSimple(int digit) {
        if (digit < 0 || digit > 9999) {
            return "";
        }

        String digitStr = Integer.toString(digit);
        StringBuilder sb = new StringBuilder();

        for (int index = 0; index < digitStr.length(); index++) {
            // Each decimal character is replaced on its own, so 1200 becomes "一二零零".
            String chineseNumber = CHINESE_NUMBER.get(digitStr.charAt(index) + "");
            sb.append(chineseNumber);
        }

        return sb.toString();
    }

    /**
     * Writes each nonzero digit with its positional unit and each zero as 零. It then strips
     * trailing 零 and collapses runs, so "1005" goes from "一千零零五" to "一千零五" and "1200" becomes
     * "一千二百".
     */
    private static String toChinese(String string) {
        StringBuilder sb = new StringBuilder();

        // temp string
        String tempString;
        for (int i = 0; i < string.length(); i++) {
            if (string.charAt(i) != '0') {
                tempString = CHINESE_NUMBER.get(String.valueOf(string.charAt(i)));
                sb.append(tempString);
                tempString = DAN_WEI.get(String.valueOf(string.length() - i));
                sb.append(tempString);
            } else {
                tempString = CHINESE_NUMBER.get("0");
                sb.append(tempString);
            }
        }
        while (ZERO.equals(String.valueOf(sb.charAt(sb.length() - 1)))) {
            sb.deleteCharAt(sb.length() - 1);
        }

        return sb.toString().replaceAll(MULTIPLE_ZERO, ZERO);
    }

    /**
     * digit to chineseNumber
     *
     * @param digital
     */
    public static char digit2ChineseOneChar(char digital) {
        // Maps '7' to '七'; any character that is not an ASCII digit yields a space.
        String digitString = String.valueOf(digital);

        if (CHINESE_NUMBER.containsKey(digitString)) {
            return CHINESE_NUMBER.get(digitString).charAt(0);
        }

        return ' ';
    }

    /**
     * Prints sample conversions, among them 632 for "六百三十二" and "一二零零" for 1200.
     */
    public static void main(String[] args) {
        System.out.println(digit2ChineseNumbers(11));
        System.out.println(digit2ChineseNormal(111));
        System.out.println(digit2ChineseNumbers(111));
        System.out.println(digit2ChineseSimple(1200));
        System.out.println(chinese2Digit("六百三十二"));
        if ("12322323".matches("\\d+")) {
            System.out.println("OK");
        }
        if (containsNumber("dg二k")) {
            System.out.println("OK");
        }
    }
}
