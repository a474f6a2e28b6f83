package com.fenvovel.onboard.commons.utils;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.onboard.search.searchers.SearcherFactory;
import com.fenvovel.search.knowledge.util.KnowledgeUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Country lookup helpers
 */
public final class CountryHelper
{
    /**
     * Get country list by given state.
     * A state can belong to several countries; all of them are returned.
     * @param state state
     * @return
     */
    public static List<ACCountry> getCountryByState(String state)
    {
        return SearcherFactory.getAdminSearcher().getCountriesByState(state);
    }

    /**
     * Get country list near the given geocode
     * @param geocode geocode
     * @return
     */
    public static List<ACCountry> getCountryList (GeoCode geocode) {
        // Returns null, not an empty list, for a null geocode or when no country is nearby.
        if (geocode == null) {
            return null;
        }
        Collection<ACCountry> countries = SearcherFactory.getAdminSearcher().getNearByCountries(geocode);
        if(CollectionUtils.isEmpty(countries)) {
            return null;
        }
        // Arrays.asList gives a fixed-size list, so add and remove throw
        // UnsupportedOperationException.
        return Arrays.asList(countries.toArray(new ACCountry[0]));
    }

    /**
     * This method initialize ACCountry by the names of the entries in the index directory.
     *
     * @param indexPath The index path.
     * @return The ACCountry list; names which can't be resolved to a country are ignored.
     */
    public static List<ACCountry> getCountriesByIndexPath(String indexPath) {
        List<ACCountry> countries = new ArrayList<ACCountry>();
        File indexFile = new File(indexPath);
        // Throws RuntimeException if the path is missing or is a plain file. An empty directory
        // gives an empty list. Entry order follows listFiles, which is unspecified.
        if (indexFile.exists()) {
            if (indexFile.isDirectory()) {
                File[] files = indexFile.listFiles();
                for (File eachFile : files) {
                    String name = eachFile.getName();
                    ACCountry country = KnowledgeUtil.getInstance().parseACCountry(name);
                    if (country != null) {
                        countries.add(country);
                    }
                }
            } else {
                throw new RuntimeException("The file is not a directory.");
            }
        } else {
            throw new RuntimeException("Please pass the valid index path.");
        }
        return countries;
    }

    /**
     * Set strings to be ACCountry which can be recognized.
     * @param s The colletion of country string.
     * @return List of ACCountry which can be identified.
     */
    public static List<ACCountry> getACCountries(Collection<String> s) {
        // s must not be null. Strings that cannot be parsed into a country are skipped.
        List<ACCountry> result = new ArrayList<ACCountry>();
        for (String each : s) {
            ACCountry country = KnowledgeUtil.getInstance().parseACCountry(each);
            if (country != null) {
                result.add(country);
            }
        }
        return result;
    }

}
