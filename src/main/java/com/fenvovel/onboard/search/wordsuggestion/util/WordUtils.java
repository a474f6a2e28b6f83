/*
 * Gives a word's normalized text, or an empty string when the word is null.
 */
package com.fenvovel.onboard.search.wordsuggestion.util;

import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.Word;

public class WordUtils
{
    private WordUtils()
    {

    }

    public static String getNormalizedString(Word word)
    {
        if (null == word)
        {
            return "";
        }
        else
        {
            return word.getNormalizedText();
        }
    }
}
