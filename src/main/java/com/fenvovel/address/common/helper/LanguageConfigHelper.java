/*
 * Reads language.properties once, when the class loads, into two static maps. Every key maps to
 * its language list with the "|" markers removed. For keys that parse as a basic country, the
 * languages between the first and second "|" that ACLanguage.parse accepts also go into
 * tnLanguageMap. getSearchedLanguage prefers the configured list stored under a country's ISO2 key
 * and otherwise builds one from the country's own languages; the list overload concatenates these
 * per country.
 */
package com.fenvovel.address.common.helper;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.search.commons.util.SearchResourceLoader;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.io.IOUtils;

public class LanguageConfigHelper {
    private static final String SEPARATOR = "|";

    /**
     * Both maps are returned directly by their getters, so callers share and can modify the same
     * instances.
     */
    private static Map<String,List<String>> languageMap = new HashMap<String,List<String>>();
    private static Map<ACCountry,List<ACLanguage>> tnLanguageMap = new HashMap<ACCountry,List<ACLanguage>>();

    static{
        Configuration languageConfig = new PropertiesConfiguration();
        InputStream is = null;
        try{
            is = SearchResourceLoader.getResourceAsStream("misc/common/language.properties");
            ((PropertiesConfiguration)languageConfig).load(is);
        }catch(ConfigurationException e){
            // A load failure aborts static initialization, so the first use of the class throws
            // ExceptionInInitializerError.
            throw new IllegalStateException(e);
        }finally{
            IOUtils.closeQuietly(is);
        }
        Iterator<String> keys = languageConfig.getKeys();
        while(keys.hasNext()){
            String key = keys.next();
            // getStringArray splits the value on the configuration's list delimiter, e.g.
            // "en,|,fr,de,|,es" yields en | fr de | es, stored as [en, fr, de, es] with fr and de
            // as the tn languages.
            String[] arrayList = languageConfig.getStringArray(key);
            List<String> allLangList = Arrays.asList(arrayList);
            List<String> individualLangList = new ArrayList<String>();
            List<ACLanguage> tnLanguages = new ArrayList<ACLanguage>();
            int separatorIndex = 0;
            for(String lang : allLangList){
                // separatorIndex counts the "|" markers seen so far; only tokens after the first
                // marker and before the second feed tnLanguages.
                if(SEPARATOR.equals(lang)){
                    separatorIndex++;
                }else{
                    individualLangList.add(lang);
                    if(separatorIndex == 1){
                        ACLanguage language = ACLanguage.parse(lang);
                        if(null != language){
                            tnLanguages.add(language);
                        }
                    }
                }
            }

            languageMap.put(key, individualLangList);
            // A key enters tnLanguageMap only if it has at least one parsed language and parses as
            // a basic country.
            if(tnLanguages.size() > 0){
                ACCountry country = ACCountry.parseBasicCountry(key);
                if(null != country) {
                    tnLanguageMap.put(country,tnLanguages);
                }
            }
        }
    }

    public static Map<ACCountry, List<ACLanguage>> getTnLanguageMap() {
        return tnLanguageMap;
    }

    public static Map<String,List<String>> getLanguageMap(){
        return languageMap;
    }

    public static List<String> getSearchedLanguage(ACCountry targetCountry) {
        // Keys are ISO2 names; a configured key takes priority even when its list is empty.
        if (languageMap.containsKey(targetCountry.getIso2Name())) {
            return languageMap.get(targetCountry.getIso2Name());
        } else {
            List<String> languageList = new ArrayList<String>();
            for (ACLanguage language : targetCountry.getLanguages()) {
                languageList.add(language.getLanguage());
            }
            return languageList;
        }
    }

    public static List<String> getSearchedLanguage(List<ACCountry> countryList) {
        List<String> languageList = new ArrayList<String>();
        if (CollectionUtils.isEmpty(countryList)) {
            return languageList;
        }
        for (ACCountry country : countryList) {
            // Lists are concatenated in country order without removing duplicates, so shared
            // languages appear once per country.
            languageList.addAll(getSearchedLanguage(country));
        }
        return languageList;
    }


    public static void main(String[] args) {
        System.out.println();

    }
}
