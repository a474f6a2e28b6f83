/*
 * Loads a language configuration resource once, when the class is initialized, into a static map
 * from normalized space keys to default language values, and answers lookups by country and
 * language. Keys are chosen by DefaultLanguageUtil.getDNSKey, which reads this same map, so
 * lookups see only what the static block managed to load.
 */
package com.fenvovel.search.knowledge.defaultlanguage;

import com.fenvovel.search.commons.util.SearchResourceLoader;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.IOUtils;

public class DefaultLanguageProvider {

    private static final String ENABLED_SPACES_KEY = "spaces.enable";

    private static Map<String, String> languageMap = new HashMap<String, String>();

    static
    {
        Properties prop = new Properties();
        InputStream spaceConfigStream = null;
        String spaceConfig = "misc/knowledge-core/defaultlanguage/space_language.config";

        try
        {
            // Any failure here is caught below, and the map keeps whatever was added before it;
            // this includes a missing spaces.enable key, whose null value makes split throw.
            spaceConfigStream = SearchResourceLoader.getResourceAsStream(spaceConfig);
            prop.load(spaceConfigStream);
            loadLanguageMap(prop);
        }
        catch (Exception e)
        {
            System.out.println("Exception in loading language config");
            e.printStackTrace();
        }
        finally
        {
            // closeQuietly accepts a null stream and ignores errors on close.
            IOUtils.closeQuietly(spaceConfigStream);
        }
    }

    private static void loadLanguageMap(Properties prop)
    {
        String enabledSpaces = prop.getProperty(ENABLED_SPACES_KEY);
        String[] str = enabledSpaces.split(",");
        for(String space : str) 
        {
            // Entries are used untrimmed, and the key is normalized while the value is read under
            // the raw entry; for example, entry "new york" is stored under key "NEW.YORK".
            languageMap.put(DefaultLanguageUtil.getNormalizedSpace(space), prop.getProperty(space));
        }
    }

    public static Map<String, String> getLanguageMap()
    {
        return languageMap;
    }

    public static String getDefaultLanguage(String country, String language)
    {
        String key = null;
        key = DefaultLanguageUtil.getDNSKey(country, language);
        if(languageMap == null || key == null)
        {
            return null;
        } 
        return languageMap.get(key);
    }
}
