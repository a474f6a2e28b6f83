/*
 * Holds the field-name strings used for POI index documents, plus one process-wide set of
 * "volatile" attribute names. The set is loaded once, when the class is initialized, from the
 * resource "search/<region>/volatile_attribute.definition". initializeVolatile can replace the set
 * later, and disableVolatile clears it. isVolatile, hasVolatile and getVolatileAttributes all read
 * the same static field, and each treats a null set as "no volatile attributes". If the initial
 * load fails, the field stays null, so every attribute counts as non-volatile until
 * initializeVolatile is called with a readable stream.
 */
package com.fenvovel.onboard.index.places.poi;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.search.commons.util.SearchResourceLoader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * <code>PoiIndexSchema</code> class is the POI index schema.
 *
 */
public class PoiIndexSchema
{
    /**
     * Volatile attributes definition tag
     */
    public static final String VOLATILE_DEFINITION = "volatile_attribute.definition";

    /**
     * Attribute kinds.
     */
    public enum ATTRIBUTE
    {
        /**
         * Static attributes
         */
        STATIC,
        /**
         * Volatile attributes
         */
        VOLATILE
    }

    /**
     * Each constant below is used by its string value, not by its Java name, so changing a value
     * changes the field name that every caller reads or writes.
     */
    public static final String STORE_NAME = "NAME";

    public static final String OFFICIAL_NAME = "OFFICIAL_NAME";
    
    public static final String STORE_OFFICIAL_LANGUAGE = "OFFICIAL_LANG";

    public static final String INDEX_NAME_WORDGRAM = "NAME_WORDGRAM";

    public static final String INDEX_NAME_WORDGRAM_EXACT = "NAME_WORDGRAM_EXACT";

    public static final String INDEX_NAME_WORDGRAM_MULTILANG = "NAME_WORDGRAM_MULTILANG";

    public static final String INDEX_NAME_TRIGRAM = "NAME_TRIGRAM";

    public static final String INDEX_BRANDTAG = "BRANDTAG";
    
    public static final String INDEX_STORE_CHAIN_ID = "CHAIN_ID";

    public static final String INDEX_ID = "ID";

    public static final String STORE_ID = "PERMANENT_ID";

    public static final String INDEX_CATEGORY_ID = "CATEGORY_ID";

    public static final String CATEGORY_ID_GATHER = "CATEGORY_ID_GATHER";

    public static final String CHILD_ID_GATHER = "CHILD_ID_GATHER";

    public static final String STORE_LAT = "LATITUDE";

    public static final String STORE_LON = "LONGITUDE";

    public static final String STORE_NAV_LAT = "NAV_LATITUDE";

    public static final String STORE_NAV_LON = "NAV_LONGITUDE";

    public static final String INDEX_STORE_DOOR = "DOOR";

    public static final String INDEX_STORE_STREET = "STREET";

    public static final String STORE_NAV_DOOR = "NAV_DOOR";
    
    public static final String STORE_DIS_DOOR = "DIS_DOOR";

    public static final String STORE_NAV_STREET = "NAV_STREET";

    public static final String STORE_DIS_STREET = "DIS_STREET";

    public static final String INDEX_STORE_CITY = "CITY";

    public static final String INDEX_STORE_STATE = "STATE";

    public static final String INDEX_STORE_COUNTY = "COUNTY";

    public static final String INDEX_STORE_BUILD_UP = "BUILD_UP";

    public static final String INDEX_STORE_PA = "PA";

    public static final String INDEX_STORE_KA = "KA";
    
    public static final String STORE_COUNTRY = "COUNTRY";

    public static final String INDEX_STORE_POSTALCODE = "POSTALCODE";

    public static final String INDEX_STORE_IMPORTANCE = "IMPORTANCE";

    public static final String INDEX_STORE_TNPOI_ID = "TNPOI_ID";

    public static final String STORE_OPEN_HOUR = "OPEN_HOUR";

    public static final String INDEX_ALIAS = "ALIAS";

    public static final String INDEX_NAME_EXACT = "NAME_EXACT";
    
    public static final String INDEX_NAME_EXACT_CUST = "NAME_EXACT_CUST";

    public static final String INDEX_METAPHONE = "METAPHONE";

    public static final String INDEX_ACRONYM = "ACRONYM";

    public static final String INDEX_ACRONYM_WORDGRAM = "ACRONYM_WORDGRAM";

    public static final String INDEX_PINYIN = "PINYIN";

    public static final String STORE_PHONE_NUMBER = "PHONE_NUMBER";

    public static final String STORE_ENCODED_PHONE = "ENCODED_PHONE";

    public static final String STORE_AIRPORT_CODE = "AIRPORT_CODE";

    public static final String STORE_PARENT_ID = "PARENT_ID";

    public static final String STORE_BRAND_ICON = "BRAND_ICON";

    public static final String STORE_PRIORITY = "PRIORITY";

    public static final String STORE_WEBSITE = "WEBSITE";

    public static final String STORE_EMAIL = "EMAIL";

    public static final String INDEX_STORE_PV_ID = "PV_ID";

    public static final String STORE_VENDOR_ID = "VENDOR_ID";

    public static final String INDEX_VENDOR_CODE = "VENDOR_CODE_INDEX";

    public static final String STORE_VENDOR_CODE = "VENDOR_CODE_STORE";

    public static final String STORE_MICHELIN_ATTRIBUTES = "MICHELIN_ATTRIBUTES";

    public static final String STORE_WCITY_ATTRIBUTES = "WCITY_ATTRIBUTES";

    public static final String STORE_AUTO_NAVI_RICH_ATTRIBUTES = "AN_RICH_";

    public static final String INDEX_EXISTENCE_ATTRIBUTES = "EXISTENCE_ATTRIBUTES";
    
    public static final String INDEX_PLACE_RANK = "PLACE_RANK";
    
    /**
     * These six constants share the "LP_ATTR_" prefix in their values, while the names after it
     * differ.
     */
    public static final String STORE_LP_ATTR_OPEN_HOUR = "LP_ATTR_OPEN_HOUR";
    public static final String STORE_LP_ATTR_SUMMARY_REVIEW = "LP_ATTR_SUMMARY_REVIEW";
    public static final String STORE_LP_ATTR_FULL_REVIEW = "LP_ATTR_FULL_REVIEW";
    public static final String STORE_LP_ATTR_PRICE_CATEGORY = "LP_ATTR_PRICE_CATEGORY";
    public static final String STORE_LP_ATTR_KEY_WORD = "LP_ATTR_KEY_WORD";
    public static final String STORE_LP_ATTR_24_HOUR = "LP_ATTR_24_HOUR"; 

    public static final String INDEX_STORE_BOOST_LEVEL = "BOOST_LEVEL";

    public static final String GEOHASH = "GEOHASH";

    public static final String STORE_EV_CHARGE_STATION = "EV_CHARGE_STATION";

    public static final String STORE_MAP_LINK_ID = "MAP_LINK_ID";

    public static final String STORE_SIDE_OF_STREET = "SIDE_OF_STREET";
    
    // Google coordinate attributes
    public static final String STORE_GOOGLE_DIS_LAT = "GOOGLE_DIS_LATITUDE";

    public static final String STORE_GOOGLE_DIS_LON = "GOOGLE_DIS_LONGITUDE";

    public static final String STORE_GOOGLE_NAV_LAT = "GOOGLE_NAV_LATITUDE";

    public static final String STORE_GOOGLE_NAV_LON = "GOOGLE_NAV_LONGITUDE";

    public static final String STORE_GOOGLE_LOCATION_TYPE = "GOOGLE_LOCATION_TYPE";

    // DMTI Coordinate attributes
    public static final String STORE_DMTI_DIS_LAT = "DMTI_DIS_LATITUDE";

    public static final String STORE_DMTI_DIS_LON = "DMTI_DIS_LONGITUDE";

    public static final String STORE_DMTI_NAV_LAT = "DMTI_NAV_LATITUDE";

    public static final String STORE_DMTI_NAV_LON = "DMTI_NAV_LONGITUDE";

    public static final String INDEX_STORE_UPDATE_STATUS = "UPDATE_STATUS";

    /**
     * set of volatile attributes
     */
    private static Set<String> VOLATILE_ATTRIBUTES;

    /**
     * Runs once, on first use of the class, so the region in effect at that moment decides which
     * definition file is read; a later region change does not reload it. Any exception, including
     * one from the region lookup or from reading, is swallowed, leaving VOLATILE_ATTRIBUTES null.
     */
    static
    {

        try
        {
            // For example, a current region whose name() is "CN" gives
            // "search/CN/volatile_attribute.definition".
            String volatileDefinitionFile =
                            "search/" + Region.getCurrentRegion().name() + "/"
                                            + PoiIndexSchema.VOLATILE_DEFINITION;

            // If this stream is null, initializeVolatile makes no change, so the set stays null.
            InputStream volatileDefinitionInputStream = SearchResourceLoader.getResourceAsStream(volatileDefinitionFile);

            initializeVolatile(volatileDefinitionInputStream);
        }
        catch (Exception ignore)
        {

        }

    }

    /**
     * Initialize volatile attribute definitions from specified input stream.
     * 
     * @param is
     *            the stream from which to read the volatile definitions.
     * @throws IOException
     *             if any error occurred while reading from the stream.
     */
    public static void initializeVolatile(InputStream is) throws IOException
    {
        // A null stream leaves whatever set is already in place, whether null or loaded earlier,
        // untouched.
        if (is != null)
        {
            // A new set replaces the old one instead of being merged into it, so each successful
            // call discards earlier definitions. The field is assigned before reading, so if
            // readLine throws partway, the set keeps only the lines read so far.
            PoiIndexSchema.VOLATILE_ATTRIBUTES = new HashSet<String>();

            // No charset is given, so the platform default charset decodes the file.
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            for (String line = br.readLine(); line != null; line = br.readLine())
            {
                // Blank lines and lines whose first character is '#' are skipped. Other lines are
                // stored exactly as read, without trimming, so " NAME" with a leading space would
                // not match "NAME" in isVolatile.
                if (!line.isEmpty() && line.charAt(0) != '#')
                {
                    VOLATILE_ATTRIBUTES.add(line);
                }
            }
            // Closing the BufferedReader also closes the stream passed in, so callers must not
            // reuse it afterwards.
            br.close();
        }
    }

    /**
     * Determine whether an attribute is volatile or not.
     * 
     * @param name
     *            the attribute to check.
     * @return <code>true</code> if the attribute with given <code>name</code> is volatile; otherwise <code>false</code>.
     */
    public static boolean isVolatile(String name)
    {
        // A null set, whether from a failed load or from disableVolatile, makes this false for
        // every name, including null.
        return (PoiIndexSchema.VOLATILE_ATTRIBUTES != null) && (PoiIndexSchema.VOLATILE_ATTRIBUTES.contains(name));
    }

    /**
     * Disable all volatile attributes.
     */
    public static void disableVolatile()
    {
        // After this, every query reports no volatile attributes until initializeVolatile is
        // called again with a non-null stream.
        PoiIndexSchema.VOLATILE_ATTRIBUTES = null;
    }

    /**
     * Whether there exist any volatile attributes or not.
     * 
     * @return <code>true</code> if there exists some volatile attributes; otherwise <code>false</code>.
     */
    public static boolean hasVolatile()
    {
        // Loaded-but-empty and disabled both give false here, so callers cannot tell the two
        // states apart.
        return (PoiIndexSchema.VOLATILE_ATTRIBUTES != null) && !PoiIndexSchema.VOLATILE_ATTRIBUTES.isEmpty();
    }

    /**
     * Get the names of volatile attributes.
     * 
     * @return an iterable of the names of volatile attributes; might be empty if there are none.
     */
    public static Iterable<String> getVolatileAttributes()
    {
        if (PoiIndexSchema.hasVolatile())
        {
            // The view wraps the set that is current at this call. A later initializeVolatile
            // assigns a new set, so a view already handed out keeps showing the old contents.
            return Collections.unmodifiableSet(PoiIndexSchema.VOLATILE_ATTRIBUTES);
        }
        else
        {
            // Returned for both the null and the empty case, so callers can always iterate without
            // a null check.
            return Collections.emptySet();
        }
    }
}
