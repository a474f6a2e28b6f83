/*
 * Maps an ordered list of tag names from a parsed query to a PatternLevel, or to null when no rule
 * matches. calculatePatternLevel first tries two exact whole-list shapes: a lone brand, optionally
 * followed by a country, and a three-part street pattern. Only after both fail does it scan the
 * list for street and brand tags.
 */
package com.fenvovel.onboard.search.onebox;

import com.fenvovel.onboard.commons.tag.Tag;

import java.util.List;

public class PatternLevelCaculator {
    private static String street = Tag.STREET.name();
    private static String brand = Tag.BRAND.name();
    private static String xstreet = Tag.XSTREET.name();
    private static String xmark = Tag.XSTREET.name();
    private static String country = Tag.COUNTRY.name();

    /**
     * Returns null for a null or empty list and HIGHT for the two exact shapes. After that it
     * returns HIGHT when a STREET appears without any BRAND, LOW when both appear, and null
     * otherwise. For example, [STREET, BRAND] gives LOW, [STREET] gives HIGHT and [BRAND, BRAND]
     * gives null.
     */
    public static PatternLevel calculatePatternLevel(List<String> keywords) {
        if (keywords == null || keywords.isEmpty()) {
            return null;
        }

        if (isOnlyPOI(keywords)) {
            return PatternLevel.HIGHT;
        } else if (isOnlyXStreet(keywords)) {
            return PatternLevel.HIGHT;
        } else {
            boolean hasStreet = false;
            boolean hasBrand = false;
            for (String keyword : keywords) {
                if (street.equals(keyword)) {
                    hasStreet = true;
                } else if (brand.equals(keyword)) {
                    hasBrand = true;
                }
            }

            if (hasStreet && !hasBrand) {
                return PatternLevel.HIGHT;
            } else if (hasStreet && hasBrand) {
                return PatternLevel.LOW;
            } else {
                return null;
            }
        }

    }

    /**
     * Matches only a three-keyword list whose first entry is the STREET tag name; any other length
     * returns false.
     */
    private static boolean isOnlyXStreet(List<String> keywords) {
        if (keywords.size() == 3) {
            return street.equals(keywords.get(0)) && xmark.equals(keywords.get(1))
                && (xstreet.equals(keywords.get(2)) || xstreet.equals(keywords.get(2)));
        } else {
            return false;
        }

    }

    /**
     * Order matters: [BRAND, COUNTRY] qualifies but [COUNTRY, BRAND] does not, so the latter falls
     * through to the street scan, which returns null when no STREET is present.
     */
    private static boolean isOnlyPOI(List<String> keywords) {
        boolean onlyBrand = keywords.size() == 1 && brand.equals(keywords.get(0));
        boolean brand_country = keywords.size() == 2 && brand.equals(keywords.get(0))
            && country.equals(keywords.get(1));

        return onlyBrand || brand_country;
    }
}
