/*
 * Classifies Tag values as exact tags or coarse groupings, and converts between tags and
 * EntitySchema values. The coarse tags DOORSTREETXSTREET, BRANDDOORSTREETXSTREET, ADMIN and
 * ADDRESS stand for sets of exact tags, and isTagTypeMatch checks membership in those sets.
 */
package com.fenvovel.onebox.parser.utils;

import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onebox.parser.datatypes.EntitySchema;

public class OneboxTagHelper {
	/**
	 * Returns false only for the four coarse tags and UNKNOWN; every other tag counts as exact.
	 */
	public static boolean isExactTag(Tag tag) {
		switch(tag) {
		case DOORSTREETXSTREET:
		case BRANDDOORSTREETXSTREET:
		case ADMIN:
		case ADDRESS:
		case UNKNOWN:
            return false;
		default:
			return true;
		}
	}
	
    /**
     * Covers the admin levels from locality to country, the same set the ADMIN group accepts in
     * isTagTypeMatch.
     */
    public static boolean isExactAdminTag(Tag tag) {
        switch (tag) {
            case LOCALITY:
            case CITY:
            case LOCALITY_CITY:
            case COUNTY:
            case STATE:
            case ZIP:
            case COUNTRY:
                return true;
            default:
                return false;
        }
    }

	/**
	 * Covers content tags plus the CATEGORYID and BRANDID identifiers.
	 */
	public static boolean isExactContentTag(Tag tag) {
		switch(tag) {
		case BRAND:
		case STREET:
		case XSTREET:
		case DOOR: 
		case CATEGORYID:
		case BRANDID:
			return true;
		default:
			return false;
		}
	}
	
    /**
     * Returns true when fineTag belongs to coarseTag's set. COUNTRY matches any coarse tag, and
     * any tag fits UNKNOWN. A coarse tag outside the listed groups matches nothing, so
     * isTagTypeMatch(CITY, CITY) is false.
     */
    public static boolean isTagTypeMatch(Tag fineTag, Tag coarseTag) {
        if (fineTag == Tag.COUNTRY) {
            return true;
        }

    	switch(coarseTag) {
    	case DOORSTREETXSTREET:
    		return fineTag == Tag.DOOR || fineTag == Tag.STREET || fineTag == Tag.XSTREET;
    	case BRANDDOORSTREETXSTREET:
    		return fineTag == Tag.BRAND || fineTag == Tag.DOOR || fineTag == Tag.STREET || fineTag == Tag.XSTREET;
    	case ADMIN:
    		return fineTag == Tag.LOCALITY 
    				|| fineTag == Tag.CITY 
    				|| fineTag == Tag.LOCALITY_CITY 
    				|| fineTag == Tag.COUNTY
    				|| fineTag == Tag.STATE
    				|| fineTag == Tag.ZIP
    				|| fineTag == Tag.COUNTRY;
        case ADDRESS:
            return fineTag == Tag.DOOR
                    || fineTag == Tag.STREET
                    || fineTag == Tag.XSTREET
                    || fineTag == Tag.LOCALITY
                    || fineTag == Tag.CITY
                    || fineTag == Tag.LOCALITY_CITY
                    || fineTag == Tag.COUNTY
                    || fineTag == Tag.STATE
                    || fineTag == Tag.ZIP
                    || fineTag == Tag.COUNTRY;
    	case UNKNOWN:
            return true;
    	default:
    		return false;
    	}
    }
    
    /**
     * Several brand and category schemas collapse to BRAND, and STREET2 maps to STREET; unlisted
     * schemas give null.
     */
    public static Tag schema2tag(EntitySchema schema) {
    	switch(schema) {
		case BRAND_NAME:
		case CATEGORY:
		case CATEGORY_TRANSLATED:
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
    
    /**
     * Tag.valueOf needs the exact enum name, so "city" gives null through the caught
     * IllegalArgumentException while "CITY" gives EntitySchema.CITY; a null name throws
     * NullPointerException. XSTREET maps to STREET, so converting back with schema2tag yields
     * STREET, not XSTREET.
     */
    public static EntitySchema tag2Schema(final String tagStr) {
    	try {
			Tag tag = Tag.valueOf(tagStr);
			switch(tag) {
			case LOCALITY:
				return EntitySchema.LOCALITY;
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
			case STREET:
			case XSTREET:
				return EntitySchema.STREET;
			case DOOR:
				return EntitySchema.DOOR_NUMBER;
			case CONJ:
				return EntitySchema.CONJ;
			case XMARK:
				return EntitySchema.XMARK;
			default:
		    	return null;
			}
		} catch (IllegalArgumentException e) {
			return null;
		}
    }
}
