/*
 * Loads grid cell sizes and a threshold level once from a UTF-8 properties resource on the
 * classpath, for the grouping helper to read through static getters.
 */
package com.fenvovel.onboard.commons.utils.group;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.configuration.PropertiesConfiguration;

public class GroupPoiConfig {

    private static List<Double> UNITS = Collections.emptyList();
    /**
     * Starts at 0, the size of the empty unit list, until initialize succeeds.
     */
    private static int THRESHOLD_LEVEL = UNITS.size();

    public static synchronized boolean initialize(String resource) {
        try {
            PropertiesConfiguration config = new PropertiesConfiguration();
            config.setEncoding("UTF-8");
            config.load(GroupPoiConfig.class.getClassLoader().getResource(resource));
            String[] units = config.getStringArray("units");
            UNITS = new ArrayList<Double>(units.length);
            for (int i = 0; i < units.length; ++i) {
                UNITS.add(Double.valueOf(units[i].trim()));
            }
            THRESHOLD_LEVEL = config.getInt("threshold_level");
            return true;
        } catch (Exception ex) {
            // Any failure resets both values to the empty list and 0, even if some units were
            // already parsed. One such failure is a unit that Double.valueOf rejects.
            ex.printStackTrace();
            UNITS = Collections.emptyList();
            THRESHOLD_LEVEL = UNITS.size();
            return false;
        }
    }

    public static List<Double> getUnits() {
        return Collections.unmodifiableList(UNITS);
    }

    public static int getThresholdLevel() {
        return THRESHOLD_LEVEL;
    }
}
