/*
 * Loads search/metropolis.txt into a map from a lower-cased ISO3 key to that country's lines in
 * file order, each line becoming one group of names with language, display spelling and normalized
 * form. getInstance loads on first use under the instance lock and again while the map is empty.
 * Lookups find a group holding a normalized name, optionally in a given language with a fallback
 * to the group's "eng" entry, collect prefix matches per group, order city names by the index of
 * the group that holds them, and expose each group's normalized names as a set.
 */
package com.fenvovel.onboard.search.wordsuggestion.util;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.search.commons.util.SearchResourceLoader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class MetropolisUtils {
    private MetropolisUtils() {

    }

    private String getCountry(String line) {
        // '=' and '>' are each delimiter characters here and adjacent ones merge; any count other
        // than two parts skips the line.
        String[] country2CapDict = StringUtils.split(line, "=>");
        if (country2CapDict.length != 2)
            return null;
        // Unlike the value, the key is not trimmed, so the text before "=>" must be the bare ISO3
        // code for getMetropolisList to find it.
        return country2CapDict[0].toLowerCase(Locale.ROOT);
    }

    //line is like this
    //AFG=>Herāt:en|Jalālābād:en|گردیز:en|گذرگاهی|Are|Аруба:ru:kp-ru|[C]Керабән
    private String getMetropolisValue(String line) {
        String[] country2CapDict = StringUtils.split(line, "=>");
        if (country2CapDict.length != 2)
            return null;
        return StringUtils.trim(country2CapDict[1]);
    }

    private MetropolisNameList getCityNames(String line) {
        MetropolisNameList metroNameList = new MetropolisNameList();

        String metroValue = getMetropolisValue(line);
        if (null == metroValue)
            return metroNameList;

        String[] cityDict = StringUtils.split(metroValue, "|");
        for (String str : cityDict) {
            // Entries without a language or with more than one ':', like several in the sample
            // above, split into other than two parts and are skipped.
            String[] cityNameDict = StringUtils.split(StringUtils.strip(str), ':');
            if (cityNameDict.length != 2)
                continue;
            String name = cityNameDict[0];
            String lang = cityNameDict[1];

            //trim name and language
            name = StringUtils.trim(name);
            lang = StringUtils.trim(lang).toLowerCase();
            String normName = Util.normalize4IndexBuilding(name);

            // Names that normalize to an empty string are dropped as well, so a group never holds
            // an empty normalized name.
            if (StringUtils.isEmpty(name) || StringUtils.isEmpty(lang) || StringUtils.isEmpty(normName))
                continue;

            //normString is all lower case
            MetropolisName metroName = new MetropolisName(lang, name, normName);
            metroNameList.cityList.add(metroName);
        }
        return metroNameList;
    }

    /**
     * One line of the file; its position in the country's list is the rank that sort uses.
     */
    private static class MetropolisNameList {
        public List<MetropolisName> cityList = new ArrayList<>();
    }

    private static class MetropolisName {
        public String lang;
        public String name;
        public String normalizedName;

        public MetropolisName(String lang, String metroName, String normalizedName) {
            this.lang = lang;
            this.name = metroName;
            this.normalizedName = normalizedName;
        }
    }

    private Map<String, List<MetropolisNameList>> metropolisMap = new LinkedHashMap<>();

    /**
     * A read failure is swallowed; lines read before it stay in the map, and an empty map makes
     * the next getInstance load again.
     */
    private void load() {
        try (InputStream is = SearchResourceLoader.getResourceAsStream(FILE_PATH);
            BufferedReader bufRead = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
            String myLine = null;
            Map<String, Integer> country2Counter = new HashMap<>();
            while ((myLine = bufRead.readLine()) != null) {
                String country = getCountry(myLine);
                if (null == country)
                    continue;

                Integer cnt = country2Counter.get(country);
                if (null == cnt) {
                    cnt = 0;
                    country2Counter.put(country, cnt);
                }
                cnt = cnt + 1;

                // A line with no usable names still adds an empty group, so group indices count
                // every line with a valid key.
                MetropolisNameList metroNameList = getCityNames(myLine);
                List<MetropolisNameList> countryList = metropolisMap.get(country);
                if (null == countryList) {
                    countryList = new ArrayList<>();
                    metropolisMap.put(country, countryList);
                }
                // Lines for the same country append in file order, and metropolisMap is a
                // LinkedHashMap, so both group order and country order follow the file.
                countryList.add(metroNameList);
            }
            bufRead.close();
            is.close();
        } catch (IOException e) {
        }
    }

    public static MetropolisUtils getInstance() {
        MetropolisUtils instance = Holder.INSTANCE;

        // Locking on the singleton lets only one thread load at a time; the emptiness check runs
        // on every call, so a file that yields nothing is reloaded each time.
        synchronized (instance) {
            if (instance.metropolisMap.isEmpty()) {
                instance.load();
            }
        }
        return instance;
    }

    /**
     * Exact match in any language; the query goes through the same index normalization as the
     * stored names.
     */
    private boolean contains(MetropolisNameList metropolisList, String query) {
        String normQuery = Util.normalize4IndexBuilding(query);
        for (MetropolisName metroName : metropolisList.cityList) {
            if (StringUtils.equals(normQuery, metroName.normalizedName))
                return true;
        }
        return false;
    }

    /**
     * A name in the requested language must equal the query; otherwise the group's last "eng"
     * entry is tried. Only "eng" counts, not "en".
     */
    private boolean contains(MetropolisNameList metropolisList, String lang, String query) {
        String normQuery = Util.normalize4IndexBuilding(query);
        lang = lang.toLowerCase();
        MetropolisName ENMetroName = null;
        for (MetropolisName metroName : metropolisList.cityList) {
            if (metroName.lang.equals("eng"))
                ENMetroName = metroName;
            if (StringUtils.equals(lang, metroName.lang) && StringUtils.equals(normQuery, metroName.normalizedName))
                return true;
        }

        if (null != ENMetroName) {
            if (StringUtils.equals(normQuery, ENMetroName.normalizedName))
                return true;
        }
        return false;
    }

    //1. language will be used for first pass to search
    //2. if nothing found, use English name for searching.
    private List<String> getMetroNameListByPrefix(MetropolisNameList metropolisList, String lang, String prefix) {
        // HashSet removes duplicate display names but gives no defined order to the returned list.
        Set<String> retNameSet = new HashSet<>();

        String normQuery = Util.normalize4Query(prefix);
        lang = lang.toLowerCase();
        MetropolisName ENMetroName = null;

        for (MetropolisName metroName : metropolisList.cityList) {
            if (metroName.lang.equals("eng"))
                ENMetroName = metroName;
            if (StringUtils.equals(metroName.lang, lang) && StringUtils.startsWith(metroName.normalizedName, normQuery))
                retNameSet.add(metroName.name);
        }

        if (retNameSet.isEmpty()) {
            if (null != ENMetroName) {
                if (StringUtils.startsWith(ENMetroName.normalizedName, normQuery))
                    retNameSet.add(ENMetroName.name);
            }
        }
        return new ArrayList<>(retNameSet);
    }

    private List<MetropolisNameList> getMetropolisList(ACCountry country) {
        // The map's own list is returned, not a copy; an unknown country gets a fresh empty list.
        List<MetropolisNameList> list = metropolisMap.get(country.getIso3Name().toLowerCase());
        if (list == null)
            return new ArrayList<>();
        return list;
    }

    //sort cities by the position of their metropolis list in the file
    public void sort(ACCountry country, List<String> cityList) {
        // Each name becomes one item per group containing it, scored by group index; names in no
        // group vanish and a name in two groups appears twice. With groups {A}, {B}, {A, C} and
        // input [C, A, Z] the items are (C,2), (A,0), (A,2); the stable sort gives [A, C, A] and Z
        // is dropped.
        if (null == country || CollectionUtils.isEmpty(cityList))
            return;

        List<SortItem> sortedList = new ArrayList<>();
        List<MetropolisNameList> metropolisNameLists = getMetropolisList(country);
        for (String name : cityList) {
            for (int i = 0; i < metropolisNameLists.size(); ++i) {
                if (contains(metropolisNameLists.get(i), name)) {
                    sortedList.add(new SortItem(name, i));
                }
            }
        }
        Collections.sort(sortedList);
        // cityList is rewritten in place, so the caller's own list object holds the result.
        cityList.clear();
        for (SortItem item : sortedList) {
            cityList.add(item.name);
        }
    }

    /**
     * True when any group of the country holds the normalized query in any language.
     */
    public boolean isMetropolis(ACCountry country, String query) {
        if (null == country || StringUtils.isEmpty(query))
            return false;

        List<MetropolisNameList> metropolisNameList = getMetropolisList(country);
        for (MetropolisNameList n : metropolisNameList) {
            if (contains(n, query))
                return true;
        }
        return false;
    }

    //to check by language and name.
    public boolean isMetropolis(ACCountry country, String lang, String query) {
        // Applies the language-then-English check group by group; a match in any one group is
        // enough.
        if (null == country || StringUtils.isEmpty(lang) || StringUtils.isEmpty(query))
            return false;

        List<MetropolisNameList> metropolisNameList = getMetropolisList(country);
        for (MetropolisNameList n : metropolisNameList) {
            if (contains(n, lang, query)) {
                return true;
            }
        }
        return false;
    }

    //every item is a string list which is different from other items
    public List<List<String>> getMetropolisListByPrefix(ACCountry country, String lang, String prefix) {
        // One inner list per group with at least one prefix match, in file order; an empty prefix
        // or language returns an empty list.
        List<List<String>> retList = new ArrayList<>();
        if (null == country || StringUtils.isEmpty(lang) || StringUtils.isEmpty(prefix))
            return retList;

        List<MetropolisNameList> metropolisNameList = getMetropolisList(country);
        for (MetropolisNameList n : metropolisNameList) {
            List<String> partialCandidates = getMetroNameListByPrefix(n, lang, prefix);
            if (!partialCandidates.isEmpty()) {
                retList.add(partialCandidates);
            }
        }
        return retList;
    }

    /**
     * Gives one set of normalized names per non-empty group, with countries and groups in file
     * order.
     */
    public List<Set<String>> getCityDict() {
        List<Set<String>> retCityList = new ArrayList<>();
        Iterator<String> iter = metropolisMap.keySet().iterator();
        while (iter.hasNext()) {
            String key = iter.next();
            List<MetropolisNameList> metroList = metropolisMap.get(key);
            for (MetropolisNameList metroNameList : metroList) {
                if (metroNameList.cityList.isEmpty()) {
                    continue;
                }
                Set<String> singleCityList = new HashSet<>();
                for (MetropolisName metropolisName : metroNameList.cityList) {
                    singleCityList.add(metropolisName.normalizedName);
                }
                retCityList.add(singleCityList);
            }
        }
        return retCityList;
    }

    private static class SortItem implements Comparable<SortItem> {
        public String name;
        public int score;

        public SortItem(String name, int score) {
            this.name = name;
            this.score = score;
        }

        @Override
        public int compareTo(SortItem o) {
            // Scores are group indices, small and non-negative, so the subtraction cannot overflow
            // and orders items ascending by index.
            return (this.score - o.score);
        }
    }

    /**
     * The holder creates the instance on first use; getInstance fills it.
     */
    private static class Holder {
        public static final MetropolisUtils INSTANCE = new MetropolisUtils();
    }

    private final static String FILE_PATH = "search/metropolis.txt";
}
