/*
 * Runs a Lucene query through a searcher and either reports whether any document matches or counts
 * the matches. Both methods pass IOException from the search to the caller.
 */
package com.fenvovel.query.knowledge.cqu;

import com.fenvovel.search.cose.common.utils.lucene.ExistsCollector;

import java.io.IOException;

import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TotalHitCountCollector;

public class ValidatorHelper {

    public static boolean hasHit(IndexSearcher searcher, Query query) throws IOException {
        ExistsCollector collector = new ExistsCollector();

        searcher.search(query, collector);

        if (collector.exists()) {
            return true;
        } else {
            return false;
        }
    }

    public static int hitNum(IndexSearcher searcher, Query query, int limit) throws IOException {
        TotalHitCountCollector collector = new TotalHitCountCollector();
        // TotalHitCountCollector counts every matching document without keeping documents or
        // scores.
        searcher.search(query, collector);

        return collector.getTotalHits();
    }
}
