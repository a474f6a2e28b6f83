package com.fenvovel.onboard.commons.utils;

import com.fenvovel.onboard.incremental.SpaceInfo;
import com.fenvovel.onboard.incremental.util.SpaceInfoUtil;

import java.io.File;
import java.io.FileFilter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.filefilter.DirectoryFileFilter;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

public class SpaceIdUtils {

    public static final String STATIC = "STATIC";

    public static final String ADMIN = "ADMIN";

    /**
     * Every directory except "admin", in any letter case, is treated as a country directory. Plain
     * files are ignored.
     */
    private static FileFilter countryDirFilter = new FileFilter() {
        @Override
        public boolean accept(File file) {
            if (file.isDirectory() && !StringUtils.equalsIgnoreCase(file.getName(), "admin")) {
                return true;
            } else {
                return false;
            }
        }
    };

    /**
     * Keys are "ADMIN", "STREET.<spaceCode>" and "DOOR.<spaceCode>". Two state directories that
     * map to the same space code keep only the last one listed.
     */
    public static Map<String, String> getAddressMap(String baseDir) {
        Map<String, String> map = new HashMap<>();

        //admin directory
        File admin = new File(FilenameUtils.concat(baseDir, "admin"));
        if (admin.exists()) {
            map.put(ADMIN, admin.getAbsolutePath());
        }
        //street and door directories of each country
        File geoDir = new File(baseDir);
        // listFiles returns null when baseDir is not a readable directory, which throws
        // NullPointerException here.
        for (File countryGeoDir : geoDir.listFiles(countryDirFilter)) {
            String countryName = countryGeoDir.getName();
            final File streetDir = new File(countryGeoDir.getAbsolutePath() + '/' + "street");
            if (streetDir.exists()) {
                for (String s : streetDir.list(DirectoryFileFilter.INSTANCE)) {
                    String stateOfficalName = generateStateOfficialName(s);
                    map.put("STREET." + getSpaceCode(countryName, stateOfficalName), FilenameUtils.concat(streetDir.getAbsolutePath(), s));
                }
            }
            final File doorDir = new File(countryGeoDir.getAbsolutePath() + '/' + "door");
            if (doorDir.exists()) {
                for (String s : doorDir.list(DirectoryFileFilter.INSTANCE)) {
                    String stateOfficalName = generateStateOfficialName(s);
                    map.put("DOOR." + getSpaceCode(countryName, stateOfficalName), FilenameUtils.concat(doorDir.getAbsolutePath(), s));
                }
            }
        }
        return map;
    }

    /**
     * Same layout as getAddressMap, but keyed by the plain space code with door directories only.
     */
    public static Map<String, String> getDoorMap(String baseDir) {
        Map<String, String> map = new HashMap<>();
        File geoDir = new File(baseDir);
        for (File countryDir : geoDir.listFiles(countryDirFilter)) {
            String countryName = countryDir.getName();
            final File doorDir = new File(countryDir.getAbsolutePath() + '/' + "door");
            if (doorDir.exists()) {
                for (String s : doorDir.list(DirectoryFileFilter.INSTANCE)) {
                    String stateOfficialName = generateStateOfficialName(s);
                    map.put(getSpaceCode(countryName, stateOfficialName), FilenameUtils.concat(doorDir.getAbsolutePath(), s));
                }
            }
        }
        return map;
    }

    /**
     * The directory name is tried as a space code. The first full name is used, with the name
     * itself as fallback on error or when no full names exist.
     */
    private static String generateStateOfficialName(String state) {
        SpaceInfo spaceInfo = null;
        try {
            spaceInfo = SpaceInfoUtil.getInstance().getSpaceInfoWithSpaceCode(state);
        } catch (Exception e) {
            //we just try to get the spaceinfo , if get error we return the original spaceCode
            return state;
        }
        if (spaceInfo != null && CollectionUtils.isNotEmpty(spaceInfo.getFullNames())) {
            return spaceInfo.getFullNames().get(0);
        }
        return state;
    }

    /**
     * get the space code of a state
     *
     * @param country country name
     * @param state state name
     * @return the space code
     */
    public static String getSpaceCode(String country, String state) {
        return SpaceInfoUtil.getInstance().getSpaceCode(country, state);
    }

    /**
     * get the countries of the map keys, which may be STREET.spaceCode, DOOR.spaceCode or a plain spaceCode
     *
     * @param map the space map
     * @return the countries
     */
    public static Set<String> getCountries(Map<String, String> map) {
        Set<String> countries = new HashSet<>();
        for (String e : map.keySet()) {
            // Strips the STREET and DOOR prefixes so all three key forms resolve to a country.
            // Keys with an empty country are left out.
            String spaceCode = e.replaceAll("STREET.", "").replaceAll("DOOR.", "");
            String country = SpaceInfoUtil.getInstance().getCountry(spaceCode);
            if (StringUtils.isNotEmpty(country)) {
                countries.add(country);
            }
        }
        return countries;
    }

    /**
     * The country part of a "country_state" space code, e.g. "USA" of "USA_CA"; "" for a code
     * of another shape.
     */
    public static String getCountryFromSpaceCode(String spaceCode) {
        String[] sp = StringUtils.split(spaceCode, "_");
        if (ArrayUtils.isEmpty(sp) || sp.length != 2) {
            return "";
        }
        return sp[0];
    }

    /**
     * The state part of a "country_state" space code, e.g. "CA" of "USA_CA"; "" for a code of
     * another shape.
     */
    public static String getStateFromSpaceCode(String spaceCode) {
        String[] sp = StringUtils.split(spaceCode, "_");
        if (ArrayUtils.isEmpty(sp) || sp.length != 2) {
            return "";
        }
        return sp[1];
    }
}
