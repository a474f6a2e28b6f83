/*
 * Holds one row of the model-country table as a mutable bean that ModelConfig fills through
 * setters. It also has a static check of whether a country allows city-first ordering.
 */
package com.fenvovel.onebox.parser.config;

import com.fenvovel.address.common.datatype.ACCountry;

import java.util.Arrays;
import java.util.List;

public class ModelSetting {

    private String modelName;

    private List<ACCountry> countryList;

    private PrimaryPattern primaryPattern;

    /**
     * Stores the raw region text from the table, not a parsed Region.
     */
    private String region;

    private boolean hasSpecialIndex;

    /**
     * Stays null when the table row has no seventh column.
     */
    private String oldName;

    /**
     * These are the countries for which isSupportCityFirst returns false.
     */
    private static List<ACCountry> adminLastCountry = Arrays.asList(ACCountry.GB, ACCountry.IRELAND, ACCountry.FRANCE);

    /**
     * A null country counts as supporting city-first. Any other country does unless it is GB,
     * IRELAND or FRANCE.
     */
    public static boolean isSupportCityFirst(ACCountry country) {
        return (country == null) ? true : !adminLastCountry.contains(country);
    }

    /**
     * Values are parsed from table text with valueOf, so each name in the file must match a
     * constant exactly, case included.
     */
    public static enum PrimaryPattern {
        AdminFirst,
        AdminLast,
        NASequence
    }

    public String getModelName() {
        return modelName;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public String getOldModelName() {
        return oldName;
    }

    public void setOldModelName(String oldName) {
        this.oldName = oldName;
    }

    public List<ACCountry> getCountryList() {
        return countryList;
    }

    public void setCountryList(List<ACCountry> countryList) {
        this.countryList = countryList;
    }

    public PrimaryPattern getPrimaryPattern() {
        return primaryPattern;
    }

    public void setPrimaryPattern(PrimaryPattern primaryPattern) {
        this.primaryPattern = primaryPattern;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public boolean hasSpecialIndex() {
        return hasSpecialIndex;
    }

    public void setHasSpecialIndex(boolean hasSpecialIndex) {
        this.hasSpecialIndex = hasSpecialIndex;
    }

}
