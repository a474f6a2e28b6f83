/*
 * Names the kinds of data source by lowercase text. fromString scans the values case-insensitively
 * and falls back to UNKNOWN for empty or unmatched text, so it never returns null.
 */
package com.fenvovel.onboard.index.knowledge.geodic.datatypes;

import org.apache.commons.lang.StringUtils;

public enum DataSource
{
    UNKNOWN("unknown"), LUCENE("lucene"), DATABASE("database"), TEXT(
            "text");

    private String text;

    DataSource(String text)
    {
        this.text = text;
    }

    public final String getText()
    {
        return this.text;
    }

    public static DataSource fromString(String text)
    {
        if (StringUtils.isEmpty(text))
        {
            return UNKNOWN;
        }

        for (DataSource val : DataSource.values())
        {
            if (val.getText().equalsIgnoreCase(text))
            {
                return val;
            }
        }
        return UNKNOWN;
    }
}
