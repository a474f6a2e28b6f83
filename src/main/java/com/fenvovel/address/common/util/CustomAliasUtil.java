/*
 * Maps a custom street prefix or suffix name to its root form using the root-alias configuration
 * from GeocodingConfigHelper. The two public methods differ only in the alias type they pass to a
 * shared lookup. That lookup picks the map for the country key, then the list for the alias type,
 * and returns the first entry whose alias set contains the lowercased name. The class keeps no
 * lookup state of its own.
 */
package com.fenvovel.address.common.util;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.CustomAliasType;
import com.fenvovel.address.common.datatype.RootAliasName;
import com.fenvovel.onboard.search.address.helper.GeocodingConfigHelper;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class CustomAliasUtil {

    private CustomAliasUtil(){

    }

    private static CustomAliasUtil instance;

    /**
     * Uses double-checked lazy creation; the synchronized block runs only while instance is still
     * null.
     */
    public static CustomAliasUtil getInstance(){
        if (null == instance ){
            synchronized (CustomAliasUtil.class){
                if(null == instance ){
                    instance = new CustomAliasUtil();
                }
            }
        }
        return instance;
    }

    public String getCustomerStreetSufRoot(ACCountry country, ACLanguage language, String customName) {
        // An empty string, not null, tells the caller that no alias matched.
        String root = StringUtils.EMPTY;

        RootAliasName rootAliasName = getRootAliasName(country, language, CustomAliasType.STREET_SUFFIX_TYPE, customName);
        if (null != rootAliasName) {
            root = rootAliasName.getRoot();
        }

        return root;
    }

    public String getCustomerStreetPreRoot(ACCountry country, ACLanguage language, String customName) {
        String root = StringUtils.EMPTY;

        RootAliasName rootAliasName = getRootAliasName(country, language, CustomAliasType.STREET_PREFIX_TYPE, customName);
        if (null != rootAliasName) {
            root = rootAliasName.getRoot();
        }

        return root;
    }

    private RootAliasName getRootAliasName(ACCountry country, ACLanguage language, CustomAliasType aliasType, String customName) {
        String root = StringUtils.EMPTY;
        RootAliasName rootAliasName = null;
        // A null country or an empty name skips the lookup and returns null.
        if (null != country &&
                StringUtils.isNotEmpty(customName)) {

            // Config key is the ISO3 country name, with "_<language>" appended when a language is given
            String configKey = country.getIso3Name();
            // With a language, the key becomes e.g. "FRA_fr" for ISO3 name "FRA" and language
            // string "fr". If that key is absent, the bare ISO3 key is not tried.
            if (null != language){
                configKey += "_" + language.getLanguage();
            }
            Map<String, Map<CustomAliasType, List<RootAliasName>>> rootAliasNames = GeocodingConfigHelper.getRootAliasNameMap();

            if (rootAliasNames.containsKey(configKey)) {
                Map<CustomAliasType, List<RootAliasName>> rootAliasNameListMap = rootAliasNames.get(configKey);
                if (rootAliasNameListMap.containsKey(aliasType)) {
                    List<RootAliasName> rootAliasNameList = rootAliasNameListMap.get(aliasType);
                    for (RootAliasName item : rootAliasNameList) {
                        // The name is lowercased with the default locale before the check, so
                        // alias sets must hold lowercase entries. When several roots share an
                        // alias, list order decides which one is returned.
                        if (item.getAliasSet().contains(customName.toLowerCase())) {
                            rootAliasName = item;
                            break;
                        }
                    }
                }
            }
        }

        return rootAliasName;
    }
}
