/*
 * Lists the pipeline stages that can be skipped, each tied to a lowercase text name. fromString
 * maps user text to a stage and returns UNKNOWN for empty or unmatched input instead of null or an
 * exception.
 */
package com.fenvovel.onboard.index.knowledge.geodic.datatypes;

import org.apache.commons.lang.StringUtils;

// used to skip data processing stages
public enum DataProcessingStage
{
    UNKNOWN("unknown"), COLLECTION("collection"), MERGE("merge"), PROCESSING(
            "processing"), INDEXING("indexing"), REPORT("report"), CLEANUP(
                    "cleanup");

    private String text;

    DataProcessingStage(String text)
    {
        this.text = text;
    }

    public final String getText()
    {
        return this.text;
    }

    /**
     * Matching ignores case, so "Indexing" gives INDEXING and "unknown" itself gives UNKNOWN.
     */
    public static DataProcessingStage fromString(String text)
    {
        if (StringUtils.isEmpty(text))
        {
            return UNKNOWN;
        }

        for (DataProcessingStage val : DataProcessingStage.values())
        {
            if (val.getText().equalsIgnoreCase(text))
            {
                return val;
            }
        }
        return UNKNOWN;
    }
}
