/*
 * Loads the standardizer definitions from a bundled JSON resource and serves lookups by country,
 * by country plus language, or for the default entry. The static initializer reads the whole
 * resource, parses it into CountryStandardizeDef objects with Gson and fills a static map during
 * class initialization, before any method here can run. A helper also turns root-alias containers
 * into a plain list of roots.
 */
package com.fenvovel.address.common.standardization.utils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.standardization.model.CountryStandardizeDef;
import com.fenvovel.search.commons.util.SearchResourceLoader;
import com.fenvovel.search.knowledge.datatype.RootAliasContainer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class StandardizerUtils {

    private static final String STANDARDIZER_CONFIG_JAR = "misc/common/Standardizer.json";

    private static Map<String, CountryStandardizeDef> countryStandardizeDefMap = new HashMap<>();

    private static final String DEFAULT = "DEFAULT";
    private static final int BUFFER_SIZE = 4 * 1024;

    static {
        String jsonData = null;
        // Reads the stream in 4 KB chunks into memory and decodes the bytes as UTF-8 only after
        // the last chunk, so a multi-byte character split across two chunks still decodes
        // correctly.
        try (InputStream inputStream = SearchResourceLoader.getResourceAsStream(STANDARDIZER_CONFIG_JAR)) {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            byte[] data = new byte[BUFFER_SIZE];
            int count = -1;
            while ((count = inputStream.read(data, 0, BUFFER_SIZE)) != -1) {
                byteArrayOutputStream.write(data, 0, count);
            }
            jsonData = new String(byteArrayOutputStream.toByteArray(), "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
        }
        Gson gson = new Gson();
        // The anonymous TypeToken subclass keeps the generic List<CountryStandardizeDef> type, so
        // Gson builds typed objects rather than generic maps.
        Type type = new TypeToken<List<CountryStandardizeDef>>(){}.getType();
        List<CountryStandardizeDef> countryStandardizeDefList = gson.fromJson(jsonData, type);

        // Entries with a language are keyed by country + language, the others by country alone
        for (CountryStandardizeDef countryStandardizeDef : countryStandardizeDefList) {
            if (StringUtils.isNotBlank(countryStandardizeDef.getLanguage())) {
                // No separator sits between the parts, so country "CA" with language "FR" is
                // stored as "CAFR". A later entry with the same key replaces the earlier one.
                countryStandardizeDefMap.put(countryStandardizeDef.getCountry().toUpperCase(Locale.ROOT) +
                        countryStandardizeDef.getLanguage().toUpperCase(Locale.ROOT), countryStandardizeDef);
            } else {
                countryStandardizeDefMap.put(countryStandardizeDef.getCountry().toUpperCase(Locale.ROOT), countryStandardizeDef);
            }
        }
        System.out.println("Load standardizer definition successfully");
    }


    /**
     * Tries the country-plus-language key first and falls back to the country-only key, so a null
     * language, or one with no entry, still finds the country entry. For example, ISO2 "CA" with
     * language "FR" checks "CAFR" and then "CA"; the result is null when neither exists.
     */
    public static CountryStandardizeDef getCountryStandardizeDef(ACCountry country, ACLanguage language) {
        if (null != language) {
            CountryStandardizeDef ret = countryStandardizeDefMap.get(country.getIso2Name().toUpperCase(Locale.ROOT) +
                    language.getLanguage().toUpperCase(Locale.ROOT));
            if (null != ret) {
                return ret;
            }
        }
        return countryStandardizeDefMap.get(country.getIso2Name().toUpperCase(Locale.ROOT));
    }

    /**
     * Checks only the country-only key, so entries stored with a language cannot be reached this
     * way.
     */
    public static CountryStandardizeDef getCountryStandardizeDef(String countryName) {
        return countryStandardizeDefMap.get(countryName.toUpperCase(Locale.ROOT));
    }

    /**
     * Returns the entry whose country is "DEFAULT" in any case and that has no language, or null
     * if the resource has no such entry.
     */
    public static CountryStandardizeDef getDefaultStandardizeDef() {
        return countryStandardizeDefMap.get(DEFAULT);
    }

    /**
     * Container roots take precedence: when the list has elements, each container's root is added
     * in order and the root argument is ignored. Otherwise root alone is returned if it is
     * non-empty, else an empty list, e.g. a null list with root "st" gives ["st"].
     */
    public static List<String> getStreetUnitRootList(List<RootAliasContainer> rootAliasContainerList, String root) {
        List<String> rootList = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(rootAliasContainerList)) {
            for (RootAliasContainer rootAliasContainer : rootAliasContainerList) {
                rootList.add(rootAliasContainer.getRoot());
            }
        } else {
            if (StringUtils.isNotEmpty(root)) {
                rootList.add(root);
            }
        }

        return rootList;
    }
}
