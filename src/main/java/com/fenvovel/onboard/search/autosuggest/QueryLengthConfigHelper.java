/*
 * Loads per-country minimum query lengths from the autosuggest_query_length.properties resource
 * once, when the class is loaded, and stores them under normalized country keys. If the file
 * cannot be loaded, an IllegalStateException is thrown during class initialization. A lookup tries
 * the region as given, then its normalized form, then a "default" entry, and finally the constant
 * 2.
 */
package com.fenvovel.onboard.search.autosuggest;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.search.knowledge.util.KnowledgeUtil;

import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang.StringUtils;

public class QueryLengthConfigHelper
{
    private static Map<String, Integer> regionMap = new HashMap<String, Integer>();
    private static final String DEFAULT_COUNTRY_NAME = "default";
    private static final int DEFAULT_QUERY_LENGTH = 2;

    static
    {
        Configuration c = new PropertiesConfiguration();
        try
        {
            URL resource = QueryLengthConfigHelper.class.getClassLoader().getResource("search/autosuggest_query_length.properties");
            ((PropertiesConfiguration) c).load(resource);
        }
        catch (ConfigurationException e)
        {
            throw new IllegalStateException(e);
        }

        Iterator<String> regions = c.getKeys();
        while (regions.hasNext())
        {
            String key = regions.next();
            // Keys are stored normalized, so a key written as a country name or code is found
            // under its lower-cased ISO-2 code; a key that does not parse is only lower-cased.
            regionMap.put(normalizedCountry(key), c.getInt(key));
        }
    }

    private QueryLengthConfigHelper()
    {
    }

    private static String normalizedCountry(String country)
    {
        // A null or blank value is returned as is, so a null region stays null.
        if (StringUtils.isBlank(country))
        {
            return country;
        }
        ACCountry parsedCountry = KnowledgeUtil.getInstance().parseACCountry(country);
        if (parsedCountry == null)
        {
            return country.toLowerCase(Locale.ROOT);
        }

        return parsedCountry.getIso2Name().toLowerCase(Locale.ROOT);
    }

    public static int getMinimumQueryLength(String region)
    {
        // The raw key is tried first, so an already normalized code such as "us" is found without
        // parsing. "US" misses here, because every stored key is lower-case, and is found on the
        // second try as "us".
        if (regionMap.get(region) != null)
        {
            return regionMap.get(region);
        }
        region = normalizedCountry(region);
        if (regionMap.get(region) != null)
        {
            return regionMap.get(region);
        }

        if (regionMap.get(DEFAULT_COUNTRY_NAME) != null)
        {
            return regionMap.get(DEFAULT_COUNTRY_NAME);
        }

        return DEFAULT_QUERY_LENGTH;
    }
}
