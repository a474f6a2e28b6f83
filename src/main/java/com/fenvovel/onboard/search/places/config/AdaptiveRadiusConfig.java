/*
 * Loads a table of per-category search radii once, when the class is first initialised, and
 * answers lookups by category or by a set of leaf category ids. The constructor picks a resource
 * file by program and current region, falls back to a program-only file, and reads tab-separated
 * lines into a map of ExtendRadius values. Radii are converted from miles to kilometres on load,
 * and each entry also gets a size class from its second radius. The collection queries take the
 * largest value over all matching ids and return -1 when none match.
 */
package com.fenvovel.onboard.search.places.config;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.search.searchers.ServiceFactory;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class AdaptiveRadiusConfig {

    /**
     * Ascending bounds in miles. A radius's class is the index of the first bound it does not
     * exceed, or 4 when it is above them all.
     */
    private static double[] RADIUS_CLASS_RANGE_IN_MILE = { 80, 100, 200, 300 };

    /**
     * Both patterns are filled with the lowercased program (and region), and the result is looked
     * up under the "search/" classpath prefix.
     */
    private static String CATEGORY_RADIUS_CONFIG_BY_PROGRAM_REGION = "categoryradius/categoryradius_%s_%s.properties";
    private static String CATEGORY_RADIUS_CONFIG_BY_PROGRAM = "categoryradius/categoryradius_%s.properties";

    /**
     * Built eagerly, so the file is read during class initialisation. The program lookup sits
     * outside the try block, so a failure there surfaces from class initialisation.
     */
    private static AdaptiveRadiusConfig instance = new AdaptiveRadiusConfig();

    /**
     * Keyed by the first column as written. A later line with the same key replaces the earlier
     * entry.
     */
    private Map<String, ExtendRadius> radiusByCategory;

    /**
     * Bounds are inclusive: 80 gives class 0, 150 gives class 2 (first bound at or above it is
     * 200), and 350 gives class 4.
     */
    private int getRadiusClass(double radiusInMile) {
        for (int i = 0; i < RADIUS_CLASS_RANGE_IN_MILE.length; i++) {
            if (radiusInMile <= RADIUS_CLASS_RANGE_IN_MILE[i]) {
                return i;
            }
        }
        return RADIUS_CLASS_RANGE_IN_MILE.length;
    }

    private AdaptiveRadiusConfig() {
        radiusByCategory = new HashMap<>();
        loadConfigFromFile();
    }

    public static AdaptiveRadiusConfig getInstance() {
        return instance;
    }

    private void loadConfigFromFile() {
        String program = ServiceFactory.getIndexMetaInfoService()
                                       .getProgram()
                                       .toLowerCase(Locale.ROOT);
        try {
            String configFile = getAdaptiveRadiusConfig(program,
                                                        Region.getCurrentRegion()
                                                              .toString()
                                                              .toLowerCase(Locale.ROOT));

            // The region-specific file is tried first.
            InputStream is = AdaptiveRadiusConfig.class.getClassLoader().getResourceAsStream("search/" + configFile);
            if (is == null) {
                // The program-only file is used only when no region-specific file exists.
                configFile = getAdaptiveRadiusConfig(program);
                is = AdaptiveRadiusConfig.class.getClassLoader().getResourceAsStream("search/" + configFile);
            }

            if (is == null) {
                // With neither file present the map stays empty, so getAdaptiveRadius returns null
                // and the max methods return -1.
                return;
            }

            // Closing the reader also closes the resource stream. Text is decoded with the
            // platform default charset. Any exception ends loading and keeps the entries already
            // put.
            try (BufferedReader br = new BufferedReader(new InputStreamReader(is))) {
            String line = null;
            while ((line = br.readLine()) != null) {
                // Lines starting with # and lines with fewer than four tab-separated fields,
                // blank lines included, are skipped.
                if (line.startsWith("#")) {
                    continue;
                }
                // tab separated: category, ..., first radius (miles), second radius (miles)
                String[] parts = line.split("\t");
                if (parts.length < 4) {
                    continue;
                }
                // The class comes from column 3, the second radius, still in miles. For example
                // "150" gives class 2.
                int radiusClass = getRadiusClass(Double.parseDouble(parts[3]));
                // 1.609344 km per mile, so a first radius of 50 miles is stored as 80.4672 km.
                // Column 1 is not read.
                ExtendRadius extendRadius = new ExtendRadius(Double.parseDouble(parts[2]) * 1.609344,
                                                             Double.parseDouble(parts[3]) * 1.609344,
                                                             radiusClass);
                radiusByCategory.put(parts[0], extendRadius);
            }
            }
        } catch (Exception e) {
        }
    }

    private static String getAdaptiveRadiusConfig(final String program) {
        return String.format(CATEGORY_RADIUS_CONFIG_BY_PROGRAM, program);
    }

    private static String getAdaptiveRadiusConfig(final String program, final String region) {
        return String.format(CATEGORY_RADIUS_CONFIG_BY_PROGRAM_REGION, program, region);
    }

    /**
     * Returns null for a category that is not in the table.
     */
    public ExtendRadius getAdaptiveRadius(String category) {
        return radiusByCategory.get(category);
    }

    /**
     * Each id is turned into its decimal string to match the map keys, and ids with no entry are
     * skipped. An empty collection or no matches gives -1, so callers must treat negatives as "no
     * radius".
     */
    public double getMaxFirstRadiusInKM(Collection<Integer> leafCatIds) {
        double maxFirstRadius = -1;
        for (Integer leafCatId : leafCatIds) {
            ExtendRadius extendRadius = radiusByCategory.get(String.valueOf(leafCatId));
            if (null != extendRadius && maxFirstRadius < extendRadius.firstRadius) {
                maxFirstRadius = extendRadius.firstRadius;
            }
        }
        return maxFirstRadius;
    }

    /**
     * Same scan as the first-radius method, over the second radius in km.
     */
    public double getMaxSecondRadiusInKM(Collection<Integer> leafCatIds) {
        double maxSecondRadius = -1;
        for (Integer leafCatId : leafCatIds) {
            ExtendRadius extendRadius = radiusByCategory.get(String.valueOf(leafCatId));
            if (null != extendRadius && maxSecondRadius < extendRadius.secondRadius) {
                maxSecondRadius = extendRadius.secondRadius;
            }
        }
        return maxSecondRadius;
    }

    /**
     * Highest class among matching ids, or -1 when none match.
     */
    public int getRadiusClass(Collection<Integer> leafCatIds) {
        int maxRadiusClass = -1;
        for (Integer leafCatId : leafCatIds) {
            ExtendRadius extendRadius = radiusByCategory.get(String.valueOf(leafCatId));
            if (null != extendRadius && maxRadiusClass < extendRadius.radiusClass) {
                maxRadiusClass = extendRadius.radiusClass;
            }
        }
        return maxRadiusClass;
    }

    /**
     * Radii are in kilometres. The fields are only set in the constructor, and the outer class
     * reads them directly.
     */
    public static class ExtendRadius {
        private double firstRadius;
        private double secondRadius;
        private int radiusClass;

        public ExtendRadius(double firstRadius, double secondRadius, int radiusClass) {
            this.firstRadius = firstRadius;
            this.secondRadius = secondRadius;
            this.radiusClass = radiusClass;
        }

        public double getFirstRadius() {
            return firstRadius;
        }

        public double getSecondRadius() {
            return secondRadius;
        }

        public int getRadiusClass() {
            return radiusClass;
        }
    }
}
