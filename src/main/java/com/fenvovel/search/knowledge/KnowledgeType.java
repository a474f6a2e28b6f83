package com.fenvovel.search.knowledge;

/**
 * This class defines the various types of knowledge that are supported. It is
 * used by clients to specify what kind of knowledge they want to retrieve.
 * 
 * 
 */
public enum KnowledgeType {
    /**
     * Binary knowledge files store a type as a byte that is used as an index into values().
     * Reordering constants, or inserting anywhere except the end, changes how existing files
     * decode.
     */
    PREPOSITION, IGNORE, DIRECTION, ABBR_COMMON, CITY_ALIAS, CITY_PREFIX, CITY_SUFFIX, FULL_COMMON, HIGHWAY_PREFIX_AS_SUFFIX_TYPE,

    HIGHWAY_PREFIX_TYPE, HIGHWAY_SUFFIX_TYPE, NUMERIC_WORD, STATE_ALIAS, STREET_PREFIX_TYPE, STREET_STRONG_TYPE, STREET_SUFFIX_TYPE, UNCOMMON_HIGHWAY_BODY,

    UNIT_PREFIX, UNIT_SUFFIX, ARTICLE_WORD, DOOR_PATTERN, XMARKS, CATEGORY_ALIAS, HONORIFICS, ADJECTIVE, CONJUNCTION, PREPOSITION_GENERIC,

    LOCALITY_ALIAS, ORDINAL, DIACRITICS, COUNTY_ALIAS, COUNTY_PREFIX, COUNTY_SUFFIX, LOCALITY_PREFIX, LOCALITY_SUFFIX, STANDARD_XMARKS,

    POI_ABBR_COMMON, POI_ABBR_COMMON_PREFIX, POI_ABBR_COMMON_SUFFIX, POI_COMPANY_TYPE, POI_COMPANY_TYPE_PREFIX, POI_COMPANY_TYPE_SUFFIX,

    POI_FORM_OF_ADDRESS, POI_FORM_OF_ADDRESS_PREFIX, POI_FORM_OF_ADDRESS_SUFFIX, POI_LEGAL_FORM, POI_LEGAL_FORM_PREFIX, POI_LEGAL_FORM_SUFFIX;

    private static KnowledgeType[] knowledgeTypeArr;

    static {
        knowledgeTypeArr = KnowledgeType.values();

    }
    
    /**
     * This returns the cached array itself, not a copy, so writing into it changes type decoding
     * for every reader.
     */
    public static KnowledgeType[] getKnowledgeTypeArr() {
        return knowledgeTypeArr;
    }
}
