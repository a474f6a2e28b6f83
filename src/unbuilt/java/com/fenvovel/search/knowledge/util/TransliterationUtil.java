/*
 * Builds a table from country to transliteration languages once, in a static block, from the
 * knowledgeImport properties found under the OTHERS_ROOT key. The countries come from the
 * transliteration_support list, and each country's languages from its own _trans entry. A union of
 * all languages is built on first request, and the getters hand out the stored collections
 * themselves rather than copies.
 */
package com.fenvovel.search.knowledge.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

public class TransliterationUtil {
    private static Map<String, Set<String>> countryLangMap = new HashMap<>();
    private static Set<String> languages;
    static {
        InputStream is = null;
        try {
            is = KnowledgeUtil.getInstance().loadMiscResource("OTHERS_ROOT", "knowledgeImport.properties");
            Properties p = new Properties();
            p.load(is);
            List<String> countryList = Arrays.asList(p.getProperty("transliteration_support").split(","));
            for(String country: countryList){
                List<String> setList= Arrays.asList(p.getProperty(country+"_trans").split(","));
                countryLangMap.put(country,new LinkedHashSet<>(setList));
            }
        } catch (IOException e) {
            System.out.println("Could not load properties file. Chech path in PropertiesUtil.java");
        } finally {
            IOUtils.closeQuietly(is);
        }
        // Left empty here; getAllSupportedTLLangs fills it on first use.
        languages = new LinkedHashSet<>();
    }

    /**
     * check the transliteration language of a country
     * @param country ISO3 code of the country
     * @return the transliteration languages, or an empty set if none
     */
    public static Set<String> getSupportedTLLang(String country){
        if (StringUtils.trimToNull(country) == null) {
            return new LinkedHashSet<>();
        }
        country = country.trim().toUpperCase(Locale.ROOT);
        // Keys are kept exactly as written in the file, so only uppercase entries match this
        // uppercased lookup.
        if(country.length() == 3 && countryLangMap.containsKey(country)){
            return countryLangMap.get(country);
        }else{
            return new LinkedHashSet<>();
        }
    }

    public static Set<String> getAllSupportedTLLangs() {
        // When the union stays empty, for example because no country loaded, init runs again on
        // every call.
        if(languages.isEmpty()){
            init();
        }
        return languages;
    }

    private static void init() {
        for(Set<String> lang: countryLangMap.values()){
            languages.addAll(lang);
        }
    }

    public static Set<String> getAllSupportedTLCountries() {
        return countryLangMap.keySet();
    }

    public static Map<String, Set<String>> getTLCountryLangMap(){
        return countryLangMap;
    }
}
