/*
 * Answers whether a brand counts as a top brand in a country, using a per-country brand table read
 * once from the current region's TopBrands.txt on the classpath. The first isTopBrand call
 * triggers init, which fills the shared static map; the volatile flag and the synchronized init
 * keep loading to a single pass across threads. Countries and brands are compared in lower case.
 */
package com.fenvovel.onboard.commons.knowledge;

import com.fenvovel.address.common.datatype.Region;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.LineIterator;
import org.apache.commons.lang.StringUtils;

public class TopBrands {
    /**
     * Set to true in init's finally block even when loading fails, so an unreadable resource
     * leaves an empty or partial table that is never reloaded.
     */
    private static volatile boolean initialized = false;

    private static Map<String, Set<String>> topBrandsMap;

    private static synchronized void init() {
        if (initialized) {
            return;
        }
        topBrandsMap = new HashMap<String, Set<String>>();
        BufferedReader reader = null;
        try {
            InputStream is = com.fenvovel.onboard.commons.knowledge.TopBrands.class.getClassLoader()
                    .getResourceAsStream("search/" + Region.getCurrentRegion() + "/TopBrands.txt");
            reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            LineIterator li = new LineIterator(reader);
            while (li.hasNext()) {
                String line = li.nextLine();
                if (line.startsWith("#") || line.isEmpty()) {
                    continue;
                }
                // Each data line is country|brand or country|brand|parent, and lines with fewer
                // than two fields are skipped. A parent is read only when there are exactly three
                // fields, so a four-field line contributes just its brand.
                String[] tokens = line.split("\\|");
                if (tokens.length < 2) {
                    continue;
                }
                String country = tokens[0].toLowerCase();
                String brand = tokens[1].toLowerCase();
                String parentBrand = null;
                if (tokens.length == 3) {
                    parentBrand = tokens[2].toLowerCase();
                }

                if (!topBrandsMap.containsKey(country)) {
                    topBrandsMap.put(country, new HashSet<String>());
                }
                Set<String> brandSet = topBrandsMap.get(country);
                brandSet.add(brand);
                // The parent brand goes into the same country's set as the brand itself, so asking
                // about the parent also reports a top brand.
                if (StringUtils.isNotBlank(parentBrand)) {
                    brandSet.add(parentBrand);
                }
                topBrandsMap.put(country, brandSet);
            }
            reader.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            initialized = true;
        }

    }

    public static boolean isTopBrand(String countryName, String brandName) {
        if (!initialized) {
            init();
        }
        // Both arguments must be non-null; a country absent from the table yields false.
        Set<String> brandSet = topBrandsMap.get(countryName.toLowerCase());
        if (brandSet == null || brandSet.isEmpty()) {
            return false;
        }
        return brandSet.contains(brandName.toLowerCase());
    }

    public static void main(String[] args) {
        boolean isTopBrand = TopBrands.isTopBrand("us", "76");
        System.out.println(isTopBrand);
    }

}
