/*
 * Counts how often given category or chain ids occur across a set of geohash areas by summing
 * per-area distributions stored in the chain index. Both public methods share searchIndex and
 * differ only in which stored field is parsed, CAT_DIST or CHAIN_DIST. The index is reached
 * through the chain searcher from SearcherFactory, so that searcher must be initialized before
 * these calls.
 */
package com.fenvovel.onboard.search.searchers;

import java.io.IOException;
import java.util.HashMap;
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
import org.apache.lucene.search.TopDocs;

public class EntityDistributionSearcher {

    public EntityDistributionSearcher() {

    }

    public Map<Integer, Integer> getCategoryDistr(List<Integer> categoryIds, List<String> geohashes) throws IOException {
        return searchIndex(categoryIds, geohashes, "CAT_DIST");
    }

    public Map<Integer, Integer> getChainDistr(List<Integer> chainIds, List<String> geohashes) throws IOException {
        return searchIndex(chainIds, geohashes, "CHAIN_DIST");
    }

    private Map<Integer, Integer> searchIndex(List<Integer> entityIds, List<String> geohashes, String geohashDistrType) throws IOException {
        BooleanQuery geohashQuery = new BooleanQuery();
        for (String geohash : geohashes) {
            // Only the first four characters of each geohash are matched against GEOHASH_ID, and a
            // shorter string makes substring throw.
            TermQuery term = new TermQuery(new Term("GEOHASH_ID", geohash.substring(0, 4)));
            geohashQuery.add(term, BooleanClause.Occur.SHOULD);
        }
        // Every requested id starts at zero, so ids with no occurrences still appear in the
        // result, and duplicate ids collapse to one key.
        Map<Integer, AtomicInteger> tempMap = new HashMap<>();
        for (Integer entityId : entityIds) {
            tempMap.put(entityId, new AtomicInteger(0));
        }

        IndexSearcher indexSearcher = SearcherFactory.getChainSearcher().getIndexSearcher();
        // Reads as many hits as there are geohashes, but at least one. An empty geohash list
        // builds a clause-less query that matches nothing, so all counts stay at zero.
        TopDocs topDocs = indexSearcher.search(geohashQuery, Math.max(1, geohashes.size()));
        for (ScoreDoc scoreDoc : topDocs.scoreDocs) {
            Document doc = indexSearcher.doc(scoreDoc.doc);
            if (doc != null) {
                String geohashDistrStr = doc.get(geohashDistrType);
                if (geohashDistrStr != null && !geohashDistrStr.equals("")) {
                    // entries look like "id:count;id:count"
                    String[] geohashDistrParts = StringUtils.split(geohashDistrStr, ';');
                    if (geohashDistrParts != null && geohashDistrParts.length != 0) {
                        for (String tokenEntityIdCountStr : geohashDistrParts) {
                            if (tokenEntityIdCountStr != null && !tokenEntityIdCountStr.equals("")) {
                                String[] tuple = StringUtils.split(tokenEntityIdCountStr, ':');
                                // isNumeric accepts only digits, so signed or decimal entries are
                                // skipped, and parts after the second are ignored.
                                if (tuple != null && tuple.length >= 2 && StringUtils.isNumeric(tuple[0]) && StringUtils.isNumeric(tuple[1])) {
                                    int entityId = NumberUtils.toInt(tuple[0]);
                                    int count = NumberUtils.toInt(tuple[1]);
                                    // Counts for ids that were not requested are discarded. For
                                    // example, ids [7, 9] and two matched docs holding "7:3;8:1"
                                    // and "7:2" give {7=5, 9=0}.
                                    if (tempMap.containsKey(entityId)) {
                                        tempMap.get(entityId).addAndGet(count);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Unwraps the counters into plain Integers for the returned map.
        Map<Integer, Integer> geohashDistr = new HashMap<>();
        for (Map.Entry<Integer, AtomicInteger> entry : tempMap.entrySet()) {
            geohashDistr.put(entry.getKey(), entry.getValue().get());
        }
        return geohashDistr;
    }
}
