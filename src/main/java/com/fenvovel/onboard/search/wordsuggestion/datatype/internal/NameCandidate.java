/*
 * Records one candidate name matched against a query: the query and word it came from, its raw and
 * normalized name, language and country, match and type tags, geohashes, location, source,
 * frequency, scores and a nearby/top/global scope. The no-argument constructor sets every string
 * to empty and every reference except sourceData to a non-null default; toString, hasGeohash and
 * the type predicates rely on this. The copy constructor gives the copy its own location and
 * geohash list but shares sourceData. isPreferred defers to the source data only when it is a
 * DictEntry.
 */
package com.fenvovel.onboard.search.wordsuggestion.datatype.internal;

import com.fenvovel.onboard.commons.datatypes.GeoPoint;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.search.knowledge.geodict.DictEntry;

import java.util.ArrayList;
import java.util.List;

public class NameCandidate {
    private String query;
    private String word;
    private String wordPrefix;
    private String name;
    private String normalizedName;
    private String lang;
    private MatchType matchType;
    private Tag nameType;
    private Tag entityType;
    private String geohash;
    private GeoPoint location;
    private NameSource nameSource;
    private boolean needToUpdateName;
    private List<String> geohashList;
    private String country;
    private Object sourceData;
    /**
     * Zero is treated as unset for display: toString prints freq only when it is non-zero.
     */
    private int freq = 0;
    /**
     * Remains UNKNOWN until one of the three scope setters runs; no method returns it to UNKNOWN.
     */
    private CandidateScope scope = CandidateScope.UNKNOWN;
    private double wordScore = 0;
    private double distanceScore = 0;



    public NameCandidate(){
        query = "";
        word = "";
        wordPrefix = "";
        name = "";
        normalizedName = "";
        lang = "";
        matchType = MatchType.MISMATCH;
        nameType = Tag.UNKNOWN;
        entityType = Tag.UNKNOWN;
        geohash = "";
        location = new GeoPoint();
        nameSource = NameSource.UNKNOWN;
        needToUpdateName = false;
        geohashList = new ArrayList<String>();
        country = "";
        sourceData = null;
    }

    /**
     * Joins the single geohash and then the list entries with commas, adding a comma only once
     * something has been written. Geohash "g1" with list [g2, g3] gives "g1,g2,g3", and an empty
     * geohash with [g2] gives "g2".
     */
    private String getGeohashString() {
        StringBuilder geohashString = new StringBuilder();
        if (!geohash.isEmpty()) {
            geohashString.append(geohash);
        }
        for (String g : geohashList) {
            if (geohashString.length() > 0) {
                geohashString.append(",");
            }
            geohashString.append(g);
        }
        return geohashString.toString();
    }

    /**
     * Produces three bracketed lines: query, word and prefix first, then the name details, then
     * the type, match and source tags.
     */
    @Override
    public String toString(){
        StringBuilder sb = new StringBuilder();
        sb.append("[ ");
        sb.append("query: ").append(query);
        sb.append(" word: ").append(word);
        sb.append(" prefix: ").append(wordPrefix);
        sb.append(" ]").append("\n");
        sb.append("[ ");
        // The normalized name is shown first, followed by "=>" and the raw name when one is set,
        // as in "main st=>Main St".
        sb.append("name: ").append(normalizedName);
        if (!name.isEmpty()) {
            sb.append("=>").append(name);
        }
        sb.append(":");
        // Language and country are upper-cased for display; a missing language prints NONE while a
        // missing country is left out.
        if (lang.isEmpty()) {
            sb.append("NONE");
        }
        else {
            sb.append(lang.toUpperCase());
        }
        if (!country.isEmpty()) {
            sb.append(" country:").append(country.toUpperCase());
        }
        String geohashString = getGeohashString();
        if (!geohashString.isEmpty()) {
            sb.append(" geohash: ").append(geohashString);
        }
        if (freq != 0) {
            sb.append(" freq=").append(freq);
        }
        sb.append(" ]").append("\n");
        sb.append("[ ");
        sb.append("name type:").append(nameType);
        sb.append(" searcher type:").append(entityType);
        sb.append(" match type:").append(matchType);
        sb.append(" source:").append(nameSource);
        sb.append(" ]").append("\n");
        return sb.toString();
    }

    /**
     * Location is rebuilt from lat and lon into a new GeoPoint and geohashList is copied, so
     * changing them on the copy leaves the source intact; sourceData is the same object in both.
     * The source's location and geohashList must be non-null.
     */
    public NameCandidate(NameCandidate item){
        query = item.query;
        word = item.word;
        wordPrefix = item.wordPrefix;
        name = item.name;
        normalizedName = item.normalizedName;
        lang = item.lang;
        matchType = item.matchType;
        nameType = item.nameType;
        entityType = item.entityType;
        geohash = item.geohash;
        location = new GeoPoint();
        location.setLat(item.location.getLat());
        location.setLon(item.location.getLon());
        nameSource = item.nameSource;
        needToUpdateName = item.needToUpdateName;
        geohashList = new ArrayList<String>();
        geohashList.addAll(item.geohashList);
        country = item.country;
        sourceData = item.sourceData;
        freq = item.freq;
        scope = item.scope;
        wordScore = item.wordScore;
        distanceScore = item.distanceScore;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public String getWord() {
        return word;
    }

    public void setWord(String word) {
        this.word = word;
    }

    public String getWordPrefix() {
        return wordPrefix;
    }

    public void setWordPrefix(String wordPrefix) {
        this.wordPrefix = wordPrefix;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNormalizedName() {
        return normalizedName;
    }

    public void setNormalizedName(String normalizedName) {
        this.normalizedName = normalizedName;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public MatchType getMatchType() {
        return matchType;
    }

    public void setMatchType(MatchType matchType) {
        this.matchType = matchType;
    }

    public Tag getNameType() {
        return nameType;
    }

    public void setNameType(Tag nameType) {
        this.nameType = nameType;
    }

    public Tag getEntityType() {
        return entityType;
    }

    public void setEntityType(Tag entityType) {
        this.entityType = entityType;
    }

    /**
     * True only for a non-empty single geohash; entries in geohashList are not considered.
     */
    public boolean hasGeohash(){
        return !geohash.isEmpty();
    }

    public String getGeohash() {
        return geohash;
    }

    public void setGeohash(String geohash) {
        this.geohash = geohash;
    }

    /**
     * Delegates validity to GeoPoint; a fresh candidate holds the new GeoPoint created by the
     * constructor.
     */
    public boolean hasValidLocation(){
        return location.isValid();
    }

    public GeoPoint getLocation() {
        return location;
    }

    public void setLocation(GeoPoint location) {
        this.location = location;
    }

    public NameSource getNameSource() {
        return nameSource;
    }

    public void setNameSource(NameSource nameSource) {
        this.nameSource = nameSource;
    }

    public Object getSourceData() {
        return sourceData;
    }

    public void setSourceData(Object sourceData) {
        this.sourceData = sourceData;
    }

    public boolean needUpdateName() {
        return needToUpdateName;
    }

    public void setNeedUpdateName(boolean needToUpdateName) {
        this.needToUpdateName = needToUpdateName;
    }

    public List<String> getGeohashList() {
        return geohashList;
    }

    public void setGeohashList(List<String> geohashList) {
        this.geohashList = geohashList;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    /**
     * Only a DictEntry source can mark the candidate preferred; null or any other source type
     * gives false.
     */
    public boolean isPreferred() {
        if (sourceData == null) {
            return false;
        }
        else if (sourceData instanceof DictEntry) {
            return ((DictEntry)sourceData).isPreferred();
        }
        else {
            return false;
        }
    }

    public void setFreq(int freq) {
        this.freq = freq;
    }

    public int getFreq() {
        return freq;
    }

    /**
     * Each scope setter overwrites the previous scope, so the last one called wins;
     * setTopCandidate followed by setNearbyCandidate leaves the candidate nearby only.
     */
    public void setNearbyCandidate() {
        this.scope = CandidateScope.NEARBY;
    }

    public void setTopCandidate() {
        this.scope = CandidateScope.TOP;
    }

    public void setGlobalCandidate() {
        this.scope = CandidateScope.GLOBAL;
    }

    /**
     * The scope predicates are mutually exclusive, and all three are false while the scope is
     * still UNKNOWN.
     */
    public boolean isNearbyCandidate() {
        return (scope.equals(CandidateScope.NEARBY) ? true : false);
    }

    public boolean isTopCandidate() {
        return (scope.equals(CandidateScope.TOP) ? true : false);
    }

    public boolean isGlobalCandidate() {
        return (scope.equals(CandidateScope.GLOBAL) ? true : false);
    }

    /**
     * The city, county and locality checks each accept five tag variants: the plain tag plus its
     * PREFERRED, TOP, GLOBAL and P13N forms. nameType must be non-null.
     */
    public boolean isCity() {
        return (nameType.equals(Tag.CITY) || nameType.equals(Tag.PREFERRED_CITY)
                || nameType.equals(Tag.TOP_CITY) || nameType.equals(Tag.GLOBAL_CITY)
                || nameType.equals(Tag.P13N_CITY));
    }

    public boolean isCounty() {
        return (nameType.equals(Tag.COUNTY) || nameType.equals(Tag.PREFERRED_COUNTY)
                || nameType.equals(Tag.TOP_COUNTY) || nameType.equals(Tag.GLOBAL_COUNTY)
                || nameType.equals(Tag.P13N_COUNTY));
    }

    public boolean isLocality() {
        return (nameType.equals(Tag.LOCALITY) || nameType.equals(Tag.PREFERRED_LOCALITY)
                || nameType.equals(Tag.TOP_LOCALITY) || nameType.equals(Tag.GLOBAL_LOCALITY)
                || nameType.equals(Tag.P13N_LOCALITY));
    }

    public double getWordScore() {
        return wordScore;
    }

    public void setWordScore(double wordScore) {
        this.wordScore = wordScore;
    }

    public double getDistanceScore() {
        return distanceScore;
    }

    public void setDistanceScore(double distanceScore) {
        this.distanceScore = distanceScore;
    }


    /**
     * Private, so scope is set only through setNearbyCandidate, setTopCandidate and
     * setGlobalCandidate and read through the matching predicates.
     */
    private enum CandidateScope {
        NEARBY, TOP, GLOBAL, UNKNOWN
    }
}
