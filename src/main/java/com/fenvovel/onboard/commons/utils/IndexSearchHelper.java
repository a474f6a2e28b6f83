/*
 * Runs a Lucene query and returns the document ids of every match, which the searcher passes to
 * the collector one by one instead of ranking top hits.
 */
package com.fenvovel.onboard.commons.utils;

import com.fenvovel.search.cose.common.utils.lucene.DocIdsCollector;

import java.io.IOException;
import java.util.Collection;

import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;

public class IndexSearchHelper {

    public static Collection<Integer> retrieveDocIds(IndexSearcher searcher, Query query) throws IOException {
        DocIdsCollector collector = new DocIdsCollector();
        searcher.search(query, collector);
        return collector.getIds();
    }

}
