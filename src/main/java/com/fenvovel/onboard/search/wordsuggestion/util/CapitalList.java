/*
 * Loads capital names per country from the search/capital.txt resource into a map keyed by
 * lower-cased ISO3 code, each entry keeping display name, language and normalized name.
 * getInstance loads on first use and again on any call while the map is still empty. Lookups
 * normalize the query with normalize4Query and compare it, exactly or as a prefix, against names
 * stored with normalize4IndexBuilding, optionally restricted to one language with a fallback to
 * the entry tagged "eng". getCityDict exposes the normalized names as one set per country.
 */
package com.fenvovel.onboard.search.wordsuggestion.util;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.search.commons.logging.SLog;
import com.fenvovel.search.commons.util.SearchResourceLoader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 capital names by country and language.

 OS => Okinawa:ja|здар:ru|Naestved:dk|Roskilde:de|bay:zj
 */
public class CapitalList {
    private CapitalList() {}

    private String getCountry(String line) {
        // StringUtils.split treats '=' and '>' as separate delimiter characters and merges
        // adjacent ones, so "OS => ..." yields two parts; a name containing either character
        // changes the count and the line is skipped.
        String[] country2CapDict = StringUtils.split(line, "=>");
        if (country2CapDict.length != 2)
            return null;
        return StringUtils.trim(country2CapDict[0]).toLowerCase(Locale.ROOT);
    }

    private List<CapitalName> getCityNames(String line) {
        List<CapitalName> capitalNameList = new ArrayList<>();

        String[] country2CapDict = StringUtils.split(line, "=>");
        if (country2CapDict.length != 2)
            return capitalNameList;

        String[] cityDict = StringUtils.split(country2CapDict[1].trim(), '|');  //format is: kk:en|东亚:aa

        for (String str : cityDict) {
            String[] cityNameDict = StringUtils.split(StringUtils.trim(str), ':');
            // An entry with no ':' or with more than one, such as "x" in "kk:en|x", gives a length
            // other than 2 and is skipped.
            if (cityNameDict.length != 2)
                continue;
            String name = StringUtils.trim(cityNameDict[0]);
            String lang = StringUtils.trim(cityNameDict[1]);
            if (StringUtils.isEmpty(name) || StringUtils.isEmpty(lang))
                continue;

            //normString is all lower case
            String normName = Util.normalize4IndexBuilding(name);
            lang = lang.toLowerCase();

            CapitalName capitalName = new CapitalName(lang, name, normName);
            capitalNameList.add(capitalName);
        }
        return capitalNameList;
    }

    //<country, list<CapName>>
    private Map<String, List<CapitalName>> capitalByCountry = new HashMap<>();

    private void load() {
        try (InputStream is = SearchResourceLoader.getResourceAsStream(FILE_PATH);
            // Decodes as UTF-8.
            BufferedReader bufRead = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
            String myLine = null;
            while ((myLine = bufRead.readLine()) != null) {
                String country = getCountry(myLine);
                if (null == country)
                    continue;

                List<CapitalName> cityNameList = getCityNames(myLine);
                // A later line for the same country replaces the earlier list through put, while a
                // line with no usable names leaves any earlier entry untouched.
                if(CollectionUtils.isNotEmpty(cityNameList))
                    capitalByCountry.put(country, cityNameList);
            }
            bufRead.close();
            is.close();
        } catch (IOException e) {
            // A read failure is only logged; entries read before it stay in the map, and an empty
            // map makes getInstance try again.
            SLog.logger.error("can't load capital names");
        }
    }

    /**
     * Stored languages were lower-cased at load time, so the requested language is lower-cased too
     * before the exact comparison.
     */
    private boolean languageMatch(CapitalName capitalName, String lang) {
        String langLC = lang.toLowerCase();
        return capitalName.lang.equals(langLC);
    }

    /**
     * Only the tag "eng" counts as English; an entry tagged "en" is never used for the fallback.
     */
    private boolean isEnglishName(CapitalName capitalName) {
        return capitalName.lang.equals("eng");
    }

    /**
     * True when a name in the requested language equals the normalized query, or otherwise when
     * the country's English entry equals it. For example, with entries A:eng and B:fr, asking in
     * "de" for A matches through the English fallback, while asking in "de" for B returns false.
     */
    public boolean isCapital(ACCountry country, String lang, String name) {
        if (null == country || StringUtils.isEmpty(lang) || StringUtils.isEmpty(name))
            return false;

        List<CapitalName> capitalNameList = this.capitalByCountry.get(country.getIso3Name().toLowerCase());
        if (CollectionUtils.isEmpty(capitalNameList))
            return false;

        //normString is all lower case
        String normName = Util.normalize4Query(name);
        // The loop keeps overwriting this, so when several entries are tagged "eng" only the last
        // one serves as the fallback.
        CapitalName ENCapName = null;
        for (CapitalName capName : capitalNameList) {
            if (isEnglishName(capName)) {
                ENCapName = capName;
            }
            if (languageMatch(capName, lang) && StringUtils.equals(capName.normalizedName, normName))
                return true;
        }

        if (null != ENCapName) {
            if (ENCapName.normalizedName.equals(normName))
                return true;
        }
        return false;
    }

    /**
     * Compares the normalized query with every capital name of the country, whatever its language.
     */
    public boolean isCapital(ACCountry country, String name) {
        if (null == country || StringUtils.isEmpty(name))
            return false;

        List<CapitalName> capitalNameList = this.capitalByCountry.get(country.getIso3Name().toLowerCase());
        if (CollectionUtils.isEmpty(capitalNameList))
            return false;

        //normString is all lower case
        String normName = Util.normalize4Query(name);
        for (CapitalName capName : capitalNameList) {
            if (StringUtils.equals(capName.normalizedName, normName))
                return true;
        }
        return false;
    }

    /**
     * Same language-then-English rule as isCapital, but the normalized query only has to be a
     * prefix of the stored normalized name.
     */
    public boolean isCapitalPrefix(ACCountry country, String lang, String name) {
        if (null == country || StringUtils.isEmpty(lang) || StringUtils.isEmpty(name))
            return false;

        List<CapitalName> capitalNameList = this.capitalByCountry.get(country.getIso3Name().toLowerCase());
        if (CollectionUtils.isEmpty(capitalNameList))
            return false;

        //normString is all lower case
        String normName = Util.normalize4Query(name);
        CapitalName ENCapName = null;
        for (CapitalName capName : capitalNameList) {
            if (isEnglishName(capName)) {
                ENCapName = capName;
            }
            if (languageMatch(capName, lang) && StringUtils.startsWith(capName.normalizedName, normName))
                return true;
        }

        if (null != ENCapName) {
            if (StringUtils.startsWith(ENCapName.normalizedName, normName))
                return true;
        }
        return false;
    }

    /**
     * True when the normalized query is a prefix of any of the country's capital names in any
     * language.
     */
    public boolean isCapitalPrefix(ACCountry country, String name) {
        if (null == country || StringUtils.isEmpty(name))
            return false;

        List<CapitalName> capitalNameList = this.capitalByCountry.get(country.getIso3Name().toLowerCase());
        if (CollectionUtils.isEmpty(capitalNameList))
            return false;

        //normString is all lower case
        String normName = Util.normalize4Query(name);

        for (CapitalName capName : capitalNameList) {
            if (StringUtils.startsWith(capName.normalizedName, normName))
                return true;
        }
        return false;
    }

    //name is the prefix, and it's not null.
    public List<String> getCapitalByPrefix(ACCountry country, String lang, String name) {
        // Returns display names, not normalized ones; unlike the other lookups an empty prefix
        // passes this guard, only null is rejected.
        List<String> retList = new ArrayList<>();
        if (null == country || StringUtils.isEmpty(lang) || null == name)
            return retList;

        List<CapitalName> capitalNameList = this.capitalByCountry.get(country.getIso3Name().toLowerCase());
        if (CollectionUtils.isEmpty(capitalNameList))
            return retList;

        //normString is always all lower cases.
        String normName = Util.normalize4Query(name);
        // LinkedHashSet drops repeated display names while keeping the order in which they appear
        // on the country's line.
        Set<String> retUniqueSet = new LinkedHashSet<>();
        CapitalName ENCapName = null;

        //1st pass: match names in the requested language.
        for (CapitalName capName : capitalNameList) {
            if (isEnglishName(capName)) {
                ENCapName = capName;
            }
            if (languageMatch(capName, lang) && StringUtils.startsWith(capName.normalizedName, normName)) {
                retUniqueSet.add(capName.name);
            }
        }

        //2nd pass
        if (retUniqueSet.isEmpty()) {
            //fall back to the English name
            if (null != ENCapName) {
                //normString is all lower cases.
                if (StringUtils.startsWith(ENCapName.normalizedName, normName))
                    retUniqueSet.add(ENCapName.name);
            }
        }
        // The set now holds either requested-language matches or at most the single English
        // fallback name, never both.
        retList.addAll(retUniqueSet);
        return retList;
    }

    /**
     * Builds one set of normalized names per country; the order of the sets follows HashMap
     * iteration and carries no meaning.
     */
    public List<Set<String>> getCityDict() {
        List<Set<String>> cityDict = new ArrayList<>();
        for(Map.Entry<String, List<CapitalName>> entry : capitalByCountry.entrySet()) {
            List<CapitalName> capList = entry.getValue();
            if(CollectionUtils.isNotEmpty(capList)) {
                Set<String> cityDictSet = new HashSet<>();
                for(CapitalName cap : capList)
                    cityDictSet.add(cap.normalizedName);
                cityDict.add(cityDictSet);
            }
        }
        return cityDict;
    }

    /**
     * Synchronized on the class, so concurrent first calls load the file once; when loading leaves
     * the map empty, each later call reads the file again.
     */
    public static synchronized CapitalList getInstance() {
        CapitalList instance = Holder.INSTANCE;

        if(instance.capitalByCountry.isEmpty()) {
            instance.load();
        }
        return instance;
    }

    /**
     * The holder creates the single instance when it is first used; getInstance fills in the data.
     */
    private static class Holder {
        public static final CapitalList INSTANCE = new CapitalList();
    }

    /**
     * One capital entry: lang is lower-cased, name keeps the file spelling for display, and
     * normalizedName is what all matching uses.
     */
    private static class CapitalName {
        private String lang;
        private String name;
        private String normalizedName;
        public CapitalName(String lang, String cityName, String normalizedName) {
            this.lang = lang;
            this.name = cityName;
            this.normalizedName = normalizedName;
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append(name).append(":").append(normalizedName).append(":").append(lang);
            return builder.toString();
        }
    }

    private final static String FILE_PATH = "search/capital.txt";
}
