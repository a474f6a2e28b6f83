/*
 * Breaks any door number into runs of digits, separators and other characters and assigns parts by
 * position. The first digit run is the body and the second is the sub. Text before the body is the
 * prefix, text between body and sub is the conjunction, and anything after the sub is the suffix.
 * Separators are trimmed from the ends of the non-numeric parts. isSupportedPattern accepts every
 * input, so this class works as a catch-all.
 */
package com.fenvovel.address.common.standardization.door;

import com.fenvovel.address.common.datatype.address.Door;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

public class UniversalDoorNumberStandardizer extends DoorNumberStandardizer
{

    private static char[] DIGITS = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9'};
    /**
     * Separator characters: punctuation, the space and several CJK door unit characters. They form
     * their own runs and removeSymbol trims them from the ends of parts.
     */
    private static char[] SYMBOLS = new char[]{'(', ')', '-', '/', '\\', '~', ' ', '.', '号', '弄', '幢', '室', '栋'};

    public String replaceBody(String doorNumber, String body)
    {
        // Works on the raw text with no cleanup or lowercasing, so the rest of the number keeps
        // its original case.
        List<String> segments = getSegments(doorNumber);
        for (int i = 0; i < segments.size(); i++)
        {
            // Each run holds one character type, so its first character decides the type. Only the
            // first digit run is replaced: A12-3号 with body 7 gives A7-3号, and text with no digits
            // comes back unchanged.
            if ('数'==getCharType(segments.get(i).charAt(0)))
            {
                segments.set(i, body);
                break;
            }
        }
        String result = "";
        for (int i = 0; i < segments.size(); i++)
        {
            result = result + segments.get(i);
        }
        return result;
    }

    public Door standardize(String doorNumber, boolean doCleanup)
    {
        if (StringUtils.isEmpty(doorNumber) || StringUtils.isBlank(doorNumber))
        {
            return null;
        }
        // Cleanup and lowercasing happen before splitting, so the parts are lowercase while the
        // Door keeps the original text.
        List<String> splitSegments = getSegments(cleanup(doorNumber, doCleanup));

        String body = "";
        String sub = "";
        String prefix = "";
        String sufix = "";
        String middle = "";
        // For 12b3, the runs 12, b and 3 give body 12, middle b and sub 3. For 1-2-3, after sub 2
        // the remaining runs, a dash and 3, collect in the suffix as -3.
        for (int i = 0; i < splitSegments.size(); i++)
        {
            if ('数' != getCharType(splitSegments.get(i).charAt(0)))
            {
                if (StringUtils.isEmpty(body))
                {
                    prefix = prefix + splitSegments.get(i);
                }
                else if (StringUtils.isEmpty(sub))
                {
                    middle = middle + splitSegments.get(i);
                }
                else
                {
                    sufix = sufix + splitSegments.get(i);
                }
            }

            if ('数' == getCharType(splitSegments.get(i).charAt(0)))
            {
                if (StringUtils.isEmpty(body))
                {
                    body = splitSegments.get(i);
                }
                else if (StringUtils.isEmpty(sub))
                {
                    sub = splitSegments.get(i);
                }
                else
                {
                    sufix = sufix + splitSegments.get(i);
                }
            }

        }

        // Trimming turns the -3 from that trace into 3, and turns a middle made only of
        // separators, such as -, into an empty string.
        prefix = removeSymbol(prefix);
        middle = removeSymbol(middle);

        sufix = removeSymbol(sufix);
        String conjunction = middle;
        // With no sub and no suffix, text after the body counts as a suffix, not a conjunction:
        // 12b gives body 12 and suffix b.
        if (StringUtils.isEmpty(sufix) && StringUtils.isNotEmpty(middle) && StringUtils.isEmpty(sub))
        {
            sufix = middle;
            conjunction = "";
        }
        return new Door(doorNumber, body, sub, prefix, sufix, conjunction);

    }

    private List<String> getSegments(String doorNumber)
    {
        // split door number to number and character part
        List<String> segments = new ArrayList<String>();
        // The value 0 equals none of the three type markers, so the first character always starts
        // a new run.
        char lastType = 0;
        StringBuilder currentBuilder = null;
        for (char c : doorNumber.toCharArray())
        {
            char type = getCharType(c);
            if (type != lastType)
            {
                if (currentBuilder != null)
                {
                    segments.add(currentBuilder.toString());
                }
                currentBuilder = new StringBuilder();
                lastType = type;
            }
            currentBuilder.append(c);
        }
        // Flushes the final run. The input must hold at least one character, because with none no
        // builder is ever created.
        segments.add(currentBuilder.toString());
        return segments;
    }

    /**
     * Strips separators from both ends but keeps inner ones: -ab- becomes ab, and a-b stays a-b.
     */
    private String removeSymbol(String character)
    {
        if (StringUtils.isEmpty(character))
        {
            return character;
        }
        int firstIndex = 0;
        for (int i = 0; i < character.length(); i++)
        {
            if (ArrayUtils.contains(SYMBOLS, character.charAt(i)))
            {
                firstIndex = i + 1;
            }
            else
            {
                break;
            }
        }
        int lastIndex = character.length();
        for (int i = character.length() - 1; i >= 0; i--)
        {
            if (ArrayUtils.contains(SYMBOLS, character.charAt(i)))
            {
                lastIndex = i;
            }
            else
            {
                break;
            }
        }

        // For input made only of separators, such as --, firstIndex passes the end and lastIndex
        // reaches 0, so an empty string is returned.
        if (firstIndex > character.length() - 1 || lastIndex <= 0)
        {
            return "";
        }
        return character.substring(firstIndex, lastIndex);
    }

    // classifies a character as digit, symbol or other
    private char getCharType(char c)
    {
        // The marker characters are only compared with one another in this class; 数 marks a digit.
        if (ArrayUtils.contains(DIGITS, c))
        {
            return '数';
        }
        else if (ArrayUtils.contains(SYMBOLS, c))
        {
            return '符';
        }
        else
        {
            return '字';
        }
    }

    @Override
    protected boolean isSupportedPattern(String doorNumber)
    {
        // Accepting everything means that in a composite, no child listed after this one is ever
        // used for replaceBody.
        return true;
    }

}
