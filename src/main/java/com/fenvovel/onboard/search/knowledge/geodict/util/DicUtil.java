/*
 * Static helpers that add or strip a geohash key at the front of a query term and copy a searcher
 * result into a dictionary entry.
 */
package com.fenvovel.onboard.search.knowledge.geodict.util;

import com.fenvovel.onboard.search.knowledge.geodict.DictEntry;
import com.fenvovel.onboard.search.searchers.DicSearcher;

import org.apache.commons.lang.StringUtils;

/**
 * Collection of common utility methods
 *
 */
public class DicUtil {

    /**
     * Returns target unchanged when it does not start with prefix; "u33berlin" with prefix "u33"
     * gives "berlin".
     */
    public static String removeGeoHash(String target,String prefix) {
        return StringUtils.removeStart(target, prefix);
    }

    /**
     * The key goes in front, so "berlin" with key "u33" gives "u33berlin", which removeGeoHash
     * with the same key turns back into "berlin".
     */
    public static String buildLocalQuery(String queryTerm, String geoKey) {
        return geoKey + queryTerm;
    }

    /**
     * Copies the fields one to one: the name becomes the original word and the name type becomes
     * the entry type.
     */
    public static DictEntry convertToDicEntry(DicSearcher.QueryResult result) {
        DictEntry entry = new DictEntry();
        entry.setNormalizedWord(result.getNormalizedName());
        entry.setOriginalWord(result.getName());
        entry.setLang(result.getLang());
        entry.setGeoHash(result.getGeohash());
        entry.setEntryType(result.getNameType());
        entry.setSearcherType(result.getSearcherType());
        entry.setGeohashList(result.getGeohashList());
        entry.setCountry(result.getCountry());
        return entry;
    }
}
