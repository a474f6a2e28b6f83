/*
 * Keeps one RegionStandardizer per country and per country-language pair, created by reflection
 * from a fixed package naming scheme. initialize must be called before getInstance; a later call
 * only adds countries whose default entry is missing. getStandardizer picks the most specific
 * standardizer, falling back to the country default and then the US one. On every call it also
 * sets that standardizer's cleanup flag and initializes it for the requested country.
 */
package com.fenvovel.address.common.standardization;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.helper.LanguageConfigHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;

public class StandardizerFactory
{
    private static StandardizerFactory instance;

    /**
     * A language-specific standardizer is keyed by the ISO2 name followed by the language; a
     * country default is keyed by the ISO2 name alone.
     */
    private Map<String, RegionStandardizer> sMap = new HashMap<String, RegionStandardizer>();

    /**
     * Creates the standardizers for all the given countries.
     */
    private StandardizerFactory(List<ACCountry> countries)
    {
        System.currentTimeMillis();

        if (CollectionUtils.isEmpty(countries))
        {
            // A null or empty list makes the first initialization fail, so getInstance keeps
            // throwing until a call with countries succeeds.
            throw new RuntimeException("Country List is emptry.");
        }

        for (ACCountry country : countries)
        {
            addCountry(country);
        }
    }

    public void addCountry(ACCountry newCountry)
    {
        // Only the country-default key is checked, so a country that got only language-specific
        // standardizers is looked up again on a later call.
        if (sMap.containsKey(newCountry.getIso2Name()))
        {
            return;
        }

        try
        {
            RegionStandardizer rs = null;

            String country = newCountry.getIso2Name();
            List<String> languageList = LanguageConfigHelper.getSearchedLanguage(newCountry);
            for (String language : languageList)
            {
                try
                {
                    // For an ISO2 name "us" and language "en", this loads
                    // standardization.US.EN.USStandardizer, stored under "usen" with pattern path
                    // "misc/patterns/us/en"; the key and path keep the ISO2 name's own case.
                    Class<?> c = Class
                            .forName("com.fenvovel.address.common.standardization." + country.toUpperCase()
                                    + "." + language.toUpperCase() + "." + country.toUpperCase() + "Standardizer");
                    rs = (RegionStandardizer) c.newInstance();
                    rs.setStreetPatternPath("misc/patterns/" + country + "/" + language);
                    sMap.put(country + language, rs);
                }
                catch (ClassNotFoundException e)
                {
                    //Ignore Exception, just continue
                }
            }

            // Inside the loop, only a missing language class is skipped. Any other failure there
            // reaches the outer catch and also skips this country default.
            try
            {
                Class<?> c = Class.forName("com.fenvovel.address.common.standardization."
                        + country.toUpperCase() + "." + country.toUpperCase() + "Standardizer");
                rs = (RegionStandardizer) c.newInstance();
                rs.setStreetPatternPath("misc/patterns/" + country);
                sMap.put(country, rs);
            }
            catch (Exception e)
            {
                //Ignore Exception just continue
            }
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
    }

    public static StandardizerFactory getInstance()
    {
        if (instance == null)
        {
            throw new RuntimeException("Please initialize instance first. ");
        }
        return instance;
    }

    public static void initialize(List<ACCountry> countries)
    {
        if (instance == null)
        {
            instance = new StandardizerFactory(countries);
        }
        else
        {
            for (ACCountry country : countries)
            {
                if (!instance.sMap.containsKey(country.getIso2Name()))
                {
                    instance.addCountry(country);
                }
            }
        }
    }

    public RegionStandardizer getStandardizer(ACCountry newCountry, ACLanguage newLanguage, boolean cleanupFlag)
    {
        // Lookup order is country plus language, then the country default, then the US default.
        RegionStandardizer rs = sMap.get(newCountry.getIso2Name() + newLanguage.getLanguage());
        // Default to Country Default
        if (rs == null)
        {
            rs = sMap.get(newCountry.getIso2Name());
        }
        // Default to US Default
        if (rs == null)
        {
            rs = sMap.get(ACCountry.US.getIso2Name());
        }
        // The flag and initialization are applied to a shared instance on each call, so they
        // affect every holder of the same standardizer.
        rs.setCleanupFlag(cleanupFlag);
        // China is initialized for English or Chinese
        if (newCountry.equals(ACCountry.CHINA))
        {
            // Any language other than English falls through to the Chinese setup.
            if (newLanguage.equals(ACLanguage.ENGLISH))
            {
                rs.initialize(ACCountry.CHINA, ACLanguage.ENGLISH);
            }
            else
            {
                rs.initialize(ACCountry.CHINA, ACLanguage.CHINESE);
            }
        }
        else
        {
            rs.initialize(newCountry);
        }

        return rs;
    }

    public RegionStandardizer getStandardizer(ACCountry newCountry, ACLanguage newLanguage)
    {
        return this.getStandardizer(newCountry, newLanguage, false);
    }
}
