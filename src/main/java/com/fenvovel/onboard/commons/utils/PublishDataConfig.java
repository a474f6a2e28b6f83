/*
 * Exposes publishing settings loaded once from search/datapublish.properties at class load: the
 * Denali server, plus an application id and secret for each of the POI and ADDRESS data layers.
 * The values are static and shared through the single instance; a failed load is printed and
 * leaves them null.
 */
package com.fenvovel.onboard.commons.utils;

import com.fenvovel.datapublisher.datatype.DataLayer;

import java.util.Properties;

public class PublishDataConfig {
    private static String DATAPUBLISH_PROPERTIES_FILE = "datapublish.properties";

    private static String POI_APPLICATION_ID = null;
    private static String ADDRESS_APPLICATION_ID = null;
    private static String POI_APPLICATION_SECRET = null;
    private static String ADDRESS_APPLICATION_SECRET = null;

    private static String DENALI_SERVER = null;

    static {
        try {
            initProperties();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static PublishDataConfig instance = new PublishDataConfig();

    private PublishDataConfig() {
    }

    public static PublishDataConfig getInstance() {
        return instance;
    }

    private static void initProperties() throws Exception {
        Properties prop = PropertiesLoader.loadProperties("search/" + DATAPUBLISH_PROPERTIES_FILE);
        if (prop != null) {
            DENALI_SERVER = prop.getProperty("DENALI_SERVER");

            POI_APPLICATION_ID = prop.getProperty("POI_APPLICATION_ID");
            POI_APPLICATION_SECRET = prop.getProperty("POI_APPLICATION_SECRET");
            ADDRESS_APPLICATION_ID = prop.getProperty("ADDRESS_APPLICATION_ID");
            ADDRESS_APPLICATION_SECRET = prop.getProperty("ADDRESS_APPLICATION_SECRET");
        }
    }

    /**
     * Only POI and ADDRESS have an id; any other layer, or null, gives null, as does a missing
     * property.
     */
    public String getApplicationId(DataLayer layer) {
        if (layer == DataLayer.POI) {
            return POI_APPLICATION_ID;
        } else if (layer == DataLayer.ADDRESS) {
            return ADDRESS_APPLICATION_ID;
        } else {
            return null;
        }
    }

    public String getApplicationSecret(DataLayer layer) {
        if (layer == DataLayer.POI) {
            return POI_APPLICATION_SECRET;
        } else if (layer == DataLayer.ADDRESS) {
            return ADDRESS_APPLICATION_SECRET;
        } else {
            return null;
        }
    }

    /**
     * @return the Denali server
     */
    public String getDenaliServer() {
        return DENALI_SERVER;
    }

}
