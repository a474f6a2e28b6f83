/*
 * Builds, at construction, a map from a (country, query) pair to an ordered list of rewrites, read
 * from a resource chosen by region; getRewrite then looks up one pair. Each whole line is
 * lowercased before splitting, so stored keys are lowercase and callers must pass a lowercase
 * country and query.
 */
package com.fenvovel.onboard.search.places.config;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.search.commons.util.SearchResourceLoader;

import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.map.MultiKeyMap;
import org.apache.commons.io.LineIterator;
import org.apache.commons.lang.StringUtils;

/**
 * Query rewrites per country, loaded from a tab separated file of query, rewrite and country.
 */
public class QueryRewriteDictionary {

	
    private MultiKeyMap<String ,List<String>> countryQueryRewrite = new MultiKeyMap<String, List<String>>();


    public QueryRewriteDictionary() {
        LineIterator lineIt = null;
        try {
            lineIt = new LineIterator(new InputStreamReader(SearchResourceLoader.getResourceAsStream("search/"+ Region.getCurrentRegion() +"/POIQueryRewrite.txt")));
            while(lineIt.hasNext()) {
                String line = lineIt.nextLine();
                // Commons-lang split merges adjacent tabs and drops empty fields, so a line with
                // an empty column gives fewer than three fields and is skipped.
                String[] fields = StringUtils.split(line.toLowerCase(), '\t');
                if (fields.length != 3) {
                    System.out.println("Faile to load query rewrite "+line);
                    continue;
                }
                String country = fields[2];
                String q = fields[0];
                String name = fields[1];
                // A repeated pair appends to its existing list, which keeps file order; for
                // example, two lines for the same pair give a list of two.
                if (countryQueryRewrite.containsKey(country, q)) {
                    countryQueryRewrite.get(country, q).add(name);
                } else {
                    List<String> rewrites = new ArrayList<String>();
                    rewrites.add(name);
                    countryQueryRewrite.put(country, q, rewrites);
                }

            }

        }finally {
            // The iterator is closed even when reading throws.
            LineIterator.closeQuietly(lineIt);
        }

    }

    /**
     * Returns null when the pair has no entry.
     */
    public List<String> getRewrite(String country,String query)
    {
        return countryQueryRewrite.get(country,query);
    }

}
