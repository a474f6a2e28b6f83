/*
 * Loads per-region minimum query lengths from the classpath resource
 * search/autosuggest_query_length.properties once, when the class initializes, and answers lookups
 * from that map. Keys are stored as lowercase ISO-2 codes when ACCountry.parse recognizes them,
 * else as the lowercased key; getMinimumQueryLength tries the raw name, then the normalized one,
 * then a "default" entry, then 2.
 */
package com.fenvovel.onboard.search.autosuggest;

import com.fenvovel.address.common.datatype.ACCountry;

import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang.StringUtils;

/**
 * @desc get minimum query length for different region
 */
public class QueryLengthConfigHelper {

    private static Map<String, Integer> regionMap = new HashMap<String, Integer>();

    private static String DEFAULT_COUNTRY_NAME = "default";

    private static int DEFAULT_QUERY_LENGTH = 2;

    static {
        Configuration config = new PropertiesConfiguration();
        try {
            URL resource = QueryLengthConfigHelper.class.getClassLoader()
                    .getResource("search/autosuggest_query_length.properties");
            ((PropertiesConfiguration) config).load(resource);
        } catch (ConfigurationException e) {
            // A load failure aborts class initialization, so the first call into this class throws
            // and later ones fail as well.
            throw new IllegalStateException(e);
        }

        Iterator<String> it = config.getKeys();
        while (it.hasNext()) {
            String countryOrCountryCode = it.next();

            String countryCode = normalizedCountry(countryOrCountryCode);
            // Two keys that normalize to the same code share one map entry, and the one iterated
            // later overwrites the earlier value.
            regionMap.put(countryCode, config.getInt(countryOrCountryCode));
        }
    }

    private static String normalizedCountry(String country) {
        if (StringUtils.isBlank(country)) {
            // Blank input, including null, is returned as is, so a null country passes straight on
            // to the default lookups unless the map holds that same key.
            return country;
        }
        ACCountry acCountry = ACCountry.parse(country);
        if (acCountry == null) {
            return country.toLowerCase();
        }
        return acCountry.getIso2Name().toLowerCase();
    }

    public static int getMinimumQueryLength(String country) {
        if (regionMap.get(country) != null) {
            return regionMap.get(country);
        }
        country = normalizedCountry(country);
        if (regionMap.get(country) != null) {
            return regionMap.get(country);
        }
        if (regionMap.get(DEFAULT_COUNTRY_NAME) != null) {
            return regionMap.get(DEFAULT_COUNTRY_NAME);
        }
        return DEFAULT_QUERY_LENGTH;
    }

}
