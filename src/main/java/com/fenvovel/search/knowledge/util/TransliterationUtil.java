/*
 * Loads a table of countries and their transliteration languages from a properties resource once,
 * when the class is initialized, and answers lookups against it. The static block reads the
 * comma-separated "transliteration_support" key for the country list. It then reads each country's
 * "<country>_trans" key into an ordered set in countryLangMap. Lookups trim and upper-case the
 * code and accept only three-character codes. The union of all languages is built lazily into the
 * shared languages set on first request.
 */
package com.fenvovel.search.knowledge.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

public class TransliterationUtil {
    private static Map<String, Set<String>> countryLangMap;

    static {
        countryLangMap = new HashMap<String, Set<String>>();
        InputStream input = null;
        try{
            input = KnowledgeUtil.getInstance().loadMiscResource("OTHERS_ROOT", "knowledgeImport.properties");
            Properties prop = new Properties();
            prop.load(input);

            List<String> countryList = Arrays.asList(prop.getProperty("transliteration_support").split(","));

            for(String country : countryList) {
                List<String> transLangList = Arrays.asList(prop.getProperty(country+"_trans").split(","));
                // LinkedHashSet keeps the languages in the order the property lists them and drops
                // repeated entries.
                countryLangMap.put(country, new LinkedHashSet<String>(transLangList));
            }
        } catch(IOException ex) {
            // After a read failure the map keeps only entries added before it, so every lookup
            // then returns an empty set.
            System.out.println("Could not load properties file. Chech path in PropertiesUtil.java");
        } finally {
            IOUtils.closeQuietly(input);
        }
    }

    private static Set<String> languages;

    static{
        languages = new LinkedHashSet<String>();
    }

    public static Set<String> getSupportedTLLang(String countryCode_iso3){

        if(StringUtils.trimToNull(countryCode_iso3) == null){
            return new LinkedHashSet<String>();
        }
        // Normalizes input before the length check, e.g. " usa " becomes "USA" and passes, while
        // "US" falls through to an empty set.
        countryCode_iso3 = countryCode_iso3.trim().toUpperCase();
        if(countryCode_iso3.length() !=3){
            return  new LinkedHashSet<String>();
        }
        if(countryLangMap.containsKey(countryCode_iso3)){
            // Returns the stored set itself, so a caller that modifies it changes the shared
            // table.
            return countryLangMap.get(countryCode_iso3);
        }
        return new LinkedHashSet<String>();
    }

    public static Set<String> getAllSupportedTLLangs(){
        // If no country has languages the set stays empty, and init runs again on every call.
        if(languages.isEmpty()){
            init();
        }

        return languages;
    }

    private static void init(){
        Collection<Set<String>> coll = countryLangMap.values();

        for (Set<String> set : coll) {
            languages.addAll(set);
        }
    }

    public static Set<String> getAllSupportedTLCountries(){
        // Returns the live key set of the map, not a copy.
        return countryLangMap.keySet();
    }

    public static Map<String, Set<String>> getTLCountryLangMap(){
        return countryLangMap;
    }
}
