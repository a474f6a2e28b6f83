/*
 * Holds debug settings read once from search/debug.properties when the class loads: a HERE server
 * address and default database schemas, which a country code can override. A failed load is
 * printed and leaves the values null.
 */
package com.fenvovel.onboard.commons.utils;

import java.util.Properties;

public class DebugDataConfig {
    private static String DEBUG_CONFIG_FILE = "debug.properties";

    private static Properties properties;
    private static String HEREServer = null;

    private static String tngeodb_schema = null;
    private static String unidb_schema = null;

    static {
        try {
            initProperties();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static DebugDataConfig instance = new DebugDataConfig();

    private DebugDataConfig() {
    }

    public static DebugDataConfig getInstance() {
        return instance;
    }

    private static void initProperties() throws Exception {
        properties = PropertiesLoader.loadProperties("search/" + DEBUG_CONFIG_FILE);
        if (properties != null) {
            HEREServer = properties.getProperty("HERE_SERVER");

            tngeodb_schema = properties.getProperty("TNGeODB_SCHEMA");
            unidb_schema = properties.getProperty("UNIDB_SCHEMA");
        }
    }

    /**
     * Checks the country-specific key first, so code US reads TNGeODB_SCHEMA_US, and falls back to
     * the shared TNGeODB_SCHEMA value when that key is absent.
     */
    public String getTnGeoDBSchema(String countryCode) {
        if (properties.getProperty(("TNGeODB_SCHEMA_" + countryCode)) != null) {
            return properties.getProperty(("TNGeODB_SCHEMA_" + countryCode));
        }
        return tngeodb_schema;
    }

    public String getUniDBSchema(String countryCode) {
        if (properties.getProperty(("UNIDB_SCHEMA_" + countryCode)) != null) {
            return properties.getProperty(("UNIDB_SCHEMA_" + countryCode));
        }
        return unidb_schema;
    }

    /**
     * @return the HERE server
     */
    public String getHEREServer() {
        return HEREServer;
    }

    
}
