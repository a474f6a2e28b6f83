package com.fenvovel.address.common.datatype;

/**
 * @desc: this interface is a marker to classify different kinds of field for construct Solr index.
 */
public interface IndexField {
    
    /**
     * @desc: The field type for dictionary
     */
    public enum Dictionary implements IndexField
    {
        /**
         * Enum constants get their ordinal() from declaration order, so inserting or reordering
         * constants changes those values.
         */
        L2Rep, L4Id, BODY, DIRECTION, MAX, MAX_VALUE,
    }
    
    /**
     * @desc: the field type for locale
     */
    public enum Locale implements IndexField
    {
        LANGUAGE, COUNTRY,
    }
    
    /**
     * @desc: the field type for street and door number
     */
    public enum Street implements IndexField
    {
        /**
         * Door ranges are indexed separately for odd, even and mixed numbering, with a separate
         * field for unknown formats.
         */
        GLOBAL_ID, GLOBAL_LENGTH, STREET_NAME, X_STREETS, DOOR_RANGE_ODD, DOOR_RANGE_EVEN, DOOR_RANGE_MIX, DOOR_UNKNOWN_FORMAT, DOOR_POINT, CONNECTED_SAME_STREET,
    }
    
    /**
     * @desc: the field type for common data
     */
    public enum Common implements IndexField
    {
        ID, TYPE, DEFAULT_POSITION, GEO_HASH3, GEO_HASH5,
    }
    
    /**
     * @desc: the field type for administrative divisions
     */
    public enum Admin implements IndexField
    {
        L2, L3, L4, L5, L6, L7, POSTAL_CODE, POPULATION, OTHER,
    }
    
}
