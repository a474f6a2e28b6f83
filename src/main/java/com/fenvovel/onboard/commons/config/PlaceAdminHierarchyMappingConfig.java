/*
 * Answers admin remapping queries from one AdminMapping built when the class initialises: the new
 * admin for a product, quarter, country and admin, and the countries that have remappings for a
 * product and quarter.
 */
package com.fenvovel.onboard.commons.config;

import com.fenvovel.onboard.commons.datatypes.AdminMapping;
import com.fenvovel.onboard.commons.datatypes.AdminMappingKey;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PlaceAdminHierarchyMappingConfig {
    static AdminMapping adminMapping;

    static {
            // If loading throws IOException the trace is printed and the field stays null, so
            // every later lookup throws NullPointerException.
            try {
                adminMapping = new AdminMapping();
            } catch (IOException e) {
                e.printStackTrace();
            }
    }

    public static String retrieveMapping(String product, String quarter, String country, String admin) {
        AdminMappingKey key = new AdminMappingKey(product, quarter, country.toLowerCase(), admin.toLowerCase());
        String newAdmin = null;
        if (adminMapping.needAdminChange(key)) {
            newAdmin = adminMapping.getNewAdmin(key);
        }

        return newAdmin;
    }

    public static List<String> getInConsistentCountries(String product, String quarter) {
        List<String> list = new ArrayList<>();
        for (AdminMappingKey key : adminMapping.getAdminMapping().keySet()) {
            if (key.getProduct().equalsIgnoreCase(product) && key.getQuarter().equalsIgnoreCase(quarter)) {
                // Adds one entry per matching key, so a country with several remapped admins is
                // listed more than once.
                list.add(key.getCountry().toUpperCase());
            }
        }

        return list;
    }
}
