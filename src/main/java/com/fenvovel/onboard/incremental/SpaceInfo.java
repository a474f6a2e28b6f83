/*
 * Describes one base index space and parses it from configuration strings. The two- and
 * three-argument constructors only record codes and version. The four-argument constructor derives
 * region, country and state from the space code, splits admin ids, and fills parallel name and
 * language lists, logging rather than throwing on error. contains searches those lists, the
 * retrieve methods re-derive country and state from the space code, and instances sort by space
 * code.
 */
package com.fenvovel.onboard.incremental;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.commons.SearchLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * <pre>
 * Structure class of base index space information.
 *
 */
public class SpaceInfo implements Comparable {

    /**
     * Full names split first on "!", then on ";", and each piece may carry ":lang". For example,
     * "Mexico;Mexico:spa!Mexique:fra" gives names [Mexico, Mexico, Mexique] with languages [ENG,
     * spa, fra].
     */
    private static final String ARRAY_SEPARATOR = "!";

    private static final String VALUE_SEPARATOR = ";";
    private static final String ITEM_SEPARATOR = ":";
    private static final String DEFAULT_LANGUAGE = "ENG";

    /**
     * configuration example:
     * <p/>
     * region=AM
     * uid=n28
     * spaceCode=nam_n28
     * countryCode=
     * stateCode=
     * admin=10255188!10255182
     * fullName=Mexico;MÃ©xico:spa;Me3xico:chi
     * country=MEXICO
     * version=n28_201406120647
     */

    //Region
    private Region region;
    /**
     * Set only by the three-argument constructor; null otherwise.
     */
    private String innerSpaceCode = null;

    //Space Code, and version
    private String spaceCode = null;
    private String version = null;

    //Country code, Country and state name
    private String countryCode = null;
    private String stateCode = null;
    private ACCountry country;

    private List<String> adminIds = new ArrayList<String>();
    /**
     * fullNames and languages are kept index-aligned: entry i of languages is the language of
     * entry i of fullNames, which contains relies on.
     */
    private List<String> fullNames = new ArrayList<String>();
    private List<String> languages = new ArrayList<String>();

    public SpaceInfo(String innerSpaceCode, String spaceCode, String version) {
        this(spaceCode, version);
        this.innerSpaceCode = innerSpaceCode;
    }

    public SpaceInfo(String spaceCode, String version) {
        this.spaceCode = spaceCode;
        this.version = version;
    }

    public SpaceInfo(String spaceCode, String adminIds, String country, String fullName) {
        try {
            this.spaceCode = spaceCode;
            String[] tokens;
            // Region.valueOf needs the exact constant name. If the first token names a Region, the
            // code is read as region_country. Otherwise it throws IllegalArgumentException, and
            // the code is read as country_state, taking the region from the parsed country.
            if (spaceCode.contains("_")) {
                tokens = spaceCode.split("_");
                // space code in "region_country" format
                try {
                    this.region = Region.valueOf(tokens[0]);
                    ACCountry basic = ACCountry.parseBasicCountry(tokens[1]);
                    if (basic != null) {
                        this.countryCode = basic.getIso2Name();
                    }
                } catch (IllegalArgumentException e) {
                    //it is a country-state format
                    ACCountry c = ACCountry.parseBasicCountry(tokens[0]);
                    if(c != null){
                     this.region = c.getRegion();
                     this.countryCode = c.getIso2Name();   
                    }
                    this.stateCode = tokens[1];
                }
            }
            // An empty admin string yields a single empty id, because "".split returns one empty
            // element.
            tokens = adminIds.split(ARRAY_SEPARATOR);
            Collections.addAll(this.adminIds, tokens);
            this.country = ACCountry.parseBasicCountry(country);
            String[] valueTokens = fullName.split(ARRAY_SEPARATOR);
            String[] langTokens;
            for (int i = 0, len = valueTokens.length; i < len; i++) {
                langTokens = valueTokens[i].split(VALUE_SEPARATOR);
                for (String nameLangToken : langTokens) {
                    if (nameLangToken.contains(ITEM_SEPARATOR)) {
                        //the general name is with according language
                        String[] nameLang = nameLangToken.split(ITEM_SEPARATOR);
                        this.fullNames.add(nameLang[0]);
                        this.languages.add(nameLang[1]);
                    } else {
                        //DIY value: no language mapping, use the default language.
                        this.fullNames.add(nameLangToken);
                        this.languages.add(DEFAULT_LANGUAGE);
                    }
                }
            }
            // validate only logs a warning; a mismatch still leaves the object in use.
            validate();
        } catch (Exception ex) {
            // Any exception is logged, not rethrown. The object still exists, with the fields set
            // before the failure filled and the rest left at their defaults.
            SearchLogger.error(ex, "Error Configuration:[" + spaceCode + "][" + adminIds + "][" + country + "][" + fullName + "]");
        }
    }

    private void validate(){
        if(this.languages.size() != this.fullNames.size()){
            SearchLogger.warn("WARN! the configuration has some errors.["+this.fullNames+"] and ["+this.languages+"]");
        }
    }

    /*
     * compare to the name with String.equalsIgnoreCase. the language will be ignored if it is null
     */
    public boolean contains(String name, String language){
        for(int index = 0, size = this.fullNames.size(); index < size; index++){
            // Names match case-insensitively. A null language accepts any language; otherwise the
            // language at the same index must match case-insensitively. A null name never matches.
            if(this.fullNames.get(index).equalsIgnoreCase(name) && (language == null || language.equalsIgnoreCase(this.languages.get(index)))){
                return true;
            }
        }
        return false;
    }

    public Region getRegion() {
        return region;
    }

    public String getInnerSpaceCode() {
        return innerSpaceCode;
    }

    public String getSpaceName() {//for condition
        return getSpaceCode();
    }

    public String getSpaceCode() {
        return spaceCode;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getStateCode() {
        return stateCode;
    }

    /*
     * Only return the result if the space code is country_state
     */
    public String retrieveCountryCode(){
        String[] tokens;
        if (spaceCode.contains("_")) {
            tokens = spaceCode.split("_");
            // For a dotted code such as "p.abc_def", only the part after the first "." is split,
            // so its first token is parsed as the country. The ISO2 name is returned without
            // lower-casing.
            if (spaceCode.contains(".")) {
                tokens = spaceCode.split("\\.")[1].split("_");
            }
            return ACCountry.parseBasicCountry(tokens[0]).getIso2Name();
        }
        else{
        	return null;
        }
    }

    /*
     * Only return the result if the space code is country_state
     */
    public String retrieveStateCode(){
        String[] tokens;
        if (spaceCode.contains("_")) {
            tokens = spaceCode.split("_");
            if (spaceCode.contains(".")) {
                tokens = spaceCode.split("\\.")[1].split("_");
            }
            
            // The state token is returned exactly as written, without lower-casing.
            return tokens[1];
        }else{
        	return null;
        }
        
        
    }

    public ACCountry getCountry() {
        return country;
    }

    public List<String> getFullNames() {
        return fullNames;
    }

    public List<String> getLanguages() {
        return languages;
    }

    public List<String> getAdminIds() {
        return adminIds;
    }

    public String getVersion() {
        return version;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder(256);
        builder.append("Region=").append(this.region).append(", ");
        builder.append("InnerSpaceCode=").append(this.innerSpaceCode).append(", ");
        builder.append("SpaceCode=").append(this.spaceCode).append(", ");
        builder.append("CountryCode=").append(this.countryCode).append(", ");
        builder.append("StateCode=").append(this.stateCode).append(", ");
        builder.append("AdminIds=").append(this.adminIds).append(", ");
        builder.append("FullNames=").append(this.fullNames).append(", ");
        builder.append("Languages=").append(this.languages).append(", ");
        builder.append("Version=").append(this.version);
        return builder.toString();
    }

    @Override
    public int compareTo(Object spaceInfo) {
        // Orders by case-sensitive String comparison of space codes. Because Comparable is raw
        // here, passing a non-SpaceInfo throws ClassCastException.
        return this.spaceCode.compareTo(((SpaceInfo) spaceInfo).getSpaceCode());
    }
}
