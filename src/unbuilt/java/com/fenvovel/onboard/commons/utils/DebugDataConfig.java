/*
 * Holds debug settings in a singleton loaded once from debug.properties through PropertiesLoader.
 * The server value, and the default values of both schemas, are read when the class loads. Each
 * schema getter first looks for a key suffixed with the country code, then falls back to the
 * default.
 */
package com.fenvovel.onboard.commons.utils;

import java.util.Properties;

public class DebugDataConfig
{
    private static String DEBUG_CONFIG_FILE = "debug.properties";

    //properties
    private static String HEREServer = null;
    private static String tngeodb_schema = null;
    private static String unidb_schema = null;


    private static DebugDataConfig instance = new DebugDataConfig();
    private static Properties properties;

    /**
     * Load failures are printed and swallowed, so the class still loads and the getters return
     * null.
     */
    static
    {
        try {
            initProperties();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private DebugDataConfig()
    {
    }

    public static DebugDataConfig getInstance()
    {
        return instance;
    }

    private static void initProperties() throws Exception
    {
       properties = PropertiesLoader.loadProperties(DEBUG_CONFIG_FILE);
       if(properties!=null)
       {
           HEREServer   = properties.getProperty("HERE_SERVER");
           tngeodb_schema   = properties.getProperty("TNGeODB_SCHEMA");
           unidb_schema   = properties.getProperty("UNIDB_SCHEMA");
       }
    }

    public String getTnGeoDBSchema(String country_code)
    {
        // For example, country code "XX" checks "TNGeODB_SCHEMA_XX" before the plain default.
        if(properties!=null && properties.getProperty("TNGeODB_SCHEMA_"+country_code)!=null)
        {
            return properties.getProperty("TNGeODB_SCHEMA_"+country_code);
        }
        return tngeodb_schema;
    }

    public String getUniDBSchema(String country_code)
    {
        if(properties!=null && properties.getProperty("UNIDB_SCHEMA_"+country_code)!=null)
        {
            return properties.getProperty("UNIDB_SCHEMA_"+country_code);
        }
        return unidb_schema;
    }

    public String getHEREServer() {
        return HEREServer;
    }

}
