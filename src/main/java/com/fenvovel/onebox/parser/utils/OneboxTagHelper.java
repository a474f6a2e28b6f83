/*
 * Classifies parser Tag values and converts between Tag and EntitySchema. The is* predicates sort
 * tags into exact, admin and content groups. isTagTypeMatch checks a concrete tag against an
 * expected tag that may be composite. schema2tag and tag2Schema translate in each direction, but
 * they are not inverses, and unlisted values map to null.
 */
package com.fenvovel.onebox.parser.utils;

import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onebox.parser.datatypes.EntitySchema;

public class OneboxTagHelper {
    private OneboxTagHelper() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * Only ADMIN, ADDRESS, DOORSTREETXSTREET, BRANDDOORSTREETXSTREET and UNKNOWN count as not
     * exact. Every other tag, CONJ and XMARK included, is exact.
     */
    public static boolean isExactTag(Tag tag) {
        switch (tag) {
            case ADMIN:
            case ADDRESS:
            case DOORSTREETXSTREET:
            case BRANDDOORSTREETXSTREET:
            case UNKNOWN:
                return false;
        }

        return true;
    }

    public static boolean isExactAdminTag(Tag tag) {
        switch (tag) {
            case LOCALITY:
            case LOCALITY_CITY:
            case CITY:
            case COUNTY:
            case STATE:
            case ZIP:
            case COUNTRY:
                return true;
        }

        return false;
    }

    public static boolean isExactContentTag(Tag tag) {
        switch (tag) {
            case BRANDID:
            case CATEGORYID:
            case BRAND:
            case STREET:
            case XSTREET:
            case DOOR:
                return true;
        }

        return false;
    }

    /**
     * t is the concrete tag and t2 the expected one. A COUNTRY t matches anything, and an UNKNOWN
     * t2 accepts anything.
     */
    public static boolean isTagTypeMatch(Tag t, Tag t2) {
        if (t == Tag.COUNTRY) {
            return true;
        }

        switch (t2) {
            case DOORSTREETXSTREET:
                return t == Tag.DOOR || t == Tag.STREET || t == Tag.XSTREET;
            case BRANDDOORSTREETXSTREET:
                return t == Tag.BRAND || t == Tag.DOOR || t == Tag.STREET || t == Tag.XSTREET;
            case ADMIN:
                return t == Tag.LOCALITY || t == Tag.CITY || t == Tag.LOCALITY_CITY || t == Tag.COUNTY
                        || t == Tag.STATE || t == Tag.ZIP || t == Tag.COUNTRY;
            case ADDRESS:
                return t == Tag.DOOR || t == Tag.STREET || t == Tag.XSTREET || t == Tag.LOCALITY || t == Tag.CITY || t == Tag.LOCALITY_CITY || t == Tag.COUNTY || t == Tag.STATE
                        || t == Tag.ZIP || t == Tag.COUNTRY;
            case UNKNOWN:
                return true;
            // Any non-composite expected tag gives false even when it equals t, so
            // isTagTypeMatch(STREET, STREET) returns false.
            default:
                return false;
        }
    }

    public static Tag schema2tag(EntitySchema ds) {
        switch (ds) {
            // The category schemas and brand names all collapse to BRAND, and STREET2 joins
            // STREET.
            case BRAND_NAME:
                return Tag.BRAND;
            case CATEGORY:
                return Tag.BRAND;
            case CATEGORY_TRANSLATED:
                return Tag.BRAND;
            case CATEGORY_ALIAS:
                return Tag.BRAND;
            case CITY:
                return Tag.CITY;
            case COUNTRY:
                return Tag.COUNTRY;
            case DOOR_NUMBER:
                return Tag.DOOR;
            case POSTAL_CODE:
                return Tag.ZIP;
            case PROVINCE:
                return Tag.STATE;
            case STREET:
                return Tag.STREET;
            case STREET2:
                return Tag.STREET;
            case XSTREET:
                return Tag.XSTREET;
            case CONJ:
                return Tag.CONJ;
            case XMARK:
                return Tag.XMARK;
            case COUNTY:
                return Tag.COUNTY;
            case LOCALITY:
                return Tag.LOCALITY;
            default:
                return null;
        }
    }

    public static EntitySchema tag2Schema(String str) {
        try {
            // Tag.valueOf requires the exact constant name. "street" or an unknown name throws
            // IllegalArgumentException and yields null.
            Tag t = Tag.valueOf(str);
            switch (t) {
                case CITY:
                    return EntitySchema.CITY;
                case COUNTY:
                    return EntitySchema.COUNTY;
                case STATE:
                    return EntitySchema.PROVINCE;
                case ZIP:
                    return EntitySchema.POSTAL_CODE;
                case COUNTRY:
                    return EntitySchema.COUNTRY;
                case BRAND:
                    return EntitySchema.BRAND_NAME;
                // XSTREET collapses to STREET, so schema XSTREET maps to tag XSTREET and back to
                // schema STREET. LOCALITY_CITY and the composite tags return null.
                case XSTREET:
                case STREET:
                    return EntitySchema.STREET;
                case DOOR:
                    return EntitySchema.DOOR_NUMBER;
                case CONJ:
                    return EntitySchema.CONJ;
                case XMARK:
                    return EntitySchema.XMARK;
                case LOCALITY:
                    return EntitySchema.LOCALITY;
                default:
                    return null;
            }
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
