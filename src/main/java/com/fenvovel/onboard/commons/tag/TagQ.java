/*
 * Holds tag-to-value pairs in insertion order and converts them to and from a string of the form
 * "CITY=x;ZIP=y". Each value passes through URLCodec on encode and back through it on decode.
 * Decoding builds a new TagQ and keeps only entries that have an '=', a known tag name and a
 * non-empty value. TagQueries joins several of these strings into one.
 */
package com.fenvovel.onboard.commons.tag;

import com.fenvovel.onboard.commons.utils.URLCodec;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class TagQ implements Converter<TagQ> {
    public static final String DELIMETER_TAGS = ";";
    public static final String DELIMETER_TAG_VALUE = "=";
    /**
     * LinkedHashMap keeps first-insertion order, so encode writes tags in the order they were
     * added; re-adding a tag replaces its value without moving it.
     */
    private Map<Tag, String> tagValues = new LinkedHashMap<Tag, String> ();

    public boolean containsTag (Tag tag) {
        return tagValues.containsKey (tag);
    }

    public String getValue (Tag tag) {
        return tagValues.get (tag);
    }

    /**
     * An absent tag reaches parseDouble as null, which throws NullPointerException rather than
     * NumberFormatException, so check containsTag first.
     */
    public double getDouble (Tag tag) throws NumberFormatException {
        return Double.parseDouble (tagValues.get (tag));
    }

    /**
     * Returns the live map, so changes through it alter this TagQ.
     */
    public Map<Tag, String> getTagValues () {
        return tagValues;
    }

    public void addTagValue (Tag tag, String value) {
        this.tagValues.put (tag, value);
    }

    public void setTagValues (Map<Tag, String> tagValues) {
        this.tagValues = tagValues;
    }

    public boolean isTaggedQuery () {
        if (null == tagValues) {
            return false;
        }
        return !tagValues.isEmpty ();
    }

    @Override
    public String encode () {
        // Returns null when there are no pairs or the map was set to null; TagQueries then skips
        // this TagQ.
        if (tagValues != null && !tagValues.isEmpty ()) {
            StringBuilder sb = new StringBuilder ();
            for (Tag tag : tagValues.keySet ()) {
                if (sb.length () > 0) {
                    sb.append (DELIMETER_TAGS);
                }
                sb.append (tag.name ())
                        .append (DELIMETER_TAG_VALUE)
                        .append (URLCodec.encodeQuietly (tagValues.get (tag)));
            }
            return sb.toString ();
        }
        return null;
    }

    @Override
    public TagQ decode (String s) {
        TagQ q = new TagQ ();
        if (StringUtils.isNotEmpty (s)) {
            // Later duplicates overwrite earlier ones: "CITY=a;ZIP=1;CITY=b" decodes to CITY=b
            // then ZIP=1.
            String[] tags = s.split (DELIMETER_TAGS);
            if (tags.length > 0) {
                for (String tagValue : tags) {
                    decodeTag (q, tagValue);
                }
            }
        }
        return q;
    }

    private void decodeTag (TagQ q, String ts) {
        // Limit 2 splits only at the first '=', so any further '=' stays in the value.
        String[] tv = ts.split (DELIMETER_TAG_VALUE, 2);
        if (tv.length == 2) {
            try {
                Tag tag = TagConverterFactory.decodeTag (tv[0]);
                String value = URLCodec.decodeQuietly (tv[1]);
                // Unknown names come back null from decodeTag, so they and empty values are
                // dropped here.
                if (tag != null && StringUtils.isNotEmpty (value)) {
                    q.addTagValue (tag, value);
                }
            } catch (IllegalArgumentException ex) {

            }
        }
    }
}
