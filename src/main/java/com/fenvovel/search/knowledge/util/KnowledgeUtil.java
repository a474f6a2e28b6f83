/*
 * Loads country, region and language tables, street-drop rules and alias exclusions from property
 * and CSV resources, and answers lookups against them. All of this happens once, when the single
 * shared instance is built at class load. The constructor fills the maps in a fixed order and then
 * picks a knowledge data reader by comparing two timestamp properties. Most lookups check for a
 * three-letter code, uppercase it with Locale.ROOT and read a map, so entries in the files must be
 * uppercase to be found. Knowledge version and binary root are worked out on first request and
 * cached in fields.
 */
package com.fenvovel.search.knowledge.util;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.search.commons.util.SearchResourceLoader;
import com.fenvovel.search.knowledge.KnowledgeRepository;
import com.fenvovel.search.knowledge.KnowledgeRepositoryFactory;
import com.fenvovel.search.knowledge.KnowledgeType;
import com.fenvovel.search.knowledge.binary.BinaryKnowledgeDataReader;
import com.fenvovel.search.knowledge.binary.IndexKnowledgeDataReader;
import com.fenvovel.search.knowledge.binary.KnowledgeDataReader;
import com.fenvovel.search.knowledge.country.CountryKnowledgeRepository;
import com.fenvovel.search.knowledge.country.CountryKnowledgeRepositoryFactory;
import com.fenvovel.search.knowledge.country.CountryKnowledgeType;
import com.fenvovel.search.knowledge.datatype.Alias;
import com.fenvovel.search.knowledge.datatype.KnowledgeVersion;
import com.fenvovel.search.knowledge.datatype.RootAliasContainer;
import com.fenvovel.search.knowledge.datatype.StreetDropType;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

public class KnowledgeUtil {

    /**
     * Endings that the street-ending lists put first for TWN, ahead of the suffix aliases read
     * from the knowledge repository.
     */
    private final static List<String> TWN_SPECIAL_ENDING = Arrays.asList(new String[]{"线", "路", "巷", "弄", "段", "衖", "号"});

    /**
     * Declared before instance so its null initializer runs before the constructor, which then
     * fills it in loadCountryMap; placed after instance, the null would overwrite the loaded
     * regions.
     */
    private static String[] regions = null;
    /**
     * Built eagerly at class load, so every loader below runs before the first getInstance call
     * returns.
     */
    private static KnowledgeUtil instance = new KnowledgeUtil();

    /**
     * Country code to region; a country listed under two regions keeps the region read last.
     */
    private Map<String, String> countryMap;
    /**
     * Country to its languages, in the order given by the country's _lang property.
     */
    private Map<String, Set<String>> countryLangMap;
    /**
     * Reverse of countryLangMap: language to every country that lists it.
     */
    private Map<String, Set<String>> langCountryMap;
    /**
     * Region to the countries listed under it, exactly as written in the file.
     */
    private Map<String, Set<String>> regionCountryMap;
    /**
     * Language code to drop type; a language named in more than one drop list keeps the type of
     * the list loaded last.
     */
    private Map<String, StreetDropType> droppedLangMap;
    /**
     * Country, then POI type, then context, leading to a set of lowercased, trimmed aliases to
     * exclude.
     */
    private Map<String, Map<String, Map<String, Set<String>>>> excludeMap;
    /**
     * Raw knowledgeImport properties, kept so that isCountryLanguageSupported, getProperty(key)
     * and the resource helpers can read keys directly.
     */
    Properties prop;

    public static KnowledgeUtil getInstance() {
        return instance;
    }

    /**
     * The order matters only in that initKnowledgeDatareader goes through the shared getProperty
     * cache; the other loaders use their own streams and return early when their resource is
     * missing.
     */
    private KnowledgeUtil() {
        countryMap = new HashMap<String, String>();
        countryLangMap = new HashMap<String, Set<String>>();
        langCountryMap = new HashMap<String, Set<String>>();
        regionCountryMap = new HashMap<String, Set<String>>();
        droppedLangMap = new HashMap<String, StreetDropType>();
        excludeMap = new HashMap<String, Map<String, Map<String, Set<String>>>>();

        loadCountryMap();
        loadDroppedCountries();
        loadExcludeKnowledge();
        initKnowledgeDatareader();
    }

    /**
     * The binary reader is chosen only when the search timestamp exists and either the misc one is
     * missing or the search one is strictly later. Equal timestamps, both missing, or only misc
     * present all choose the index reader. The two calls alternate resources, so each reloads the
     * getProperty cache.
     */
    private void initKnowledgeDatareader() {
        Timestamp kcTimestamp = parseTimestamp(getProperty("timestamp", "search/knowledge-core/binary_V2/knowledge-info.properties"));
        Timestamp miscTimestamp = parseTimestamp(getProperty("timestamp", "misc/knowledge-core/binary_V2/knowledge-info.properties"));
        if (kcTimestamp == null && miscTimestamp != null) {
            knowledgeDataReader = new IndexKnowledgeDataReader();
        } else if (kcTimestamp != null && miscTimestamp == null) {
            knowledgeDataReader = new BinaryKnowledgeDataReader();
        } else if (kcTimestamp == null && miscTimestamp == null) {
            knowledgeDataReader = new IndexKnowledgeDataReader();
        } else {
            if (kcTimestamp.after(miscTimestamp)) {
                knowledgeDataReader = new BinaryKnowledgeDataReader();
            } else {
                knowledgeDataReader = new IndexKnowledgeDataReader();
            }
        }
    }

    /**
     * Each data line is country, POI type, context and alias, separated by tabs.
     */
    private void loadExcludeKnowledge() {
        InputStream is = SearchResourceLoader.getResourceAsStream("misc/knowledge-core/others/exclude-knowledge.csv");
        if (is == null) {
            System.out.println("exclude-knowledge.csv failed to load or not available.");
            return;
        }
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        String line;
        String[] lineSplit;
        try {
            // Discards the first line as a header.
            br.readLine();
            while ((line = br.readLine()) != null) {
                if (StringUtils.isBlank(line)) {
                    continue;
                }
                lineSplit = line.split("\t");
                // A line with a number of tab-separated fields other than four is reported and
                // skipped, so no partial entry is stored.
                if (lineSplit.length != 4) {
                    System.out.println("Data not well formatted. Skipping line:" + line);
                    continue;
                }
                Map<String, Map<String, Set<String>>> map2 = excludeMap.get(lineSplit[0]);
                if (map2 == null) {
                    map2 = new HashMap<String, Map<String, Set<String>>>();
                }
                Map<String, Set<String>> map = map2.get(lineSplit[1]);
                if (map == null) {
                    map = new HashMap<String, Set<String>>();
                }
                Set<String> matchAliases = map.get(lineSplit[2]);
                // New maps are linked into their parents only here. An existing inner set means
                // its parent maps are already linked, so linking only on a new set still attaches
                // every new level.
                if (matchAliases == null) {
                    matchAliases = new HashSet<String>();
                    excludeMap.put(lineSplit[0], map2);
                    map2.put(lineSplit[1], map);
                    map.put(lineSplit[2], matchAliases);
                }
                // Stored lowercased with Locale.ROOT and trimmed, matching the normalization
                // isExcludeAlias applies to its input.
                matchAliases.add(lineSplit[3].toLowerCase(Locale.ROOT).trim());
            }
            br.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * A one-entry cache: the Properties of the resource last read through getProperty(key,
     * resource), keyed by that resource path.
     */
    private Properties tempProp;
    private String tempResource;
    private KnowledgeVersion knowledgeVersion;
    private String binaryRoot;
    private KnowledgeDataReader knowledgeDataReader;

    /**
     * Reloads only when the resource differs from the last one, so repeated keys from one file
     * cost a single read. Calls that alternate between two files reload every time.
     */
    public String getProperty(String key, String resource) {
        if (tempResource == null || !tempResource.equals(resource)) {
            tempProp = new Properties();
            tempResource = resource;
            InputStream is = null;
            try {
                is = SearchResourceLoader.getResourceAsStream(resource);
                // Here tempResource is already set and tempProp is empty. A later call with the
                // same resource skips loading and returns null from the empty Properties without
                // retrying.
                if (is == null) {
                    System.out.println("[ERROR] Cannot read resource:" + resource);
                    return null;
                }
                tempProp.load(is);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                IOUtils.closeQuietly(is);
            }
        }
        if (tempProp == null) {
            return null;
        } else {
            return tempProp.getProperty(key);
        }
    }

    /**
     * Reads four drop-type lists from streetDrop.properties. A missing or unreadable file leaves
     * droppedLangMap empty, so getStreetDropType answers NO_INFO for every language.
     */
    private void loadDroppedCountries() {
        Properties p = new Properties();
        InputStream is = SearchResourceLoader.getResourceAsStream("misc/knowledge-core/others/streetDrop.properties");
        if (is == null) {
            System.out.println("streetDrop.properties failed to load or not available.");
            return;
        }
        try {
            p.load(is);
        } catch (IOException e) {
            System.out.println("Failed to load property file streetDrop.properties");
            e.printStackTrace();
            return;
        } finally {
            IOUtils.closeQuietly(is);
        }

        // Loaded in this order, so for a language in several lists ALWAYS beats NEVER, which beats
        // RARELY, which beats FREQUENTLY.
        loadDropTypeMap("drop.lang.frequently", StreetDropType.FREQUENTLY, p);
        loadDropTypeMap("drop.lang.rarely", StreetDropType.RARELY, p);
        loadDropTypeMap("drop.lang.never", StreetDropType.NEVER, p);
        loadDropTypeMap("drop.lang.always", StreetDropType.ALWAYS, p);
    }

    /**
     * Splits the comma list under key and maps each language to streetDropType, with no trimming,
     * so entries must not have spaces around them.
     */
    private void loadDropTypeMap(String key, StreetDropType streetDropType, Properties p) {
        String[] langList = p.getProperty(key).split(",");
        for (int i = 0; i < langList.length; i++) {
            droppedLangMap.put(langList[i], streetDropType);
        }

    }

    /**
     * Fills countryMap and regionCountryMap from the REGIONS list, then fills the language maps
     * from each country's _lang property.
     */
    private void loadCountryMap() {
        prop = new Properties();
        InputStream is = null;
        try {
            is = SearchResourceLoader.getResourceAsStream("misc/knowledge-core/others/knowledgeImport.properties");
            prop.load(is);
            regions = prop.getProperty("REGIONS").split(",");
            for (int i = 0; i < regions.length; i++) {
                Set<String> set = new HashSet<String>();
                regionCountryMap.put(regions[i], set);
                // The separator is either a colon or a comma. For example, "DEU:FRA,ITA" yields
                // three countries, each mapped to this region.
                String[] property = prop.getProperty(regions[i]).split(":|,");
                for (int j = 0; j < property.length; j++) {
                    set.add(property[j]);
                    countryMap.put(property[j], regions[i]);
                }
            }

            // Walks every country collected above; a country with a blank or absent _lang property
            // gets no language entry at all.
            for (String country : countryMap.keySet()) {
                String prop2 = prop.getProperty(country + "_lang");
                if (StringUtils.trimToNull(prop2) == null) continue;
                String[] supportedLangs = prop2.split(",");
                Set<String> langSet = countryLangMap.get(country);
                if (langSet == null) {
                    // LinkedHashSet keeps the languages in file order for getLanguageByCountry and
                    // getSupportedLanguages(country).
                    langSet = new LinkedHashSet<String>();
                }
                for (int i = 0; i < supportedLangs.length; i++) {
                    langSet.add(supportedLangs[i]);
                    addLanguageCountry(supportedLangs[i], country);
                }
                countryLangMap.put(country, langSet);
            }

        } catch (IOException e) {
            System.out.println("Could not load properties file. Chech path in PropertiesUtil.java");
        } finally {
            IOUtils.closeQuietly(is);
        }
    }

    /**
     * The country argument is not used. The language must be exactly three characters before
     * trimming, so " eng" gives NO_INFO while "eng" is looked up as "ENG".
     */
    public StreetDropType getStreetDropType(String country, String lang) {
        if (StringUtils.trimToNull(lang) == null || lang.length() != 3) return StreetDropType.NO_INFO;
        StreetDropType droppedType = droppedLangMap.get(lang.toUpperCase(Locale.ROOT));
        if (droppedType == null) return StreetDropType.NO_INFO;
        return droppedType;

    }

    /**
     * Keeps langCountryMap as the reverse of countryLangMap, creating the country set the first
     * time a language appears.
     */
    private void addLanguageCountry(String lang, String country) {

        Set<String> countrySet = langCountryMap.get(lang);
        if (countrySet == null) {
            countrySet = new HashSet<String>();

        }
        countrySet.add(country);
        langCountryMap.put(lang, countrySet);
    }

    /**
     * Bad input gives a new empty set. A well-formed but unknown code gives whatever the map
     * holds, which is null.
     */
    public Set<String> getCountryByLanguage(String lang) {

        if (StringUtils.trimToNull(lang) == null || lang.length() != 3) return new HashSet<String>();
        return langCountryMap.get(lang.toUpperCase(Locale.ROOT));
    }

    /**
     * As with getCountryByLanguage, an unknown three-letter code returns null rather than an empty
     * set.
     */
    public Set<String> getLanguageByCountry(String country) {
        if (StringUtils.trimToNull(country) == null || country.length() != 3) return new HashSet<String>();
        return countryLangMap.get(country.toUpperCase(Locale.ROOT));

    }

    /**
     * Has no length check: any non-blank string is uppercased and looked up, and an unknown one
     * gives null.
     */
    public String getRegionByCountry(String country) {
        if (country == null || country.trim().isEmpty()) {
            return null;
        }
        return countryMap.get(country.toUpperCase(Locale.ROOT));
    }

    public boolean isCountrySupported(String country) {
        if ((country = getValidISO3Code(country)) == null) return false;
        return countryMap == null ? false : countryMap.containsKey(country.toUpperCase(Locale.ROOT));
    }

    /**
     * Returns the live key set of countryMap.
     */
    public Set<String> getSupportedCountries() {
        return countryMap == null ? null : countryMap.keySet();
    }

    /**
     * The region must match the key exactly, including case; getCountriesByRegion ignores case
     * instead.
     */
    public Set<String> getSupportedCountries(String region) {
        return regionCountryMap.get(region);
    }

    /**
     * Scans countryMap with a case-insensitive comparison, so "europe" finds the countries stored
     * under "EUROPE". It returns a new list on every call.
     */
    public List<String> getCountriesByRegion(String region) {
        List<String> countries = new LinkedList<String>();
        for (Map.Entry<String, String> entry : countryMap.entrySet()) {
            if (entry.getValue().equalsIgnoreCase(region)) {
                countries.add(entry.getKey());
            }
        }
        return countries;
    }

    /**
     * A fixed-size view over the static regions array.
     */
    public List<String> getSupportedRegions() {
        return Arrays.asList(regions);
    }

    /**
     * Always returns false.
     */
    @Deprecated
    public boolean isMultiLanguageSupported(String country) {
        return false;
    }

    /**
     * Both codes must be three characters after trimming; " usa " and "eng" become "USA" and
     * "ENG".
     */
    public boolean isCountryLanguageSupported(String country, String lang) {
        if (StringUtils.trimToNull(country) == null || country.trim().length() != 3)
            return false;
        if (StringUtils.trimToNull(lang) == null || lang.trim().length() != 3)
            return false;

        country = country.toUpperCase(Locale.ROOT).trim();
        lang = lang.toUpperCase(Locale.ROOT).trim();

        if (!isCountrySupported(country)) return false;

        // Checks the raw _lang property, not countryLangMap, by exact string match of each
        // comma-separated entry.
        String langProp = prop.getProperty(country + "_lang");
        if (langProp == null) return false;
        String[] langs = langProp.split(",");
        for (int i = 0; i < langs.length; i++) {
            if (langs[i].equals(lang)) return true;
        }
        return false;
    }

    @Deprecated
    public Set<String> getSupportedTransliterationLanguage(String country) {
        // isMultiLanguageSupported is always false, so this returns an empty set on every call.
        if (!isMultiLanguageSupported(country)) {
            return new HashSet<String>();
        }
        if (StringUtils.trimToNull(country) == null || country.length() != 3)
            return new HashSet<String>();
        country = country.toUpperCase(Locale.ROOT);
        String[] langs = prop.getProperty(country).split(",");
        Set<String> langSet = new HashSet<String>();
        for (int i = 0; i < langs.length; i++) {
            langSet.add(langs[i]);
        }
        return langSet;
    }

    /**
     * Live key set of langCountryMap: every language listed by any country.
     */
    public Set<String> getSupportedLanguages() {
        return langCountryMap.keySet();
    }

    public boolean isLanguageSupported(String language) {
        if ((language = getValidISO3Code(language)) == null) return false;
        return langCountryMap.keySet().contains(language.toUpperCase(Locale.ROOT));
    }

    /**
     * Get the set of supported languages associated with specified country.
     *
     * @param country The ISO3 code of the country.
     * @return Set of language codes. If input code not valid, then return empty set
     */
    public Set<String> getSupportedLanguages(String country) {
        // A valid but unknown code gives null from the map, not the empty set promised for invalid
        // input.
        if ((country = getValidISO3Code(country)) == null) return new HashSet<String>();

        return countryLangMap.get(country.toUpperCase(Locale.ROOT));
    }

    /**
     * Reads from the knowledgeImport properties, not from the cached resource used by
     * getProperty(key, resource).
     */
    public String getProperty(String key) {
        return prop.getProperty(key);
    }

    public InputStream loadMiscResource(String rootKey, String resource) {
        return loadMiscResource(rootKey, resource, SearchResourceLoader.LoadStrategy.BinaryFirst);
    }

    /**
     * The value of rootKey in the knowledgeImport properties is put in front of resource; an
     * absent key gives the text "null" as the prefix.
     */
    public InputStream loadMiscResource(String rootKey, String resource, SearchResourceLoader.LoadStrategy strategy) {
        return SearchResourceLoader.getResourceAsStream(getInstance().getProperty(rootKey) + resource, strategy);
    }

    public InputStream loadMiscResourceByPath(String root, String resource) {
        return SearchResourceLoader.getResourceAsStream(root + resource);
    }

    public InputStream loadMiscResource(String fullResourcePath) {
        return SearchResourceLoader.getResourceAsStream(fullResourcePath);
    }

    public InputStream loadCommonResourceFromIndex(String relativePath) {
        return SearchResourceLoader.getKnowledgeCommonResourceAsStream(relativePath);
    }

    /**
     * For example, " deu " becomes "DEU", while "de" or a blank string gives null.
     */
    public String getValidISO3Code(String code) {
        if (StringUtils.trimToNull(code) == null || code.trim().length() != 3)
            return null;

        return code.trim().toUpperCase(Locale.ROOT);
    }

    /**
     * Builds a new list on each call; duplicates between the TWN endings and the repository
     * aliases are kept.
     */
    public List<String> getStreetEndingList(ACCountry acCountry) {
        List<String> lang = new ArrayList<String>();

        // for TWN, the street endings are special
        if (acCountry == KnowledgeUtil.getInstance().parseACCountry("TWN")) {
            lang.addAll(TWN_SPECIAL_ENDING);
        }

        // A country with no repository gives only the TWN endings, or an empty list.
        KnowledgeRepository kr = KnowledgeRepositoryFactory.getKnowledgeRepository(acCountry.getIso3Name());
        if (kr != null) {
            List<RootAliasContainer> suffixList = kr.getStreetSuffixList();
            if (CollectionUtils.isNotEmpty(suffixList)) {
                // Null containers, empty alias lists and empty alias names are skipped, so only
                // non-empty names reach the list.
                for (RootAliasContainer rac : suffixList) {
                    if (rac == null) {
                        continue;
                    }
                    List<Alias> aliaslist = rac.getAliasList();
                    if (CollectionUtils.isEmpty(aliaslist)) continue;
                    for (Alias alias : aliaslist) {
                        String aliasName = alias.getAliasName();
                        if (StringUtils.isNotEmpty(aliasName)) {
                            lang.add(aliasName);
                        }
                    }
                }
            }
        }
        return lang;
    }

    /*
     * get street ending list for country and language
     */
    public List<String> getStreetEndingList(ACCountry acCountry, ACLanguage acLang) {
        List<String> lang = new ArrayList<String>();

        // for TWN, the street endings are special
        if (acCountry == KnowledgeUtil.getInstance().parseACCountry("TWN") && acLang == ACLanguage.parse("CHT")) {
            lang.addAll(TWN_SPECIAL_ENDING);
        }
        KnowledgeRepository kr = KnowledgeRepositoryFactory.getKnowledgeRepository(acCountry.getIso3Name(), acLang.getLanguage());
        if (kr != null) {
            List<RootAliasContainer> suffixList = kr.getStreetSuffixList();
            if (CollectionUtils.isNotEmpty(suffixList)) {
                for (RootAliasContainer rac : suffixList) {
                    if (rac == null) {
                        continue;
                    }
                    List<Alias> aliaslist = rac.getAliasList();
                    if (CollectionUtils.isEmpty(aliaslist)) continue;
                    for (Alias alias : aliaslist) {
                        String aliasName = alias.getAliasName();
                        if (StringUtils.isNotEmpty(aliasName)) {
                            lang.add(aliasName);
                        }
                    }
                }
            }
        }
        return lang;
    }

    /**
     * Probes resources in a fixed order and caches the first answer. The order is V2 from misc,
     * then V2 from search, then V1_5 if the added-fields file exists, otherwise V1.
     */
    public KnowledgeVersion getKnowledgeVersion() {
        if (knowledgeVersion == null) {
            try {
                // Goes through the full-path loadMiscResource, so this path is not prefixed with a
                // property root.
                InputStream is = loadMiscResource("misc/knowledge-core/binary_V2/language/ENG.ser");
                if (is != null) {
                    knowledgeVersion = KnowledgeVersion.V2;
                    is.close();
                    return knowledgeVersion;
                }
                is = SearchResourceLoader.getResourceAsStream("search/knowledge-core/binary_V2/language/ENG.zip");
                if (is != null) {
                    knowledgeVersion = KnowledgeVersion.V2;
                    is.close();
                    return knowledgeVersion;
                }

                is = loadMiscResource("misc/knowledge-core/binary_added_fields/language/ENG.ser");
                // The field is set before close is called, so an IOException from close still
                // leaves the version cached.
                knowledgeVersion = (is == null) ? KnowledgeVersion.V1 : KnowledgeVersion.V1_5;
                if (is != null) {
                    is.close();
                }
                return knowledgeVersion;
            } catch (IOException e) {
                System.out.println("Failed to get knowledge version");
                e.printStackTrace();
            }
        }
        return knowledgeVersion;
    }

    /**
     * Only V1 and V2 set a root. For V1_5 or a null version this returns null and repeats the
     * version check on every call.
     */
    public String getBinaryRoot() {
        if (StringUtils.trimToNull(binaryRoot) == null) {
            if (KnowledgeVersion.V1 == getKnowledgeVersion()) {
                binaryRoot = "misc/knowledge-core/binary/country/";
            } else if (KnowledgeVersion.V2 == getKnowledgeVersion()) {
                binaryRoot = "misc/knowledge-core/binary_V2/country/";
            }
        }

        return binaryRoot;
    }

    /**
     * Blank input and "default" both give null.
     */
    public ACCountry parseACCountry(String searchedCountryId) {
        if (StringUtils.isBlank(searchedCountryId)) {
            return null;
        }
        if (searchedCountryId.equalsIgnoreCase("default")) {
            return null;
        }

        // First tries the trimmed, uppercased text directly as a basic ISO3 code.
        String iso3code = searchedCountryId.trim().toUpperCase(Locale.ROOT);
        ACCountry country = ACCountry.parseBasicCountry(iso3code);
        if (country != null) {
            return country;
        }

        // Otherwise asks the country knowledge repository with the original untrimmed id, and
        // parses the ISO3 code of the country it returns. Without a repository, the direct parse
        // is simply retried.
        CountryKnowledgeRepository ckr = CountryKnowledgeRepositoryFactory.getCountryKnowledgeRepository();
        if (ckr != null) {
            CountryKnowledgeType countryKnowledgeType = ckr.getCountry(searchedCountryId);
            if (null == countryKnowledgeType) {
                return null;
            }
            // use the iso3 default
            iso3code = countryKnowledgeType.getIso3_code();
            if (null == iso3code) {
                return null;
            }
        }
        return ACCountry.parseBasicCountry(iso3code);
    }

    /**
     * Returns true if any of the countries has the alias under this POI type and context. Every
     * country is checked even after a match. The input is lowercased and trimmed to match how the
     * aliases were stored.
     */
    public boolean isExcludeAlias(Set<String> country, String poiType, String context, String normalizedinput) {
        boolean exclude = false;
        if (!excludeMap.isEmpty()) {
            for (String c : country) {
                Map<String, Map<String, Set<String>>> map2 = excludeMap.get(c);
                if (map2 != null) {
                    Map<String, Set<String>> map = map2.get(poiType);
                    if (map != null) {
                        Set<String> aliases = map.get(context);
                        if (aliases != null && aliases.contains(normalizedinput.toLowerCase(Locale.ROOT).trim())) {
                            exclude = true;
                        }
                    }
                }
            }
        }
        return exclude;
    }

    /**
     * Ignores POI type and returns true if the alias appears under the given context for any POI
     * type of the country.
     */
    public boolean isExcludeAlias(String country, String context, String normalizedinput) {
        boolean exclude = false;
        if (!excludeMap.isEmpty()) {
            Map<String, Map<String, Set<String>>> map2 = excludeMap.get(country);
            if (map2 != null) {
                for (Map<String, Set<String>> map : map2.values()) {
                    Set<String> aliases = map.get(context);
                    if (aliases != null && aliases.contains(normalizedinput.toLowerCase(Locale.ROOT).trim())) {
                        exclude = true;
                    }
                }
            }
        }
        return exclude;
    }

    private Timestamp parseTimestamp(String timeStr) {
        if (timeStr == null || StringUtils.isBlank(timeStr)) {
            return null;
        }
        Timestamp result = null;
        try {
            // HH is the 24-hour field, so an hour of 12 parses as noon. Unparseable text yields
            // null.
            SimpleDateFormat simpleFormat = new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss");
            Date date = simpleFormat.parse(timeStr);
            result = new Timestamp(date.getTime());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Holds the reader chosen in the constructor by initKnowledgeDatareader.
     */
    public KnowledgeDataReader getKnowkedgeDataReader() {
        return knowledgeDataReader;
    }
    /**
     * DIACRITICS input uses the diacritics normalizer, and every other type uses ICU folding. Null
     * input, or a null from either normalizer, gives null; otherwise dots are stripped last.
     */
    public static String normalize(String inputString, KnowledgeType knowledgeType) {
        if(inputString == null) {
            return null;
        }
        String normalizedString = null;
        if (knowledgeType == KnowledgeType.DIACRITICS) {
            normalizedString = KnowledgeNormalizer.getNormalizedDiacriticsValue(inputString);
        } else {
            normalizedString = KnowledgeNormalizer.getICUFoldedString(inputString);
        }
        if(normalizedString == null) {
            return null;
        }
        return removeDot(normalizedString);
    }

    /**
     * Drops every '.' and keeps every other character in order; "U.S.A" becomes "USA". Null input
     * is not handled.
     */
    public static String removeDot(String input) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < input.length(); i++) {
            if (input.charAt(i) != '.')
                text.append(input.charAt(i));
        }
        return text.toString();
    }

    public String getCountryNamesPath(String mainFolder, String nameFile) {
        // The double negation means that a blank folder or file gives null. Otherwise, for
        // example, ("Names", "DEU") gives the OTHERS_ROOT value followed by "names/deu/".
        if (!StringUtils.isNotBlank(mainFolder) || !StringUtils.isNotBlank(nameFile)) return null;
        return getProperty("OTHERS_ROOT") + StringUtils.lowerCase(mainFolder) + "/" + StringUtils.lowerCase(nameFile) + "/";
    }
}
