/*
 * Holds one dictionary match: the normalized and original word, language, geohash, entry and
 * searcher types, match type, country, state, a geohash list and an optional data source. The
 * no-arg constructor sets every string to empty, both tags to UNKNOWN, the match type to MISMATCH
 * and the list to an empty one, so compareTo and toString work on a fresh entry without null
 * checks. The preferred, local, top and global flags come from the data source only when it is a
 * DicSearcher.QueryResult; otherwise they are false. Ordering and equality compare different sets
 * of fields.
 */
package com.fenvovel.onboard.search.knowledge.geodict;

import com.fenvovel.onboard.commons.datatypes.StringMatchType;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.search.searchers.DicSearcher;

import java.util.ArrayList;
import java.util.List;

public class DictEntry implements Comparable<DictEntry> {
    /*
     * Normalized word
     */
    private String normalizedWord;

    /*
     * Original Word
     */
    private String originalWord;

    /*
     * Entry spoken language
     */
    private String lang;

    /*
     * Entry geohash
     */
    private String geoHash;

    /*
     * Entry type
     */
    private Tag entryType;

    /*
     * Type of string match between entry word and queried word
     */
    private StringMatchType matchType;

    /*
     * Type of searcher
     */
    private Tag searcherType;

    /*
     * Country of entry
     */
    private String country;

    /*
     * State code of entry
     */
    private String state;

    /*
     * Entry geohash list order from high to low
     */
    private List<String> geohashList;

    /*
     * Data source for entry, e.g. a DicSearcher.QueryResult
     */
    private Object dataSource;

    /**
     * Returns the data source as a QueryResult, or null when it is absent or of another type.
     * instanceof is already false for null, so the first check only shortcuts.
     */
    private DicSearcher.QueryResult getSearcherQueryResult() {
        if (null == dataSource) {
            return null;
        }
        if (dataSource instanceof DicSearcher.QueryResult) {
            return (DicSearcher.QueryResult) dataSource;
        } else {
            return null;
        }
    }

    /**
     * Copies every field from other. geohashList gets a new ArrayList, so later adds to either
     * entry do not affect the other, but dataSource and the tag references are shared. Throws
     * NullPointerException if other or its geohashList is null.
     */
    public DictEntry(DictEntry other) {
        normalizedWord = other.normalizedWord;
        originalWord = other.originalWord;
        lang = other.lang;
        geoHash = other.geoHash;
        entryType = other.entryType;
        matchType = other.matchType;
        searcherType = other.searcherType;
        country = other.country;
        state = other.state;
        geohashList = new ArrayList<String>(other.geohashList);
        dataSource = other.dataSource;
    }

    public DictEntry() {
        // Initialize the self contained data structure to guarantee safety for
        // later use.
        normalizedWord = "";
        originalWord = "";
        lang = "";
        geoHash = "";
        entryType = Tag.UNKNOWN;
        matchType = StringMatchType.MISMATCH;
        searcherType = Tag.UNKNOWN;
        country = "";
        state = "";
        // dataSource stays null, so every flag method below returns false until a data source is
        // set.
        geohashList = new ArrayList<String>();
    }

    /**
     * Repeats the type test of getSearcherQueryResult inline; returns false when the data source
     * is null or not a QueryResult.
     */
    public boolean isPreferred() {
        if (null == dataSource) {
            return false;
        }
        if (dataSource instanceof DicSearcher.QueryResult) {
            return ((DicSearcher.QueryResult) dataSource).isPreferred();
        } else {
            return false;
        }
    }

    /**
     * The local, top and global flags each delegate to the wrapped QueryResult and return false
     * without one. An entry with no data source, or a data source of another kind, counts as none
     * of them.
     */
    public boolean isLocalResult() {
        DicSearcher.QueryResult queryResult = getSearcherQueryResult();
        if (null == queryResult) {
            return false;
        }
        return queryResult.isLocalResult();
    }

    public boolean isTopResult() {
        DicSearcher.QueryResult queryResult = getSearcherQueryResult();
        if (null == queryResult) {
            return false;
        }
        return queryResult.isTopResult();
    }

    public boolean isGlobalResult() {
        DicSearcher.QueryResult queryResult = getSearcherQueryResult();
        if (null == queryResult) {
            return false;
        }
        return queryResult.isGlobalResult();
    }

    public String getNormalizedWord() {
        return normalizedWord;
    }

    /**
     * Setters store the value as given, null included. A null string makes compareTo throw
     * NullPointerException, although equals and hashCode handle nulls.
     */
    public void setNormalizedWord(String normalizedWord) {
        this.normalizedWord = normalizedWord;
    }

    public String getOriginalWord() {
        return originalWord;
    }

    public void setOriginalWord(String originalWord) {
        this.originalWord = originalWord;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public String getGeoHash() {
        return geoHash;
    }

    public void setGeoHash(String geoHash) {
        this.geoHash = geoHash;
    }

    public Tag getEntryType() {
        return entryType;
    }

    public void setEntryType(Tag entryType) {
        this.entryType = entryType;
    }

    public Tag getSearcherType() {
        return searcherType;
    }

    public void setSearcherType(Tag searcherType) {
        this.searcherType = searcherType;
    }

    public void setMatchType(StringMatchType matchType) {
        this.matchType = matchType;
    }

    public StringMatchType getMatchType() {
        return matchType;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public List<String> getGeohashList() {
        return geohashList;
    }

    /**
     * Stores the caller's list itself, so later changes to that list show through this entry; only
     * the copy constructor makes a separate list.
     */
    public void setGeohashList(List<String> geohashList) {
        this.geohashList = geohashList;
    }

    public Object getDataSource() {
        return dataSource;
    }

    /**
     * Any object is accepted, but only a DicSearcher.QueryResult drives the flag methods above.
     * The object also takes part in equals, hashCode and toString.
     */
    public void setDataSource(Object dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * Orders by entry type, then match type, language, geohash, normalized word, original word,
     * country and state, and returns the first nonzero comparison. For example, two entries that
     * match on both types but have languages "de" and "en" order by "de".compareTo("en"), which is
     * negative, so the "de" entry sorts first. searcherType, geohashList and dataSource are
     * ignored, so compareTo can return 0 for entries that equals tells apart; a sorted set would
     * keep only one of them.
     */
    @Override
    public int compareTo(DictEntry other) {
        // Identity shortcut; the field chain below would also end at 0.
        if (this == other) {
            return 0;
        }

        int result = entryType.compareTo(other.entryType);

        if (0 != result) {
            return result;
        }

        result = matchType.compareTo(other.matchType);

        if (0 != result) {
            return result;
        }

        result = lang.compareTo(other.lang);

        if (0 != result) {
            return result;
        }

        result = geoHash.compareTo(other.geoHash);

        if (0 != result) {
            return result;
        }

        result = normalizedWord.compareTo(other.normalizedWord);

        if (0 != result) {
            return result;
        }

        result = originalWord.compareTo(other.originalWord);

        if (0 != result) {
            return result;
        }

        result = country.compareTo(other.country);

        if (0 != result) {
            return result;
        }

        result = state.compareTo(other.state);

        if (0 != result) {
            return result;
        }

        return 0;
    }

    /**
     * Includes the original word only when it is non-empty, and appends the data source on a new
     * line when one is set. Calls isEmpty or toString on originalWord, entryType and matchType, so
     * those must be non-null.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Normalized word: ").append(normalizedWord).append("; ");
        if (!originalWord.isEmpty()) {
            builder.append(" Original word: ").append(originalWord).append("; ");
        }
        builder.append(" Language: ").append(lang).append("; ");
        builder.append(" Geohash: ").append(geoHash).append("; ");
        builder.append(" Type: ").append(entryType.toString()).append("; ");
        builder.append(" String match type: ").append(matchType.toString()).append(";");
        builder.append(" Country: ").append(country).append(";");
        builder.append(" State: ").append(state).append(";");
        builder.append(" GeohashList: ").append(geohashList).append("");
        if (null != dataSource) {
            builder.append("\n").append(dataSource.toString());
        }
        return builder.toString();
    }

    /**
     * Combines ten fields with the multiply-by-31 scheme, counting null as 0. These are exactly
     * the fields equals compares, with searcherType left out of both, so equal entries get equal
     * hash codes.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((country == null) ? 0 : country.hashCode());
        result = prime * result + ((dataSource == null) ? 0 : dataSource.hashCode());
        result = prime * result + ((geoHash == null) ? 0 : geoHash.hashCode());
        result = prime * result + ((geohashList == null) ? 0 : geohashList.hashCode());
        result = prime * result + ((lang == null) ? 0 : lang.hashCode());
        result = prime * result + ((matchType == null) ? 0 : matchType.hashCode());
        result = prime * result + ((normalizedWord == null) ? 0 : normalizedWord.hashCode());
        result = prime * result + ((originalWord == null) ? 0 : originalWord.hashCode());
        result = prime * result + ((state == null) ? 0 : state.hashCode());
        result = prime * result + ((entryType == null) ? 0 : entryType.hashCode());
        return result;
    }

    /**
     * Requires the exact same runtime class, so a subclass instance never equals a plain
     * DictEntry. matchType and entryType are compared by reference; the other fields use null-safe
     * equals, and searcherType is not compared.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        DictEntry other = (DictEntry) obj;
        if (country == null) {
            if (other.country != null) {
                return false;
            }
        } else if (!country.equals(other.country)) {
            return false;
        }
        if (dataSource == null) {
            if (other.dataSource != null) {
                return false;
            }
        } else if (!dataSource.equals(other.dataSource)) {
            return false;
        }
        if (geoHash == null) {
            if (other.geoHash != null) {
                return false;
            }
        } else if (!geoHash.equals(other.geoHash)) {
            return false;
        }
        if (geohashList == null) {
            if (other.geohashList != null) {
                return false;
            }
        } else if (!geohashList.equals(other.geohashList)) {
            return false;
        }
        if (lang == null) {
            if (other.lang != null) {
                return false;
            }
        } else if (!lang.equals(other.lang)) {
            return false;
        }
        if (matchType != other.matchType) {
            return false;
        }
        if (normalizedWord == null) {
            if (other.normalizedWord != null) {
                return false;
            }
        } else if (!normalizedWord.equals(other.normalizedWord)) {
            return false;
        }
        if (originalWord == null) {
            if (other.originalWord != null) {
                return false;
            }
        } else if (!originalWord.equals(other.originalWord)) {
            return false;
        }
        if (state == null) {
            if (other.state != null) {
                return false;
            }
        } else if (!state.equals(other.state)) {
            return false;
        }
        if (entryType != other.entryType) {
            return false;
        }
        return true;
    }
}
