/*
 * Converts tagging output into two shapes: address tags with scores, and query tokens. The
 * single-tag converters map tag types onto address or token types. Both treat an implicit country
 * specially, and both send unmapped types to UNKNOWN. The list and candidate methods loop over
 * their input, preserving order. They can drop implicit-country tags, then wrap each candidate's
 * tags with its tagging status and score.
 */
package com.fenvovel.query.knowledge.address;

import com.fenvovel.query.knowledge.Tag;
import com.fenvovel.query.knowledge.TaggingCandidate;
import com.fenvovel.query.knowledge.parser.Token;
import com.fenvovel.search.commons.parser.TokenType;

import java.util.ArrayList;
import java.util.List;

/**
 * Provide function to transform tag to indentify-query-token, address-tag, address-candidate.  
 *
 */
public class AddressTagHelper {
    public static AddressTag transformToAddressTag(Tag tag) {
        // An implicit country has no text in the query, so the raw value is empty and the tag's
        // name becomes the normalized value; the tag's normalized name is not used here.
        if (tag.getType().equals(Tag.TagType.IMPLICIT_COUNTRY)) {
            AddressTag addressTag = new AddressTag("", AddressType.COUNTRY);
            addressTag.setNormalizedValue(tag.getName());
            addressTag.setScore(tag.getScore());
            return addressTag;
        }
        // CITY and TOPCITY both become CITY; any tag type not listed, such as a new one, becomes
        // UNKNOWN rather than failing.
        AddressType type = AddressType.UNKNOWN;
        switch (tag.getType()) {
            case CITY:
            case TOPCITY:
                type = AddressType.CITY;
                break;
            case LOCALITY:
                type = AddressType.LOCALITY;
                break;
            case COUNTY:
                type = AddressType.COUNTY;
                break;
            case STATE:
                type = AddressType.STATE;
                break;
            case COUNTRY:
                type = AddressType.COUNTRY;
                break;
            case POSTALCODE:
                type = AddressType.POSTALCODE;
                break;
            case PREPOSITION:
                type = AddressType.PREPOSITION;
                break;
            default:
                type = AddressType.UNKNOWN; 
                break;
        }
        AddressTag addressTag = new AddressTag(tag.getName(), type);
        addressTag.setNormalizedValue(tag.getNormalizedName());
        addressTag.setScore(tag.getScore());
        
        return addressTag;
    }
    
    /**
     * Mirrors the address-tag mapping but fills a Token; for an implicit country the token text is
     * never set, only type, normalized form and score.
     */
    public static Token transformToQueryIdentifierToken(Tag tag) {
        Token token = new Token();
        if (tag.getType().equals(Tag.TagType.IMPLICIT_COUNTRY)) { 
            token.setType(TokenType.COUNTRY);
            token.setNormalizedToken(tag.getName());
            token.setScore(tag.getScore());
            return token;
        }
        TokenType type = TokenType.UNKNOWN;
        switch (tag.getType()) {
            case CITY:
            case TOPCITY:
                type = TokenType.CITY;
                break;
            case LOCALITY:
                type = TokenType.LOCALITY;
                break;
            case COUNTY:
                type = TokenType.COUNTY;
                break;
            case STATE:
                type = TokenType.STATE;
                break;
            case COUNTRY:
                type = TokenType.COUNTRY;
                break;
            case POSTALCODE:
                type = TokenType.POSTALCODE;
                break;
            case PREPOSITION:
                type = TokenType.PREPOSITION;
                break;
            default:
                type = TokenType.UNKNOWN; 
                break;
        }
        token.setToken(tag.getName());
        token.setType(type);
        token.setNormalizedToken(tag.getNormalizedName());
        token.setScore(tag.getScore());
        return token;
    }
    
    public static List<AddressTag> transformToAddressTag (List<Tag> tags, boolean keepImplicitCountry) {
        List<AddressTag> addressTags = new ArrayList<AddressTag>();
        for (Tag tag : tags) {
            // With keepImplicitCountry false, implicit-country tags are dropped; for example, tags
            // [CITY, IMPLICIT_COUNTRY] give one address tag.
            if (tag.getType().equals(Tag.TagType.IMPLICIT_COUNTRY) && keepImplicitCountry == false) {
                continue;
            }
            if (transformToAddressTag(tag) == null) {
                continue;
            }
            addressTags.add(transformToAddressTag(tag));
        } 
        return addressTags;
    }
    
    /**
     * The candidate's tag list is filtered and converted, while its tagging status and score are
     * copied unchanged.
     */
    public static AddressQueryResult transformToAddressCandidate (TaggingCandidate candidate, boolean keepImplicitCountry) {
        AddressQueryResult result = new AddressQueryResult();
        result.setResult(transformToAddressTag(candidate.getTagList(), keepImplicitCountry)); 
        result.setTaggingStatus(candidate.getTaggingStatus());
        result.setScore(candidate.getScore());
        return result;
    }
    
    /**
     * Produces one result per candidate in input order, applying the same keepImplicitCountry
     * choice to every candidate.
     */
    public static List<AddressQueryResult>  transformToAddressCandidate(List<TaggingCandidate> candidates, boolean keepImplicitCountry) {
        List<AddressQueryResult> results = new ArrayList<AddressQueryResult>();
        for (TaggingCandidate candidate: candidates) {
            results.add(transformToAddressCandidate(candidate, keepImplicitCountry));
        }
        return results;
    }
}
