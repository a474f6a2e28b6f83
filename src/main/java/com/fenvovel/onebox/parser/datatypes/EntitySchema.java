/*
 * Enumerates the columns of the point-of-interest schema and maps some of them onto parser tags
 * through schema2tag.
 */
package com.fenvovel.onebox.parser.datatypes;

import com.fenvovel.onboard.commons.tag.Tag;

/**
 * the schema columns of poi model
 */

public enum EntitySchema
{
    CATEGORY,
    CATEGORY_TRANSLATED,
    CATEGORY_ALIAS,
    POI_ID,
    LATITUDE,
    LONGITUDE,
    STREET,
    STREET2,
    XSTREET,
    SUITE,
    CITY,
    PROVINCE,
    COUNTY,
    COUNTRY,
    POSTAL_CODE,
    CATEGORY_ID,
    BRAND_NAME,
    FEATURE_NAME,
    CATEGORY_ID2,
    CATEGORY_ID3,
    SIC_DESC,
    CATEGORY_ID_GATHER,
    STREET_NAME,
    DOOR_NUMBER,
    STREET_DIRECTION,
    STREET_BODY,
    STREET_TYPE,
    ADMIN_START, //admin which is the first part of a admin sequence.
    ADMIN_END,   //admin which is the last part of a admin sequence.
    CONJ,
    XMARK,
    LOCALITY;

    /**
     * Several columns collapse onto one tag. BRAND_NAME, CATEGORY, CATEGORY_TRANSLATED and
     * CATEGORY_ALIAS all give BRAND; STREET and STREET2 give STREET; PROVINCE gives STATE;
     * POSTAL_CODE gives ZIP. Columns with no case, such as POI_ID, LATITUDE or STREET_NAME, return
     * null, so callers must handle a null tag. A null schema throws NullPointerException from the
     * switch.
     */
    public static Tag schema2tag(EntitySchema schema)
    {
        switch(schema)
        {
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

}
