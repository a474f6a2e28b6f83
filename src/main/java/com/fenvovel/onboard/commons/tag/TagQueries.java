/*
 * Holds an ordered list of TagQ and converts it to and from one string in which each TagQ's
 * encoding is joined by '|'. Encoding skips TagQs that encode to null or empty. Decoding splits on
 * '|' and parses each piece into a new TagQ through TagConverterFactory.
 */
package com.fenvovel.onboard.commons.tag;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class TagQueries implements Converter<TagQueries> {
    private static final String DELIMETER_TAGQS = "|";
    /**
     * String.split takes a regex, and a bare "|" would match the empty string and split between
     * every character.
     */
    private static final String DELIMETER_TAGQS_DECODE = "\\|";
    private List<TagQ> tagQs = new ArrayList<TagQ> ();

    public TagQueries () {
    }

    public TagQueries (TagQueries tagQueries) {
        // Copies the list but not the TagQ objects, which both instances then share.
        this.tagQs = new ArrayList<TagQ> (tagQueries.tagQs);
    }

    public void addTagQ (TagQ tagQ) {
        this.tagQs.add (tagQ);
    }

    public List<TagQ> getTagQs () {
        return tagQs;
    }

    public void setTagQs (List<TagQ> tagQs) {
        this.tagQs = tagQs;
    }

    @Override
    public String encode () {
        // Null for a null or empty list; if every TagQ encodes to null, the result is "" instead.
        if (CollectionUtils.isEmpty (tagQs)) {
            return null;
        }

        StringBuilder sb = new StringBuilder ();
        for (TagQ tagQ : tagQs) {
            String s = tagQ.encode ();
            if (StringUtils.isNotEmpty (s)) {
                if (sb.length () > 0) {
                    sb.append (DELIMETER_TAGQS);
                }
                sb.append (s);
            }
        }
        return sb.toString ();
    }

    @Override
    public TagQueries decode (String s) {
        // Null or empty input gives null, not an empty TagQueries.
        TagQueries tqs = null;
        if (StringUtils.isNotEmpty (s)) {
            tqs = new TagQueries ();
            // split drops trailing empty pieces, but an inner one stays: "CITY=a||ZIP=1" yields
            // three TagQs, the middle one empty.
            String[] tagQs = s.split (DELIMETER_TAGQS_DECODE);
            for (String tq : tagQs) {
                TagQ q = TagConverterFactory.decodeTagQ (tq);
                // decodeTagQ never returns null, so every piece is added.
                if (q != null) {
                    tqs.addTagQ (q);
                }
            }
        }
        return tqs;
    }
}
