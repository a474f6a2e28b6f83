/*
 * Carries one model's settings as filled from a config line: name, countries, primary pattern,
 * region text and special-index flag. It also has a static rule for which countries put the city
 * first.
 */
package com.fenvovel.onebox.parser.config;

import com.fenvovel.address.common.datatype.ACCountry;

import java.util.Arrays;
import java.util.List;

@Deprecated
public class ModelSetting {

    private String modelName;

    private List<ACCountry> countryList;

    private PrimaryPattern primaryPattern;

    /**
     * Kept as the raw region text, while ModelConfig keys its maps by the parsed Region.
     */
    private String region;

    private boolean hasSpecialIndex;

    private static List<ACCountry> adminLastCountry = Arrays.asList(ACCountry.GB, ACCountry.IRELAND, ACCountry.FRANCE);

    public enum PrimaryPattern {AdminFirst, AdminLast, NASequence}

    /**
     * A null country gives true; only GB, IRELAND and FRANCE give false.
     */
    public static boolean isSupportCityFirst(ACCountry country) {

        if (country == null) {
            return true;
        }

        return !adminLastCountry.contains(country);
    }

    public String getModelName() {
        return modelName;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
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
