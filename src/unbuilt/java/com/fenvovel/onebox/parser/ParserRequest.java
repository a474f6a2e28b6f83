/*
 * Holds a parse request's location, locale and raw query, and setQuery splits the query into
 * tag/value pairs. Pairs are separated by ';', each pair is 'name=value', and the name is matched
 * against the Tag enum; text with no name goes under Tag.UNKNOWN. The map keeps the last value per
 * tag, while tagSequence records every tag stored, in query order, so a repeated tag appears once
 * in the map and twice in the sequence.
 */
package com.fenvovel.onebox.parser;

import com.fenvovel.onboard.commons.request.ServiceRequest;
import com.fenvovel.onboard.commons.tag.Tag;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Parser Request
 *
 */
public class ParserRequest extends ServiceRequest {
    private double lat;
    private double lon;
    private String query;

    // Query values keyed by their tag
    private Map<Tag, String> taggedQuery;
    /**
     * Each setQuery call appends to this list without clearing it, while taggedQuery is rebuilt
     * from scratch.
     */
    private List<Tag> tagSequence = new ArrayList<Tag>();

    private Locale locale;

    private static final char NAME_TAG_SEPERATOR = '=';
    private static final char PAIR_SEPERATOR = ';';
    private static final char TAG_SEPERATOR = ',';

    private static final String SEMICOLON = ";";

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLon() {
        return lon;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;

        // Parsing happens here, so query must be non-null, and getTagValue works only after this
        // call has built the map.
        setTaggedQuery(query);
    }

    public List<Tag> getTagSequence() {
        return tagSequence;
    }
    public void setTagSequence(List<Tag> tagSequence) {
        this.tagSequence = tagSequence;
    }


    public String getTagValue(Tag tag) {
        return taggedQuery.get(tag);
    }

    public Locale getLocale() {
        return locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    private void setTaggedQuery(String query) {

        String trimedQuery = query;

        // Some raw query doesn't include any key value pair ' ='
        // Some raw query looks like "xxx;yyy" , text after the 1st ';' should all included in Tag.UNKNOWN
        if (query.indexOf(PAIR_SEPERATOR) > 0
                && query.indexOf(NAME_TAG_SEPERATOR) < 0) {
            // Example: 'pizza;NYC' has a ';' after position 0 and no '=', so it becomes 'pizza
            // NYC' and is stored whole under UNKNOWN; a leading ';' at index 0 skips this and the
            // text is split instead.
            trimedQuery = query.replaceAll(SEMICOLON, " ");
        }


        String[] pairs = StringUtils.split(StringUtils.trimToEmpty(trimedQuery), PAIR_SEPERATOR);

        taggedQuery = new HashMap<Tag, String>();
        String[] singles;
        for (String pair : pairs) {
            singles = StringUtils.split(pair, NAME_TAG_SEPERATOR);

            // Example 'door=12;street=Main%20St': each pair splits in two, so DOOR maps to '12'
            // and STREET to 'Main St' after URL decoding. A name that converts to UNKNOWN drops
            // its pair entirely.
            if (CollectionUtils.size(singles) == 2) { // without invalid item

                Tag tag = convertTags(singles[0]);
                if (tag != Tag.UNKNOWN) {
                    String value = singles[1].trim();
                    try {
                        // On a malformed escape decode throws, and the trimmed, undecoded value is
                        // kept, because the finally block stores value either way.
                        value = URLDecoder.decode(value);
                    } catch (IllegalArgumentException e) {  // ignore value decoding failure
                    } finally {
                        taggedQuery.put(tag, value);
                        tagSequence.add(tag);
                    }
                }
            } else {
            	// Reached when a pair has no '=', more than one, or only a trailing one. split
            	// drops empty pieces, so for 'zzz=' indexOf is 3 against length-1 of 3 and the
            	// pair is skipped, while for 'xxx' indexOf is -1 and the pair is stored.
            	if (pair.indexOf(NAME_TAG_SEPERATOR) < pair.length() - 1) {  // query value such as 'xxx;zzz=' should be ignored
	                String value = singles[0].trim();
	                try {
	                    value = URLDecoder.decode(value);
	                } catch (IllegalArgumentException e) { // ignore value decoding failure
	                } finally {
	                    taggedQuery.put(Tag.UNKNOWN, value);
	                    tagSequence.add(Tag.UNKNOWN);
	                }
            	}
            }
        }
    }

    private Tag convertTags(String tagName) {
        String[] names = StringUtils.split(tagName, TAG_SEPERATOR);
        Tag result;

        try {
            if (names.length == 1) {
                // A single name is trimmed and upper-cased, so ' door ' becomes DOOR; a name not
                // in Tag makes valueOf throw, and the catch returns UNKNOWN.
                result = Tag.valueOf(StringUtils.upperCase(tagName.trim()));
            } else { // detect down stream request tags
                boolean hasDoor = false;
                boolean hasStreet = false;
                boolean hasBrand = false;

                for (String name : names) {
                    // Names in a comma list are trimmed but not upper-cased, and any name not in
                    // Tag sends the whole result to UNKNOWN through the catch.
                    Tag t = Tag.valueOf(name.trim());
                    switch (t) {
                        case DOOR:
                            hasDoor = true;
                            break;
                        case STREET:
                        case XSTREET:  // both XSTREET & STREET counts
                            hasStreet = true;
                            break;
                        case BRAND:
                            hasBrand = true;
                            break;
                    }
                }

                // Example: 'DOOR,STREET' gives DOORSTREETXSTREET and 'BRAND,XSTREET' gives
                // BRANDDOORSTREETXSTREET; without STREET or XSTREET the result is UNKNOWN even
                // when DOOR or BRAND is present.
                if (hasStreet) {
                    result = hasBrand ? Tag.BRANDDOORSTREETXSTREET : Tag.DOORSTREETXSTREET;
                } else {
                    result = Tag.UNKNOWN;
                }
            }
        } catch (Exception e) {  // ignore any invalid tagName
            result = Tag.UNKNOWN;
        }
        return result;
    }


}
