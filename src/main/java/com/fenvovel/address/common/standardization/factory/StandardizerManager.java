/*
 * Keeps a process-wide registry of Standardizer instances keyed by lowercase ISO-2 country code,
 * optionally followed by a language code. The first initialize call creates the singleton, and
 * later calls only add countries whose country-level key is not yet present; getInstance throws
 * until initialize has run. addCountry registers one standardizer per searched language that has a
 * pattern directory, plus one country-level standardizer. getStandardizer resolves a request
 * through those keys with fallbacks, building and caching a new instance as a last resort.
 */
package com.fenvovel.address.common.standardization.factory;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.helper.LanguageConfigHelper;
import com.fenvovel.search.commons.util.SearchResourceLoader;

import java.io.File;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Standardizer Manager is in charge of caching the standardizers, self init, It will init all the specified country's
 * standardizers.
 * 
 */
public class StandardizerManager {

    /**
     * Static and only ever added to: this class never removes an entry, so a key resolved once is
     * reused by every later request.
     */
    private static final ConcurrentMap<String, Standardizer> standardizerCache = new ConcurrentHashMap<String, Standardizer>();
    private static StandardizerManager instance;

    public static StandardizerManager getInstance() {
        if (instance == null)
            throw new RuntimeException("Please initialize instance first. ");
        return instance;
    }

    private StandardizerManager(List<ACCountry> countries) {
        for (ACCountry country : countries) {
            addCountry(country);
        }
    }

    public static void initialize(List<ACCountry> countries) {
        if (instance == null) {
            instance = new StandardizerManager(countries);
        } else {
            for (ACCountry country : countries) {
                // The country-level key is written last in addCountry, so its presence means the
                // country was fully added. For example, once "us" is cached, a second call listing
                // US skips it.
                if (standardizerCache.containsKey(country.getIso2Name().toLowerCase(Locale.ROOT)))
                    continue;
                instance.addCountry(country);
            }
        }
    }

    /**
     * init all specified country's standardizers
     * 
     * @param country .
     */
    public void addCountry(ACCountry country) {
        String countryCode = country.getIso2Name().toLowerCase(Locale.ROOT);
        for (String language : LanguageConfigHelper.getSearchedLanguage(country)) {
            language = language.toLowerCase(Locale.ROOT);
            // For example, country code "US" with language "EN" gives the path
            // "misc/patterns/us/en" and, below, the key "usen".
            String patternPath = "misc/patterns/" + countryCode + "/" + language;
            URL path = StandardizerManager.class.getClassLoader().getResource(patternPath);
            File deployPath = new File(SearchResourceLoader.getSearchResourcePath() + patternPath);
            // A language is skipped only when its directory is missing both from the classpath and
            // under the deploy resource path. Either location is enough to register it.
            if (path == null && !deployPath.exists()) {
                continue;
            }
            Standardizer temp = new Standardizer(country, ACLanguage.parse(language), "misc/patterns/" + countryCode
                    + "/" + language);
            // the key might be iso+language code or iso code.
            standardizerCache.put(countryCode + language.toLowerCase(Locale.ROOT), temp);
        }

        // Every country gets a country-level entry. China, Taiwan and South Korea get a fixed
        // default language, every other country gets a null language, and all use the country
        // directory with no language part.
        Standardizer standardizer = null;
        // China
        if (ACCountry.CHINA.equals(country)) {
            standardizer = new Standardizer(country, ACLanguage.CHINESE, "misc/patterns/" + countryCode);
        }
        // Taiwan
        else if (ACCountry.TAIWAN.equals(country)) {
            standardizer = new Standardizer(country, ACLanguage.CHOLON, "misc/patterns/" + countryCode);
        }
        // South Korea
        else if (ACCountry.SOUTH_KOREA.equals(country)) {
            standardizer = new Standardizer(country, ACLanguage.KOREAN, "misc/patterns/" + countryCode);
        }

        if (standardizer == null) {
            standardizer = new Standardizer(country, null, "misc/patterns/" + countryCode);
        }
        // Any earlier country-level entry is replaced, so calling addCountry again rebuilds it.
        standardizerCache.put(countryCode, standardizer);
    }

    /**
     * Return the standardizer for specified country and language, the key of cache is iso code or iso code + language
     * code.
     * 
     * @param country .
     * @param language .
     * @param needCleanUp .
     * @return standardizer
     */
    public Standardizer getStandardizer(ACCountry country, ACLanguage language, boolean needCleanUp) {
        // name is the most specific key. It is reused below when a newly built standardizer has to
        // be cached.
        String name;
        if (language != null) {
            name = country.getIso2Name().toLowerCase(Locale.ROOT) + language.getLanguage().toLowerCase(Locale.ROOT);
        } else {
            name = country.getIso2Name().toLowerCase(Locale.ROOT);
        }

        Standardizer standardizer = null;
        String key = name;
        // With no language the combined lookup is skipped. Resolution then tries the country key,
        // then the US key, so a country that was never added receives the US standardizer whenever
        // US was added.
        if (language != null) {
            standardizer = standardizerCache.get(key);
        }
        if (standardizer == null) {
            key = country.getIso2Name().toLowerCase(Locale.ROOT);
            standardizer = standardizerCache.get(key);
        }
        if (standardizer == null) {
            key = ACCountry.US.getIso2Name().toLowerCase(Locale.ROOT);
            standardizer = standardizerCache.get(key);
        }
        if (standardizer == null) {
            // Reached only when neither the country nor US is cached. The language subdirectory is
            // used only if it exists on the classpath; unlike addCountry, this does not check the
            // deploy path. The new instance is cached under name, so the next identical request
            // finds it.
            String pattenPath = "misc/patterns/" + country.getIso2Name().toLowerCase(Locale.ROOT);
            if (language != null) {
                String temp = pattenPath + "/" + language.getLanguage().toLowerCase(Locale.ROOT);
                if (StandardizerManager.class.getClassLoader().getResource(temp) != null) {
                    pattenPath = temp;
                }
            }
            standardizer = new Standardizer(country, language, pattenPath);

            key = name;
            standardizerCache.put(key, standardizer);
        }
        // A cleanup request gets its own copy of the standardizer it resolved to, cached under that
        // key plus "+cleanup", so a caller asking for the other setting never changes the flag of
        // the one it holds.
        if (needCleanUp) {
            // shared is an effectively final copy for the lambda. The key is the one resolved
            // above, so a request that fell back to US gets the "us+cleanup" entry.
            Standardizer shared = standardizer;
            standardizer = standardizerCache.computeIfAbsent(key + "+cleanup", k -> shared.cleanupCopy());
        }
        // initialize is called on every return, whether the standardizer was cached or newly
        // built.
        standardizer.initialize();
        return standardizer;
    }

    /**
     * Same lookup without cleanup, returning the shared instance for the resolved key.
     */
    public Standardizer getStandardizer(ACCountry country, ACLanguage language) {
        return getStandardizer(country, language, false);
    }
}
