/*
 * Identifies countries from free-text names and completes name prefixes, using a trie from
 * normalized country names to ISO3 codes that is loaded once from countryNames.ser when the
 * singleton is first requested. Which copy of that file is read depends on the static product and
 * region keys, so setRegionProduct must run before the first getInstance; later calls do not
 * reload. Language checks and completions take per-language display names from
 * CountryDisplayKnowledgeRepository, keyed by the ISO3 code the trie returns.
 */
package com.fenvovel.search.knowledge.country;

import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.search.commons.logging.SLog;
import com.fenvovel.search.knowledge.util.KnowledgeUtil;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.trie.PatriciaTrie;
import org.apache.commons.lang.StringUtils;

public class CountryIdentificationKnowledgeRepository {
    private static final String COUNTRY_IDENTIFICATION_FILE = "countryNames.ser";
    /**
     * Maps a normalized name to its ISO3 code; it is a PatriciaTrie so that prefixMap can serve
     * completions.
     */
    private PatriciaTrie<String> countryIdentifyMap = new PatriciaTrie<String>();
    /**
     * These keys are read only while the singleton is being built.
     */
    private static String productKey = null;
    private static String regionKey = null;

    public static void setRegionProduct(String product, String region) {

        productKey = product;
        regionKey = region;
    }

    private CountryIdentificationKnowledgeRepository() {
        initCountryDictionary();
    }

    private void initCountryDictionary() {
        STimer.push("initCountryDictionary");
        InputStream country_names_identification_is = getCountryIdentificationInputStream();
        initCountryIdentificationKnowledge(country_names_identification_is);
        STimer.pop();
    }

    /**
     * Order: the index's common resource; if absent, the OTHERS_ROOT misc resource when product or
     * region is blank, otherwise the product/region path. If the region file is missing, the
     * OTHERS_ROOT copy is not tried, and the trie stays empty.
     */
    private InputStream getCountryIdentificationInputStream() {
        InputStream country_names_identification_is = KnowledgeUtil.getInstance().loadCommonResourceFromIndex(COUNTRY_IDENTIFICATION_FILE);

        if (country_names_identification_is == null) {
            if (StringUtils.isBlank(productKey) || StringUtils.isBlank(regionKey)) {
                country_names_identification_is = KnowledgeUtil.getInstance().loadMiscResource("OTHERS_ROOT", COUNTRY_IDENTIFICATION_FILE);
            } else {
                String path = KnowledgeUtil.getInstance().getCountryNamesPath(productKey, regionKey);
                country_names_identification_is = KnowledgeUtil.getInstance().loadMiscResourceByPath(path, COUNTRY_IDENTIFICATION_FILE);
            }
        }
        return country_names_identification_is;
    }


    private void initCountryIdentificationKnowledge(InputStream inputStream) {
        if (null == inputStream) {
            SLog.logger.error("No file found: countryNames.ser");
            return;
        }
        ObjectInputStream inObjectStream = null;
        try {
            inObjectStream = new ObjectInputStream(inputStream);
            // Records are (name, code) pairs read until end of file at a record boundary; any
            // other failure is logged, and the names read so far stay in the trie.
            while (true) {
                String countryName;
                try {
                    countryName = inObjectStream.readUTF();
                } catch (EOFException eof) {
                    break;
                }
                String iso3 = inObjectStream.readUTF();

                // Names are stored normalized so that normalized queries match; a repeated
                // normalized name keeps the last code.
                countryIdentifyMap.put(CountryNameNormalizer.normalize(countryName), iso3);
            }
        } catch (Exception e) {
            SLog.logger.error("Failed to read file: countryNames.ser", e);
        } finally {
            if (inObjectStream != null) {
                try {
                    inObjectStream.close();
                } catch (IOException e) {

                }
            }
        }
    }

    public CountryKnowledgeType identifyCountry(String name) {
        if (StringUtils.trimToNull(name) == null) {
            return null;
        }

        // For example, " Germany " becomes "germany" before normalization; a name not in the trie
        // gives null.
        name = name.toLowerCase().trim();

        String isoCode = countryIdentifyMap.get(CountryNameNormalizer.normalize(name));

        if (isoCode == null) {
            return null;
        } else {
            return new CountryKnowledgeType(isoCode);
        }
    }

    private Map<String, String> getPrefixMap(String name) {
        name = CountryNameNormalizer.normalize(name);
        return countryIdentifyMap.prefixMap(name);
    }

    public boolean isCountryName(String name, String langIso) {
        if (StringUtils.isEmpty(name)) {
            return false;
        }
        name = CountryNameNormalizer.normalize(name);
        Map<String, String> prefixMap = getPrefixMap(name);
        // The prefix view holds the exact key only when the whole normalized name is a trie key,
        // so this is an exact-match test.
        if (null != prefixMap && prefixMap.containsKey(name)) {
            if (StringUtils.isEmpty(langIso)) {
                return true;
            }

            String iso3 = prefixMap.get(name);
            // With a language given, the country must also have a display name under that
            // uppercased code; no paired-code retry is made here.
            Map<String, String> countryMap = CountryDisplayKnowledgeRepository.getInstance().getCountryMapByIso(iso3);
            if (null == countryMap) {
                return false;
            }
            return countryMap.containsKey(langIso.toUpperCase());
        }
        return false;
    }

    public List<String> getCountryNamesByPrefix(String prefix, String langIso) {
        List<String> result = new ArrayList<String>();
        if (StringUtils.isEmpty(prefix)) {
            return result;
        }
        prefix = CountryNameNormalizer.normalize(prefix);
        Map<String, String> prefixMap = getPrefixMap(prefix);
        if (null != prefixMap && !prefixMap.isEmpty()) {
            boolean hasLanguage = !StringUtils.isEmpty(langIso);
            // A set is used because several trie names can point to the same country and produce
            // the same display name; output order is the set's.
            Set<String> names = new HashSet<String>();
            Iterator<String> iterator = prefixMap.keySet().iterator();
            while (iterator.hasNext()) {
                String iso3 = prefixMap.get(iterator.next());
                Map<String, String> ctryMap = CountryDisplayKnowledgeRepository.getInstance().getCountryMapByIso(iso3);
                if (null == ctryMap) {
                    continue;
                }
                if (hasLanguage) {
                    String name = ctryMap.get(langIso.toUpperCase());
                    // The trie only selects countries; the returned strings are display names,
                    // kept only if their own normalized form starts with the prefix. A missing
                    // translation normalizes to "" and is dropped.
                    if (StringUtils.startsWith(CountryNameNormalizer.normalize(name), prefix)) {
                        names.add(name);
                    }
                } else {
                    Iterator<String> langIter = ctryMap.keySet().iterator();
                    while (langIter.hasNext()) {
                        String name = ctryMap.get(langIter.next());
                        if (StringUtils.startsWith(CountryNameNormalizer.normalize(name), prefix)) {
                            names.add(name);
                        }
                    }
                }
            }
            result.addAll(names);
            return result;
        }
        return result;
    }

    private static class Holder {
        /**
         * Built on the first getInstance call; class initialization runs once, so the file is read
         * once.
         */
        private static CountryIdentificationKnowledgeRepository instance = new CountryIdentificationKnowledgeRepository();
    }

    public static CountryIdentificationKnowledgeRepository getInstance() {
        return Holder.instance;
    }
}
