/*
 * Turns country and language strings into keys for DefaultLanguageProvider's map, preferring a
 * combined country_language key and falling back to the country alone.
 */
package com.fenvovel.search.knowledge.defaultlanguage;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class DefaultLanguageUtil {
    
    public static final String whitespaceDelimiter = ".";

    /**
     * Each run of whitespace becomes "." before uppercasing, so "new  york" gives "NEW.YORK"; null
     * is returned unchanged.
     */
    public static String getNormalizedSpace(String space) 
    {
        if(space == null) return space;
        return StringUtils.upperCase(space.replaceAll("\\s+", whitespaceDelimiter));
    }

    public static boolean isValid(String key)
    {
        Map<String, String> languageMap = DefaultLanguageProvider.getLanguageMap();
        if(languageMap == null || key == null)
        {
            return false;
        }
        if(languageMap.containsKey(key))
            return true;
        return false;
    }
    
    /**
     * For example, (" us ", "en") tries "US_EN" and, if that is not a key, "US"; the method
     * returns null when neither is a key. A null language still builds a combined key ending in
     * "_NULL".
     */
    public static String getDNSKey(String country, String language)
    {
        String key;
        country = StringUtils.trim(country);
        language = StringUtils.trim(language);
        key = getNormalizedSpace(country+"_"+language);
        country = getNormalizedSpace(country);
        if(isValid(key))
        { 
            return key;
        }
        else if(isValid(country)) 
        {
            return country;
        }
        return null;
    }
}
