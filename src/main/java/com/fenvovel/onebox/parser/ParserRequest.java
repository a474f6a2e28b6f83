/*
 * Holds a parser request: coordinates, locale, intent, suggestion candidates and the raw query
 * string, plus a tag-to-value view of that query. setQuery parses the query at once into
 * taggedQuery and appends to tagSequence, so getTagValue answers only after setQuery has run. The
 * expected format is semicolon-separated name=value pairs, where a name may list several tags
 * joined by commas.
 */
package com.fenvovel.onebox.parser;

import com.fenvovel.onboard.commons.datatypes.Intent;
import com.fenvovel.onboard.commons.request.ServiceRequest;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.search.onebox.TagCandidate;
import com.fenvovel.onebox.parser.datatypes.MultiboxAdminType;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class ParserRequest extends ServiceRequest {
    private double lat;
    private double lon;
    private String query;

    /* This field was derived by the request.query field. */
    private Map<Tag, String> taggedQuery;

    /**
     * This field was derived by the request.query field. It keeps the original input tags sequence.
     */
    private List<Tag> tagSequence = new ArrayList<>(); // keep the original tag sequence

    private Locale locale;

    /**
     * '=' separates a tag from its value, ';' separates pairs, and ',' separates several tag names
     * inside one name.
     */
    private static final char NAME_TAG_SEPERATOR = '=';
    private static final char PAIR_SEPERATOR = ';';
    private static final char TAG_SEPERATOR = ',';
    private static final String SEMICOLON = ";";

    private Intent intent = null;

    private MultiboxAdminType multiboxAdminType = MultiboxAdminType.Unknown;

    private boolean hasGoodSuggestionCandidate = false;

    private List<TagCandidate> candidatesFromSuggestion;

    public ParserRequest(ServiceRequest request) {
        super(request);
    }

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
        this.setTaggedQuery(query);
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
        String str = query;
        // A query with semicolons but no '=' is treated as free text: the semicolons become spaces
        // and the whole query forms one pair, so "pizza;boston" becomes "pizza boston" and is
        // stored under Tag.UNKNOWN.
        if (query.contains(SEMICOLON) && query.indexOf(NAME_TAG_SEPERATOR) < 0) {
            str = query.replaceAll(SEMICOLON, " ");
        }

        String[] paramPairs = StringUtils.split(StringUtils.trimToEmpty(str), PAIR_SEPERATOR);
        this.taggedQuery = new HashMap<>();

        for (String pair : paramPairs) {
            String[] nameValuePair = StringUtils.split(pair, NAME_TAG_SEPERATOR);
            // A pair with one '=' and text on both sides splits into two parts; a name that
            // converts to Tag.UNKNOWN drops the whole pair, while a known one keeps its value,
            // e.g. "street=main%20st" stores "main st" under STREET.
            if (CollectionUtils.size(nameValuePair) == 2) {
                Tag tag = convertTags(nameValuePair[0]);
                if(tag == Tag.UNKNOWN)
                    continue;
                String taggingValue = nameValuePair[1].trim();
                // URLDecoder turns '+' and "%20" into spaces. If decoding fails, the undecoded
                // value is stored instead.
                try {
                    taggingValue = URLDecoder.decode(taggingValue);
                } catch (IllegalArgumentException e) {
                    // keep the undecoded value
                } finally {
                    // A tag repeated in the query overwrites its earlier map value but is appended
                    // to tagSequence again, so the sequence can list it twice.
                    this.taggedQuery.put(tag, taggingValue);
                    this.tagSequence.add(tag);
                }
            } else {
                // Other pairs are stored under Tag.UNKNOWN unless '=' is the last character:
                // "pizza" is kept, "=pizza" splits to ["pizza"] and is kept, "a=b=c" keeps only
                // "a", while "name=" is dropped.
                if (pair.indexOf(NAME_TAG_SEPERATOR) < (pair.length() - 1)) {
                    String taggingValue = nameValuePair[0].trim();
                    try {
                        taggingValue = URLDecoder.decode(taggingValue);
                    } catch (IllegalArgumentException e) {
                        // keep the undecoded value
                    } finally {
                        this.taggedQuery.put(Tag.UNKNOWN, taggingValue);
                        this.tagSequence.add(Tag.UNKNOWN);
                    }
                }
            }
        }
    }

    /**
     * A single name is upper-cased and looked up with Tag.valueOf, so "street" maps to STREET.
     * Several comma-separated names are looked up as written, and only STREET or XSTREET, with or
     * without BRAND, decides the result: "BRAND,STREET" gives BRANDDOORSTREETXSTREET,
     * "XSTREET,DOOR" gives DOORSTREETXSTREET. An unknown name throws inside valueOf and yields
     * Tag.UNKNOWN, as does a list with no street tag.
     */
    private Tag convertTags(String tagString) {
        String[] multiTags = StringUtils.split(tagString, TAG_SEPERATOR);
        try {

            if (multiTags.length == 1)
                return Tag.valueOf(StringUtils.upperCase(tagString.trim()));

            boolean hasStreet = false;
            boolean hasBrand = false;
            for (String str : multiTags) {
                Tag tag = Tag.valueOf(str.trim());
                switch (tag) {
                case XSTREET:
                case STREET:
                    hasStreet = true;
                    break;
                case BRAND:
                    hasBrand = true;
                    break;
                default:
                    break;
                }
            }

            if (hasStreet) {
                if (hasBrand) {
                    return Tag.BRANDDOORSTREETXSTREET;
                } else {
                    return Tag.DOORSTREETXSTREET;
                }
            }
        } catch (Exception e) {
            return Tag.UNKNOWN;
        }

        return Tag.UNKNOWN;
    }

    public Intent getIntent() {
        return intent;
    }

    public void setIntent(Intent intent) {
        this.intent = intent;
    }

    public MultiboxAdminType getMultiboxAdminType() {
        return multiboxAdminType;
    }

    public void setMultiboxAdminType(MultiboxAdminType multiboxAdminType) {
        this.multiboxAdminType = multiboxAdminType;
    }

    public boolean isHasGoodSuggestionCandidate() {
        return hasGoodSuggestionCandidate;
    }

    public void setHasGoodSuggestionCandidate(boolean hasGoodSuggestionCandidate) {
        this.hasGoodSuggestionCandidate = hasGoodSuggestionCandidate;
    }

    public List<TagCandidate> getCandidatesFromSuggestion() {
        return candidatesFromSuggestion;
    }

    public void setCandidatesFromSuggestion(List<TagCandidate> candidatesFromSuggestion) {
        this.candidatesFromSuggestion = candidatesFromSuggestion;
    }
}
