/*
 * Builds a two-key lookup from (country, query) to a list of rewritten queries, read when the
 * object is constructed from a tab-separated resource in the current region's search folder. Each
 * line has the columns query, rewrite, country and is lowercased with the root locale before
 * splitting, so every stored key is lowercase. getRewrite only reads the map and does not
 * lowercase its arguments, so callers must pass lowercase country and query to get a match.
 */
package com.fenvovel.onboard.search.places.config;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.search.commons.util.SearchResourceLoader;

import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.collections4.map.MultiKeyMap;
import org.apache.commons.io.LineIterator;
import org.apache.commons.lang.StringUtils;

/**
 * QueryRewriteDictionary loads the query alias/mapping for poi searcher
 *
 *
 */
public class QueryRewriteDictionary {
    /**
     * Keyed by (country, query) in that order; each list holds the rewrites in file order.
     */
    private MultiKeyMap<String, List<String>> countryQueryRewrite;


    public QueryRewriteDictionary() {
        countryQueryRewrite = new MultiKeyMap<String, List<String>>();

        LineIterator queryIt = null;
        try {
            // The reader is built without a charset, so the file is decoded with the platform
            // default charset.
            queryIt = new LineIterator(new InputStreamReader(
                    SearchResourceLoader.getResourceAsStream("search/" + Region.getCurrentRegion() + "/"+ "POIQueryRewrite.txt")
                    ));

            while(queryIt.hasNext()) {
                String queryLine = queryIt.nextLine();
                String[] parts = StringUtils.split(queryLine.toLowerCase(Locale.ROOT), '\t');
                // For example "coffee\tcafe\tus" gives three parts. StringUtils.split merges
                // adjacent tabs, so an empty column reduces the count, and the line is printed and
                // skipped.
                if (parts.length != 3) {
                    System.out.println("Faile to load query rewrite " + queryLine);
                    continue;
                }
                String country = parts[2];
                String query = parts[0];
                String rewritten = parts[1];
                // A second line with the same query and country appends to the existing list, so
                // identical lines produce repeated rewrites.
                if (countryQueryRewrite.containsKey(country, query)) {
                    List<String> rewrittenList = countryQueryRewrite.get(country, query);
                    rewrittenList.add(rewritten);
                } else {
                    List<String> rewrittenList = new ArrayList<String>();
                    rewrittenList.add(rewritten);
                    countryQueryRewrite.put(country, query, rewrittenList);
                }
            }
        } finally {
            // Runs even if reading throws, and accepts a null iterator when construction failed.
            LineIterator.closeQuietly(queryIt);
        }
    }

    /**
     * Get the list of rewrite from region and query
     * @param region the region
     * @param query the query
     * @return the list of rewrite
     */
    public List<String> getRewrite(String region, String query) {
        // Returns null when the pair is absent, and otherwise returns the stored list itself, so a
        // caller that changes it changes the dictionary.
        return countryQueryRewrite.get(region, query);
    }

}
