/*
 * Sums per-id counts stored in the chain searcher's index for the four-character geohash cells
 * covering a list of geohashes. getCategoryDistr and getChainDistr differ only in which stored
 * field they read, "CAT_DIST" or "CHAIN_DIST". searchIndex builds an OR query on "GEOHASH_ID",
 * parses each hit's "id:count;id:count" value and adds up the counts of the requested ids.
 */
package com.fenvovel.onboard.search.searchers;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;

/**
 * To get category & chain distribution for every fixed geohash cell whose length is 4.
 */
public class EntityDistributionSearcher {

    /**
     * To get category distribution.
     *
     * @param categoryIds the category id
     * @param geohashList the geohash list
     * @return the category distribution
     */
    public Map<Integer, Integer> getCategoryDistr(List<Integer> categoryIds, List<String> geohashList) throws IOException {
        return searchIndex(categoryIds, geohashList, "CAT_DIST");
    }

    /**
     * To get chain distribution.
     *
     * @param chainIds    the chain id
     * @param geohashList the geohash list
     * @return the chain distribution
     */
    public Map<Integer, Integer> getChainDistr(List<Integer> chainIds, List<String> geohashList) throws IOException {
        return searchIndex(chainIds, geohashList, "CHAIN_DIST");
    }

    /**
     * To search in index.
     *
     * @param keys    the key ids
     * @param geohashList the geohash list
     * @param fieldName   field name
     * @return distribution map with the input ids
     */
    private Map<Integer, Integer> searchIndex(List<Integer> keys, List<String> geohashList, String fieldName) throws IOException {
        BooleanQuery query = new BooleanQuery();

        // Truncates each geohash to four characters and drops duplicates in first-seen order, e.g.
        // "wx4g0b", "wx4g1c", "wx4e2d" give "wx4g" and "wx4e"; a geohash shorter than four
        // characters makes substring throw.
        LinkedHashSet<String> geohashSet = new LinkedHashSet<>();
        for (String geohash : geohashList) {
            String tmpGeoHash = geohash.substring(0, 4);
            geohashSet.add(tmpGeoHash);
        }

        for (String tmpGeoHash : geohashSet) {
            query.add(new TermQuery(new Term("GEOHASH_ID", tmpGeoHash.substring(0, 4))), BooleanClause.Occur.SHOULD);
        }

        // Every requested id starts at zero, so the result holds an entry for each distinct key
        // even when no cell mentions it; duplicate keys collapse to one entry.
        Map<Integer, AtomicInteger> resultMap = new HashMap<>();
        for (Integer key : keys) {
            resultMap.put(key, new AtomicInteger(0));
        }

        IndexSearcher searcher = SearcherFactory.getChainSearcher().getIndexSearcher();
        // The hit limit is the number of input geohashes before deduplication, with a minimum of
        // 1.
        ScoreDoc[] stations = searcher.search(query, Math.max(1, geohashList.size())).scoreDocs;
        for (ScoreDoc onestation : stations) {
            Document doc = searcher.doc(onestation.doc);
            if (doc == null) {
                continue;
            }

            String value = doc.get(fieldName);
            if (value == null || value.equals("")) {
                continue;
            }

            // A value like "12:5;30:2" adds 5 to id 12 and 2 to id 30; pairs with a non-numeric
            // part, a missing count or an id that was not requested are skipped.
            String[] splits = StringUtils.split(value, ';');
            if (splits == null || splits.length == 0) {
                continue;
            }

            for (String split : splits) {
                if (split == null || split.equals("")) {
                    continue;
                }

                // id:distr
                String[] idDistrStrs = StringUtils.split(split, ':');
                if (idDistrStrs == null || idDistrStrs.length < 2) {
                    continue;
                }

                if (!StringUtils.isNumeric(idDistrStrs[0]) || !StringUtils.isNumeric(idDistrStrs[1])) {
                    continue;
                }

                // NumberUtils.toInt returns 0 when a digit string does not fit in an int, so such
                // an id or count is read as 0.
                int id = NumberUtils.toInt(idDistrStrs[0]);
                int distrCount = NumberUtils.toInt(idDistrStrs[1]);

                if (resultMap.containsKey(id)) {
                    AtomicInteger ai = resultMap.get(id);
                    ai.addAndGet(distrCount);
                }
            }
        }

        // Copies the totals into plain Integers for the caller.
        Map<Integer, Integer> result = new HashMap<>();
        for (Map.Entry<Integer, AtomicInteger> entry : resultMap.entrySet()) {
            result.put(entry.getKey(), entry.getValue().get());
        }

        return result;
    }
}
