/*
 * Lists the labels a token or phrase can carry: basic address and place parts, combined forms,
 * ranked, salvage, preferred, global and personal variants, and the ANY, FTAG, GRAPH_START and
 * GRAPH_END markers. Each constant encodes as its exact name. Parsing trims and upper-cases the
 * text, tries the constant names first, then a small table that maps comma-joined lists to the
 * combined constants. fromString falls back to UNKNOWN but decode returns null, which lets TagQ
 * drop entries whose names are unknown. The static predicates sort constants into place, address
 * and admin groups.
 */
package com.fenvovel.onboard.commons.tag;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public enum Tag implements Converter<Tag> {
    UNKNOWN,
    // basic type
    BRAND,
    DOOR,
    STREET,
    XSTREET,
    LOCALITY,
    CITY,
    COUNTY,
    STATE,
    ZIP,
    COUNTRY,
    LAT,
    LON,
    ENTITY_ID,
    CONJ,
    XMARK,
    ADMIN,
    SUBLOCALITY,
    NEIGHBOURHOOD,
    POI,
    CHAINNAME,
    LABEL,
    DELIMITER,
    // combination
    ADDRESS,
    LOCALITY_CITY,
    DOORSTREETXSTREET,
    BRANDDOORSTREETXSTREET,

    // place national
    CATEGORYID,
    CATEGORYNAME,
    BRANDID,
    HIGHFREQWORD,
    LANDMARK,
    AIRPORT,

    // tag world
    TOP_CITY,
    TOP_LOCALITY,
    TOP_COUNTY,
    TOP_BRAND,
    TOP_ADMIN,
    SCORE,
    SOURCE,

    // admins of the salvage index types (AddressSchema STR_TYPE_SALVAGE_CITY, _LOCALITY)
    SALVAGE_CITY,
    SALVAGE_LOCALITY,

    // preferred names of the geo dictionary
    PREFERRED_BRAND,
    PREFERRED_STREET,
    PREFERRED_LOCALITY,
    PREFERRED_CITY,
    PREFERRED_COUNTY,

    // admins known world wide
    GLOBAL_LOCALITY,
    GLOBAL_CITY,
    GLOBAL_COUNTY,

    // personalization: the user's own places and queries
    P13N,
    P13N_POI,
    P13N_BRAND,
    P13N_CATEGORYNAME,
    P13N_ADDRESS,
    P13N_STREET,
    P13N_LOCALITY,
    P13N_CITY,
    P13N_COUNTY,
    P13N_ZIP,
    P13N_QUERY,
    P13N_FARAWAY_ENTITY,

    // tag
    ANY,
    FTAG,
    GRAPH_START,
    GRAPH_END;

    /**
     * Keys are upper-case and comma-joined with no spaces, and trimming only removes outer blanks,
     * so "brand, door,street,xstreet" keeps its inner space and matches nothing.
     */
    private static Map<String, Tag> SPEICIAL_TAGS = new HashMap<String, Tag> ();
    static {
        SPEICIAL_TAGS.put ("LOCALITY,CITY", LOCALITY_CITY);
        SPEICIAL_TAGS.put ("DOOR,STREET,XSTREET", DOORSTREETXSTREET);
        SPEICIAL_TAGS.put ("BRAND,DOOR,STREET,XSTREET", BRANDDOORSTREETXSTREET);
    }

    @Override
    public String encode () {
        // Combined constants encode as their names, such as "LOCALITY_CITY", not the comma form,
        // and both spellings parse back to the same constant.
        return this.name ();
    }

    public static Tag fromString (String s) {
        String s1 = StringUtils.upperCase (StringUtils.trim (s));
        Tag tag = null;
        // valueOf throws IllegalArgumentException for any non-constant name; catching it lets the
        // table lookup run, so " locality,city " becomes "LOCALITY,CITY" and then LOCALITY_CITY.
        try {
            tag = Tag.valueOf (s1);
        } catch (IllegalArgumentException ex) {

        }
        if (tag == null) {
            tag = SPEICIAL_TAGS.get (s1);
        }
        return null == tag ? UNKNOWN : tag;
    }

    @Override
    public Tag decode (String s) {
        Tag tag = null;
        String s1 = StringUtils.upperCase (StringUtils.trim (s));
        try {
            tag = Tag.valueOf (s1);
        } catch (IllegalArgumentException ex) {

        }
        if (tag == null) {
            tag = SPEICIAL_TAGS.get (s1);
        }
        return tag;
    }

    /**
     * TOP_BRAND counts as a place, but the preferred and personal brand tags do not.
     */
    public static boolean isPlace (Tag t) {
        return (Tag.BRAND == t) || (Tag.CATEGORYNAME == t) || (Tag.LANDMARK == t) || (Tag.AIRPORT == t)
                || (Tag.TOP_BRAND == t);
    }

    /**
     * Adds DOOR, STREET and XSTREET to the admin levels; the combined constants such as
     * LOCALITY_CITY are not included.
     */
    public static boolean isAddress (Tag t) {
        return (Tag.DOOR == t) || (Tag.STREET == t) || (Tag.XSTREET == t) || (Tag.LOCALITY == t)
                || (Tag.CITY == t) || (Tag.COUNTY == t) || (Tag.STATE == t) || (Tag.ZIP == t)
                || (Tag.COUNTRY == t) || (Tag.TOP_CITY == t) || (Tag.TOP_LOCALITY == t) || (Tag.TOP_COUNTY == t);
    }

    /**
     * The admin levels proper, as the onebox parser tags them (see OneboxTagHelper): no top,
     * salvage, preferred, global or personal admin.
     */
    public static boolean isExactAdmin (Tag t) {
        return (Tag.LOCALITY == t) || (Tag.LOCALITY_CITY == t) || (Tag.CITY == t) || (Tag.COUNTY == t)
                || (Tag.STATE == t) || (Tag.ZIP == t) || (Tag.COUNTRY == t);
    }

    /**
     * Unlike isExactAdmin, this accepts the TOP_ levels and rejects LOCALITY_CITY.
     */
    public static boolean isAdmin (Tag t) {
        return (Tag.LOCALITY == t) || (Tag.CITY == t) || (Tag.COUNTY == t) || (Tag.STATE == t)
                || (Tag.ZIP == t) || (Tag.COUNTRY == t) || (Tag.TOP_CITY == t) || (Tag.TOP_LOCALITY == t)
                || (Tag.TOP_COUNTY == t);
    }
}
