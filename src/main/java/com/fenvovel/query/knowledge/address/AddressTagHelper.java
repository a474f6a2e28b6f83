/*
 * Converts Tag objects into the address layer's types: single AddressTag or Token values, lists of
 * AddressTag, and AddressQueryResult candidates, plus null-tolerant checks over AddressTag lists.
 * The list and candidate converters build on the single-tag AddressTag converter, so a change to
 * its Tag-to-AddressType mapping reaches every AddressQueryResult. IMPLICIT_COUNTRY tags get
 * special handling in both single-tag converters, and the list converters can drop them through
 * containsImplicitCountry.
 */
package com.fenvovel.query.knowledge.address;

import com.fenvovel.query.knowledge.Tag;
import com.fenvovel.query.knowledge.TaggingCandidate;
import com.fenvovel.query.knowledge.parser.Token;
import com.fenvovel.search.commons.parser.TokenType;

import java.util.ArrayList;
import java.util.List;

public class AddressTagHelper {
    /**
     * Requires a non-null tag with a non-null type, or the equals call throws. IMPLICIT_COUNTRY
     * becomes COUNTRY with an empty raw value and the tag's name as the normalized value; other
     * tags keep name and normalized name as given.
     */
    public static AddressTag transformToAddressTag(Tag tag) {
        if (tag.getType().equals(Tag.TagType.IMPLICIT_COUNTRY)) {
            AddressTag addressTag = new AddressTag("", AddressType.COUNTRY);
            addressTag.setNormalizedValue(tag.getName());
            addressTag.setScore(tag.getScore());
            return addressTag;
        }
        AddressType addressType = AddressType.UNKNOWN;
        // CITY and TOPCITY both map to CITY. Any tag type without a case here keeps the UNKNOWN
        // default.
        switch (tag.getType()) {
            case CITY:
            case TOPCITY:
                addressType = AddressType.CITY;
                break;
            case LOCALITY:
                addressType = AddressType.LOCALITY;
                break;
            case NEIGHBOURHOOD:
                addressType = AddressType.NEIGHBOURHOOD;
                break;
            case COUNTY:
                addressType = AddressType.COUNTY;
                break;
            case STATE:
                addressType = AddressType.STATE;
                break;
            case COUNTRY:
                addressType = AddressType.COUNTRY;
                break;
            case POSTALCODE:
                addressType = AddressType.POSTALCODE;
                break;
            case PREPOSITION:
                addressType = AddressType.PREPOSITION;
                break;
        }
        AddressTag addressTag = new AddressTag(tag.getName(), addressType);
        addressTag.setNormalizedValue(tag.getNormalizedName());
        addressTag.setScore(tag.getScore());
        return addressTag;
    }

    /**
     * Returns true at the first tag that AddressType.isAdmin accepts; a null or empty list gives
     * false.
     */
    public static boolean hasAdmin(List<AddressTag> list) {
        if (list != null) {
            for (AddressTag a : list) {
                if (AddressType.isAdmin(a.getType())) return true;
            }
        }

        return false;
    }

    /**
     * Identity comparison is exact for enum constants; a null list gives false.
     */
    public static boolean hasAddressType(List<AddressTag> list, AddressType addressType) {
        if (list != null) {
            for (AddressTag a : list) {
                if (a.getType() == addressType) return true;
            }
        }

        return false;
    }

    public static boolean hasCountryType(List<AddressTag> list) {
        return hasAddressType(list, AddressType.COUNTRY);
    }

    public static boolean hasNoCountryType(List<AddressTag> list) {
        return !hasCountryType(list);
    }

    /**
     * Mirrors the AddressTag converter but targets TokenType. For IMPLICIT_COUNTRY, only type,
     * normalized token and score are set. This switch has no NEIGHBOURHOOD case, so a
     * NEIGHBOURHOOD tag becomes an UNKNOWN token here, while the AddressTag converter maps it to
     * NEIGHBOURHOOD.
     */
    public static Token transformToQueryIdentifierToken(Tag tag) {
        Token token = new Token();
        if (tag.getType().equals(Tag.TagType.IMPLICIT_COUNTRY)) {
            token.setType(TokenType.COUNTRY);
            token.setNormalizedToken(tag.getName());
            token.setScore(tag.getScore());
            return token;
        }
        TokenType tokenType = TokenType.UNKNOWN;
        switch (tag.getType()) {
            case CITY:
            case TOPCITY:
                tokenType = TokenType.CITY;
                break;
            case LOCALITY:
                tokenType = TokenType.LOCALITY;
                break;
            case COUNTY:
                tokenType = TokenType.COUNTY;
                break;
            case STATE:
                tokenType = TokenType.STATE;
                break;
            case COUNTRY:
                tokenType = TokenType.COUNTRY;
                break;
            case POSTALCODE:
                tokenType = TokenType.POSTALCODE;
                break;
            case PREPOSITION:
                tokenType = TokenType.PREPOSITION;
                break;
        }

        token.setToken(tag.getName());
        token.setType(tokenType);
        token.setNormalizedToken(tag.getNormalizedName());
        token.setScore(tag.getScore());

        return token;
    }

    /**
     * Keeps input order. With containsImplicitCountry false, IMPLICIT_COUNTRY tags are skipped, so
     * [CITY, IMPLICIT_COUNTRY] yields one CITY tag; with it true, the result is CITY then COUNTRY.
     */
    public static List<AddressTag> transformToAddressTag(List<Tag> tags, boolean containsImplicitCountry) {
        List<AddressTag> addressTags = new ArrayList<>();
        for (Tag tag : tags) {
            if (tag.getType().equals(Tag.TagType.IMPLICIT_COUNTRY) && !containsImplicitCountry) continue;
            if (transformToAddressTag(tag) != null)
                addressTags.add(transformToAddressTag(tag));
        }

        return addressTags;
    }

    /**
     * Only the tag list is converted; tagging status and score are copied from the candidate
     * unchanged.
     */
    public static AddressQueryResult transformToAddressCandidate(TaggingCandidate candidate, boolean containsImplicitCountry) {
        AddressQueryResult result = new AddressQueryResult();
        result.setResult(transformToAddressTag(candidate.getTagList(), containsImplicitCountry));
        result.setTaggingStatus(candidate.getTaggingStatus());
        result.setScore(candidate.getScore());

        return result;
    }

    /**
     * Produces one result per candidate, in the same order; a null list throws
     * NullPointerException at the loop.
     */
    public static List<AddressQueryResult> transformToAddressCandidate(List<TaggingCandidate> candidates, boolean containsImplicitCountry) {
        List<AddressQueryResult> addressQueryResultList = new ArrayList<>();
        for (TaggingCandidate taggingCandidate : candidates) {
            AddressQueryResult addressQueryResult = transformToAddressCandidate(taggingCandidate, containsImplicitCountry);
            addressQueryResultList.add(addressQueryResult);
        }

        return addressQueryResultList;
    }

}
