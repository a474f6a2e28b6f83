/*
 * Loads a lookup from the classpath resource search/admin_mapping.txt that gives a replacement
 * admin value for a product, quarter, country and admin ID. The constructor reads the whole file
 * once. needAdminChange and getNewAdmin then only query the resulting map by AdminMappingKey.
 */
package com.fenvovel.onboard.index.places.poi;

import com.fenvovel.onboard.commons.utils.PropertiesLoader;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.LineIterator;

public class AdminMapping {
    public static final String ADMIN_MAPPING = "ADMIN_MAPPING";

    private Map<AdminMappingKey, String> adminMapping;

    public AdminMapping() throws IOException {
        adminMapping = readAdminMapping();
    }

    /**
     * Each line is split on commas. Fields 0 to 3 form the key and are lowercased, while field 4
     * is kept as written. So P,Q1,USA,123,456 maps key (p,q1,usa,123) to 456. A line with fewer
     * than five fields throws, and a missing resource gives an empty map.
     */
    private Map<AdminMappingKey, String> readAdminMapping() throws IOException {
        Map<AdminMappingKey, String> mapping = new HashMap<AdminMappingKey, String>();
        InputStream inputStream = PropertiesLoader.getInputStreamFrom(
                PoiCsvInterator.class.getClassLoader(), "search/admin_mapping.txt");
        if (inputStream != null) {
            try {
                LineIterator it = IOUtils.lineIterator(inputStream, "UTF-8");
                while (it.hasNext()) {
                    String line = it.nextLine();
                    String[] items = line.split(",");
                    AdminMappingKey key = new AdminMappingKey(items[0].toLowerCase(),items[1].toLowerCase(),items[2].toLowerCase(),items[3].toLowerCase());
                    mapping.put(key,items[4]);
                }
            } catch (IOException e) {
                System.out.println("failed to read admin_mapping.txt");
                // The read error is rethrown after logging, so the constructor fails rather than
                // returning a partial mapping.
                throw e;
            } finally {
                IOUtils.closeQuietly(inputStream);
            }
        }
        return mapping;
    }

    public boolean needAdminChange(AdminMappingKey key) {
        // Lookups only match keys whose four parts are lowercased, because the stored keys were
        // lowercased when loaded.
        return adminMapping != null ? adminMapping.containsKey(key) : false;
    }

    public String getNewAdmin(AdminMappingKey key) {
        return adminMapping != null ? adminMapping.get(key) : null;
    }
}
