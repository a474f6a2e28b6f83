package com.fenvovel.onboard.commons.utils;

/**
 * Number helpers for door numbers and ranges.
 */
public class NumberUtil
{
    private NumberUtil()
    {
    }

    /**
     * The first run of digits in the text, e.g. "12B-14" gives "12". A text without digits is
     * returned as it is; null gives null.
     */
    public static String extractFirstNumber(String text)
    {
        if (text == null)
        {
            return null;
        }
        int start = -1;
        for (int i = 0; i < text.length(); i++)
        {
            if (Character.isDigit(text.charAt(i)))
            {
                if (start < 0)
                {
                    start = i;
                }
            }
            else if (start >= 0)
            {
                return text.substring(start, i);
            }
        }
        return start >= 0 ? text.substring(start) : text;
    }
}
