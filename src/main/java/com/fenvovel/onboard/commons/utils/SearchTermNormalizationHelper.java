package com.fenvovel.onboard.commons.utils;

import com.fenvovel.onboard.commons.analyzers.filters.PuncRemoverFilter;

/**
 * Normalization of search terms before they are compared.
 */
public class SearchTermNormalizationHelper
{
    private SearchTermNormalizationHelper()
    {
    }

    /**
     * The term without its punctuation marks (Unicode punctuation categories, see
     * PuncRemoverFilter.isPunctuation); other chars, spaces included, stay. Null gives "".
     */
    public static String removePunc(String term)
    {
        if (term == null)
        {
            return "";
        }
        StringBuilder sb = new StringBuilder(term.length());
        for (int i = 0; i < term.length(); i++)
        {
            char c = term.charAt(i);
            if (!PuncRemoverFilter.isPunctuation(c))
            {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
