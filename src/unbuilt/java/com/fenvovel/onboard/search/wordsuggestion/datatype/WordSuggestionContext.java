/*
 * Carries the working state of one word-suggestion request: the parsed query, a timer built from
 * the given time-out, language and geohash lists, word sets grouped by key and pattern-candidate
 * lists grouped by id. Both maps are LinkedHashMaps, so their keys come back in first-insertion
 * order. The get-or-create accessors register an empty collection on first use, so whatever a
 * caller adds to the returned set or list is visible through the context.
 */
package com.fenvovel.onboard.search.wordsuggestion.datatype;

import com.fenvovel.onboard.commons.datatypes.GeoPoint;
import com.fenvovel.onboard.commons.utils.GeohashHelper;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.WSPatternCandidate;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.WSQuery;
import com.fenvovel.onboard.search.wordsuggestion.util.GeoHashSorter;
import com.fenvovel.onboard.search.wordsuggestion.util.WSTimer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Context for each word suggestion candidate retriever
 */
public class WordSuggestionContext {

    private static final int DEFAULT_NAME_LIMIT = 1;

    private WSQuery query = new WSQuery();
    private List<String> geoHashList = new ArrayList<>();
    private List<String> langList = new ArrayList<>();

    private Map<String,List<WSPatternCandidate>> patternCandidateMap;
    private Map<String, Set<String>> wordMap = new LinkedHashMap<>();
    private GeoPoint adminCenter;
    private WSTimer timer = null;

    /**
     * The timer is created from timeOut here, and isTimeOut and getTimer both go through this one
     * instance.
     */
    public WordSuggestionContext(long timeOut) {
        patternCandidateMap = new LinkedHashMap<>();
        timer = new WSTimer(timeOut);
        adminCenter = new GeoPoint();
    }
    /**
     * Counts distinct words across all keys, so {a,b} under one key and {b,c} under another give
     * 3, not 4.
     */
    public int getWordCount() {
        Set<String> wordSet = new HashSet<>();
        for ( Set<String> words: wordMap.values() ) {
            for ( String w : words ) {
                wordSet.add(w);
            }
        }
        return wordSet.size();
    }
    public GeoPoint getAdminCenter() { return adminCenter; }
    public void setAdminCenter(GeoPoint adminCenter) { this.adminCenter = adminCenter; }

    public WSQuery getQuery() { return query; }
    public void setQuery(WSQuery query) { this.query = query; }
    public boolean isTimeOut() { return timer.isTimeOut(); }
    public WSTimer getTimer() { return timer; }

    public List<String> getLangList() { return langList; }
    public void addLanguage(String lang) { langList.add(lang); }
    public void addLanguages(List<String> langs) {
        for (String lang:langs) {
            addLanguage(lang);
        }
    }

    /**
     * Returns the constant 1 whatever the request holds.
     */
    public int getNameLimit() { return DEFAULT_NAME_LIMIT; }

    public void addGeoHash(String geoHash) { geoHashList.add(geoHash); }
    public List<String> getGeoHashList() { return geoHashList; }
    /**
     * Treats the first geohash added as the closest, so they must be added nearest first. Returns
     * "" when none were added.
     */
    public String getClosestGeoHash() {
        if (!geoHashList.isEmpty()) {
            return geoHashList.get(0);
        }
        return "";
    }

    public Set<String> getWordSet(String key) {
        Set<String> wordSet = wordMap.get(key);
        if (null == wordSet) {
            wordSet = new HashSet();
            wordMap.put(key,wordSet);
        }
        return wordSet;
    }
    /**
     * When the key is new, the given set itself is stored, so later additions under that key also
     * change the caller's set. Otherwise its words are merged into the existing set.
     */
    public void addWordSet(String key, Set<String> wordSet) {
        Set<String> ws = wordMap.get(key);
        if (null == ws) {
            wordMap.put(key,wordSet);
        } else {
            ws.addAll(wordSet);
        }
    }

    public Set<String> getKeySetOfPatternCandidateMap() {
        return patternCandidateMap.keySet();
    }

    public List<WSPatternCandidate> getPatternCandidateList(String id) {
        List<WSPatternCandidate> candidateList = patternCandidateMap.get(id);
        if (null == candidateList) {
            candidateList = new ArrayList<>();
            patternCandidateMap.put(id,candidateList);
        }
        return candidateList;
    }

    /**
     * Same ownership as addWordSet: a new id stores the caller's list itself, and an existing id
     * gets the elements appended.
     */
    public void addPatternCandidateList(String id, List<WSPatternCandidate> candidateList) {
        List<WSPatternCandidate> candidates = patternCandidateMap.get(id);
        if (null == candidates) {
            patternCandidateMap.put(id,candidateList);
        } else {
            candidates.addAll(candidateList);
        }
    }

    /**
     * Asks GeohashHelper for the cells adjacent to referPoint, passing 4 as the last argument,
     * then sorts them with a GeoHashSorter built around the same point. The sorted list is only
     * returned and is never added to geoHashList.
     */
    public List<String> getGeoHashList(GeoPoint referPoint) {
        List<String> allGeoHash =
                GeohashHelper.getAdjacentGeohashes(referPoint.getLat(),referPoint.getLon(),4);
        GeoHashSorter sorter = new GeoHashSorter(referPoint);
        return sorter.sort(allGeoHash);
    }
}
