/*
 * Defines the field names and schema names used by the address index. Base names are literal
 * constants, and derived names are built when the class loads by appending a suffix and
 * lower-casing, so "city" yields "city_store", "city_body", "city_exact" and "city_gram_exact".
 * Locale-specific names join a name and a locale with an underscore. Schema names join a fixed
 * prefix with the lower-cased current region.
 */
package com.fenvovel.onboard.index.address.datatype;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.Region;

import org.apache.commons.lang.StringUtils;

public class AddressSchema
{
    public static final String STR_STORED_LATLON = "latlon";
    public static final String STR_INDEXED_DOORNUM = "doornum";
    public static final String STR_STORED_TOP = "top";
    public static final String STR_STORED_MASK_VALUE = "mask_value";
    public static final String STR_INDEXED_FULL_NAME = "fullname";
    public static final String STR_INDEXED_ID = "id";
    public static final String STR_INDEXED_TYPE = "type";
    /**
     * Several type values share their string with an indexed field name ("street", "city",
     * "state", "locality", "county", "postalcode", "rich_postalcode"), but they are separate
     * constants, so changing one does not change the other.
     */
    public static final String STR_TYPE_STREET = "street";
    public static final String STR_TYPE_LOCALITY = "locality";
    public static final String STR_TYPE_CITY = "city";
    public static final String STR_TYPE_STATE = "state";
    public static final String STR_TYPE_COUNTY = "county";
    public static final String STR_TYPE_POSTALCODE = "postalcode";
    public static final String STR_TYPE_RICH_POSTALCODE = "rich_postalcode";
    public static final String STR_TYPE_SALVAGE_CITY = "salvage_city";
    public static final String STR_INDEXED_STREET = "street";
    public static final String STR_STORED_XSTREET = "xstreet";
    public static final String STR_INDEXED_STREET_GEOHASH = "street_geohash";
    public static final String STR_INDEXED_ADMIN_GEOHASH = "admin_geohash";
    public static final String STR_INDEXED_POSTALCODE = "postalcode";
    public static final String STR_INDEXED_RICH_POSTALCODE = "rich_postalcode";
    public static final String STR_INDEXED_CITY_STATE = "city_state";
    public static final String STR_STORED_PRIORITY = "priority";
    public static final String STR_QUANTIZED_PRIORITY = "quantized_priority";

    public static final String STR_INDEXED_STATE = "state";
    public static final String STR_INDEXED_CITY = "city";
    public static final String STR_INDEXED_LOCALITY = "locality";
    public static final String STR_INDEXED_COUNTY = "county";

    public static final String STR_INDEX_ADMIN = "admin";
    public static final String STR_INDEX_STREET = "street";

    public static final String STR_INDEXED_GEOHASH = "geohash";
    public static final String STR_INDEXED_COUNTRY = "country";

    /**
     * These are compile-time constants, so they already hold their values when the static
     * initializers below call the helper methods.
     */
    public static final String SUFFIX_EXACT = "_exact";
    public static final String SUFFIX_BODY = "_body";
    public static final String SUFFIX_STORE = "_store";
    public static final String SUFFIX_GRAM_EXACT = "_gram_exact";

    /**
     * Each derived name is computed once at class load; for example, STR_INDEXED_STATE_GRAM_EXACT
     * is "state_gram_exact".
     */
    public static final String STR_INDEXED_STATE_STORE = getFieldName_Store(STR_INDEXED_STATE);
    public static final String STR_INDEXED_STATE_EXACT = getFieldName_Exact(STR_INDEXED_STATE);
    public static final String STR_INDEXED_STATE_GRAM_EXACT = getFieldName_Gram_Exact(STR_INDEXED_STATE);

    public static final String STR_INDEXED_CITY_STORE = getFieldName_Store(STR_INDEXED_CITY);
    public static final String STR_INDEXED_CITY_BODY = getFieldName_Body(STR_INDEXED_CITY);
    public static final String STR_INDEXED_CITY_EXACT = getFieldName_Exact(STR_INDEXED_CITY);
    public static final String STR_INDEXED_CITY_GRAM_EXACT = getFieldName_Gram_Exact(STR_INDEXED_CITY);

    public static final String STR_INDEXED_LOCALITY_STORE = getFieldName_Store(STR_INDEXED_LOCALITY);
    public static final String STR_INDEXED_LOCALITY_BODY = getFieldName_Body(STR_INDEXED_LOCALITY);
    public static final String STR_INDEXED_LOCALITY_EXACT = getFieldName_Exact(STR_INDEXED_LOCALITY);
    public static final String STR_INDEXED_LOCALITY_GRAM_EXACT = getFieldName_Gram_Exact(STR_INDEXED_LOCALITY);

    public static final String STR_INDEXED_COUNTY_STORE = getFieldName_Store(STR_INDEXED_COUNTY);
    public static final String STR_INDEXED_COUNTY_BODY = getFieldName_Body(STR_INDEXED_COUNTY);
    public static final String STR_INDEXED_COUNTY_EXACT = getFieldName_Exact(STR_INDEXED_COUNTY);
    public static final String STR_INDEXED_COUNTY_GRAM_EXACT = getFieldName_Gram_Exact(STR_INDEXED_COUNTY);

    public static final String STR_INDEXED_STREET_STORE = getFieldName_Store(STR_INDEXED_STREET);
    public static final String STR_INDEXED_STREET_EXACT = getFieldName_Exact(STR_INDEXED_STREET);
    public static final String STR_INDEXED_STREET_GRAM_EXACT = getFieldName_Gram_Exact(STR_INDEXED_STREET);

    /**
     * These give "doornum_store", "postalcode_store" and "rich_postalcode_store".
     */
    public static final String STR_STORED_DOORNUM = getFieldName_Store(STR_INDEXED_DOORNUM);
    public static final String STR_STORED_POSTALCODE = getFieldName_Store(STR_INDEXED_POSTALCODE);
    public static final String STR_STORED_RICH_POSTALCODE = getFieldName_Store(STR_INDEXED_RICH_POSTALCODE);


    /**
     * For example, getStreet("EN") returns "street_en", because getFieldName lower-cases the whole
     * result.
     */
    public static String getStreet(String locale)
    {
        return getFieldName(STR_INDEX_STREET, locale);
    }

    /**
     * The locale is lower-cased together with the name, so ("City", "FR") gives "city_fr"; a null
     * argument is concatenated as the text "null".
     */
    public static String getFieldName(String name, String locale)
    {
        return (name + "_" + locale).toLowerCase();
    }

    /**
     * The argument is the base field name: getFieldName_Store("state") returns "state_store".
     */
    public static String getFieldName_Store(String locale)
    {
        return (locale + SUFFIX_STORE).toLowerCase();
    }

    /**
     * The category id is appended after the store suffix: ("street", "123") gives
     * "street_store_123".
     */
    public static String getFieldName_Store(String locale, String POICategoryId)
    {
        return (locale + SUFFIX_STORE + "_" + POICategoryId).toLowerCase();
    }

    /**
     * For example, "County" gives "county_exact".
     */
    public static String getFieldName_Exact(String locale)
    {
        return (locale + SUFFIX_EXACT).toLowerCase();
    }

    /**
     * For example, "locality" gives "locality_body".
     */
    public static String getFieldName_Body(String locale)
    {
        return (locale + SUFFIX_BODY).toLowerCase();
    }

    /**
     * For example, "street" gives "street_gram_exact".
     */
    public static String getFieldName_Gram_Exact(String locale)
    {
        return (locale + SUFFIX_GRAM_EXACT).toLowerCase();
    }

    /**
     * The result depends on the region that is current when this is called, so a region change
     * gives a different schema name.
     */
    public static String getStreetSchemaName()
    {
        return "address." + StringUtils.lowerCase(Region.getCurrentRegion().toString());
    }

    public static String getStreetSchemaName(ACCountry country)
    {
        return "address." + StringUtils.lowerCase(Region.getCurrentRegion().toString());
    }

    /**
     * The extra "admin." segment keeps the admin schema name distinct from the street schema name
     * for the same region.
     */
    public static String getAdminSchemaName()
    {
        return "address.admin." + StringUtils.lowerCase(Region.getCurrentRegion().toString());
    }

}
