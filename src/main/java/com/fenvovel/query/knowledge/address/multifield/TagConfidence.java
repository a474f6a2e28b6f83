/*
 * Carries one tag's type together with a frequency count and a confidence score, with constructors
 * for any subset of the two numbers, where unset ones stay 0. Equality and hashing use only the
 * type and the confidence, so objects that differ only in frequency compare equal.
 */
package com.fenvovel.query.knowledge.address.multifield;

import com.fenvovel.query.knowledge.Tag;
import com.fenvovel.query.knowledge.Tag.TagType;

import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * Tag Confidence score, including Tag Frequency and Tag Type, as well as the combined confidence score.
 */

public class TagConfidence
{
    private static final NumberFormat CONF_FORMATTER = new DecimalFormat("0.00");

    /**
     * UNKNOWN and NULL are separate instances with identical values, so equals treats them as
     * equal. Both are public, non-final and mutable through the setters, so a change made through
     * one reference is seen by every holder.
     */
    public static TagConfidence UNKNOWN = new TagConfidence(Tag.TagType.UNKNOWN, 0, 0);
    public static TagConfidence NULL = new TagConfidence(Tag.TagType.UNKNOWN, 0, 0);

    private double tagConf = 0;
    private int freq = 0;
    /**
     * Stays null only when a constructor is given null; hashCode then skips it.
     */
    private Tag.TagType tagType = null;

    public TagConfidence(TagType tagType)
    {
        super();
        this.tagType = tagType;
    }

    public TagConfidence(TagType tagType, double tagConf)
    {
        super();
        this.tagType = tagType;
        this.tagConf = tagConf;
    }

    public TagConfidence(TagType tagType, int freq)
    {
        super();
        this.tagType = tagType;
        this.freq = freq;
    }

    public TagConfidence(TagType tagType, int freq, double tagConf)
    {
        super();
        this.tagType = tagType;
        this.freq = freq;
        this.tagConf = tagConf;
    }

    public TagType getTagType()
    {
        return tagType;
    }

    public double getTagConf()
    {
        return tagConf;
    }

    public void setTagConf(double tagConf)
    {
        this.tagConf = tagConf;
    }

    public int getFreq()
    {
        return freq;
    }

    public void setFreq(int freq)
    {
        this.freq = freq;
    }

    public int hashCode()
    {
        int result = 0;
        if (tagType != null)
        {
            result = 31 * result + tagType.hashCode();
        }

        // The int cast truncates the confidence, so any value from 0 up to below 1 adds nothing:
        // with the same type, tagConf 0.75 and 0.25 hash alike.
        result = (int) (31 * result + tagConf);
        return result;
    }

    public boolean equals(Object obj)
    {
        if (obj == null) return false;
        else if (this == obj) return true;
        else if (!(obj instanceof TagConfidence)) return false;
        else
        {
            TagConfidence fsc = (TagConfidence) obj;
            if (tagType == fsc.tagType && tagConf == fsc.getTagConf())
            {
                return true;
            }
        }
        return false;
    }

    public String toString()
    {
        String conf;
        // DecimalFormat is not thread-safe, so the shared formatter is locked during use; a
        // confidence of 0.5 is rendered as 0.50.
        synchronized (CONF_FORMATTER)
        {
            conf = CONF_FORMATTER.format(tagConf);
        }
        StringBuilder builder = new StringBuilder("[tagType=").append(tagType).append(", frequency=").append(freq).append(", confidence=").append(conf).append("]");
        return builder.toString();
    }
}
