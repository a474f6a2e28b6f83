/*
 * Maps a country and province to their official languages. The data is read once from the
 * misc/official_language.properties resource into a country → province → languages map held by an
 * eagerly created singleton. Lookups fall back from the given province to the DEFAULT_PROVINCE
 * entry, then to an empty collection. The main method cross-checks the loaded data against
 * LanguageConfigHelper's language map and prints mismatches.
 */
package com.fenvovel.onboard.commons.utils;

import com.ibm.icu.util.SearchResourceLoader;
import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.helper.LanguageConfigHelper;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

public class OfficialLanguageUtil
{
    protected Map<String/* country */, Map<String/* province */, Collection<String>>> langMap;
    public static final String DEFAULT_PROVINCE = "DEFAULT_PROVINCE";

    /**
     * Created during class initialization, so a load failure in the constructor surfaces the first
     * time the class is used.
     */
    private static OfficialLanguageUtil instance = new OfficialLanguageUtil();

    /**
     * Skips resource loading and uses the given map as it is.
     */
    protected OfficialLanguageUtil(Map<String/* country */, Map<String/* province */, Collection<String>>> langMap)
    {
        this.langMap = langMap;
    }

    protected OfficialLanguageUtil()
    {
        langMap = new HashMap<String, Map<String, Collection<String>>>();

        String filePath = "misc/official_language.properties";
        InputStream input = SearchResourceLoader.getResourceAsStream(filePath);
        try
        {
            // Each non-comment line has the form "country;province;lang1,lang2", and an empty
            // province is stored under DEFAULT_PROVINCE. A line with fewer than three
            // ';'-separated fields throws, and any error aborts the whole load with a
            // RuntimeException naming the file.
            for (String line : (List<String>) IOUtils.readLines(input))
            {
                if (!StringUtils.isEmpty(line) && !line.startsWith("#"))
                {
                    String[] strs = line.split(";");
                    String country = strs[0];
                    String province = strs[1];
                    if (StringUtils.isEmpty(province))
                        province = DEFAULT_PROVINCE;
                    String[] officialLanguages = strs[2].split(",");
                    for (String language : officialLanguages)
                    {
                        addLanguage(country, province, language);
                    }
                }
            }
        }
        catch (Throwable e)
        {
            throw new RuntimeException("Can't load file " + filePath, e);
        }
        finally
        {
            IOUtils.closeQuietly(input);
        }
    }

    private void addLanguage(String country, String province, String language)
    {
        addLanguage(langMap, country, province, language);
    }

    /**
     * Add language to member variable langMap
     */
    private void addLanguage(Map<String, Map<String, Collection<String>>> currentLangMap, String country,
            String province, String language)
    {
        Map<String, Collection<String>> countryItem = null;
        if (currentLangMap.get(country) == null)
        {
            countryItem = new HashMap<String, Collection<String>>();
            currentLangMap.put(country, countryItem);
        }
        else
        {
            countryItem = currentLangMap.get(country);
        }

        Collection<String> provinceItem = null;
        if (countryItem.get(province) == null)
        {
            provinceItem = new ArrayList<String>();
            countryItem.put(province, provinceItem);
        }
        else
        {
            provinceItem = countryItem.get(province);
        }

        // A language listed more than once for the same country and province is kept once, in
        // first-seen order.
        if (!provinceItem.contains(language))
            provinceItem.add(language);
    }

    public static OfficialLanguageUtil getInstance()
    {
        return instance;
    }

    /**
     * A province entry with an empty list counts as missing and falls through to the default. The
     * returned collection is the stored list itself, not a copy; the empty TreeSet is created anew
     * on each call.
     */
    protected Collection<String> getLanguages(String country, String province)
    {
        Map<String, Collection<String>> countryItem = langMap.get(country);
        Collection<String> provinceItem = null;
        if (null != countryItem)
        {
            provinceItem = countryItem.get(province);
            if (null != provinceItem && provinceItem.size() != 0) // get from local province
                return provinceItem;

            // get default
            provinceItem = countryItem.get(DEFAULT_PROVINCE);
            if (null != provinceItem && provinceItem.size() != 0)
                return provinceItem;
        }

        return new TreeSet<String>();
    }

    public static Collection<String> getOfficialLanguages(String country, String province)
    {
        // A null or empty province is treated as DEFAULT_PROVINCE.
        if (StringUtils.isEmpty(province))
            return getOfficialLanguages(country, DEFAULT_PROVINCE);
        return getInstance().getLanguages(country, province);
    }

    public static Collection<String> getOfficialLanguages(String country)
    {
        return getInstance().getLanguages(country, DEFAULT_PROVINCE);
    }


    /**
     * Used for test the correction of this official language codebook. Comparing the official language data in this codebook with that in
     * LanguageConfigHelper class. Please check the correction manually.<br>
     * If some country has official language in the LanguageConfigHelper class, but does not in this codebook. PLEASE add it to the file
     * misc/official_language.properties. There may be 2 reasons:<br> 1. The file misses some country or provice.
     * 2. Province division is not same, which means some province can not get the corresponding languages. Please check and add it manually.<br>
     */
    public static void main(String[] args)
    {
        Map<String, List<String>> languageConfigMap = LanguageConfigHelper.getLanguageMap();
        Set<String> tmpLangCountrySet = getInstance().langMap.keySet();
        for(Map.Entry<String, List<String>> languageItem : languageConfigMap.entrySet())
        {
            ACCountry basicCountry = ACCountry.parseBasicCountry(languageItem.getKey());
            Collection<String> officialLanguages = getOfficialLanguages(basicCountry.getIso3Name());
            // Prints one line for each language from the file that the helper's list for the same
            // country lacks, so a single country can print several lines.
            for (String language : officialLanguages)
            {
                if(languageItem.getValue().contains(language))
                {
                    //everything is ok.
                }
                else
                {
                    System.out.println(basicCountry.getIso3Name() + "\t" + languageItem.getValue() + "\t" + officialLanguages);
                }
            }
            // keySet is a view of the singleton's map, so removing a key here deletes that country
            // from the live map. What remains to be printed are countries present in the file but
            // absent from the helper map.
            tmpLangCountrySet.remove(basicCountry.getIso3Name());
        }
        System.out.println(tmpLangCountrySet);

    }
}
