/*
 * Process-wide registry that maps string keys to Lucene IndexSearchers through one eagerly created
 * instance. Puts, gets and removes go through a synchronized map. getIndexSearcherMap returns a
 * read-only view that reflects later changes rather than a snapshot.
 */
package com.fenvovel.onboard.search.searchers;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.search.IndexSearcher;

public class IndexSearcherRepository {
    private static IndexSearcherRepository instance = new IndexSearcherRepository();
    private Map<String, IndexSearcher> searchers = Collections.synchronizedMap(new HashMap<String, IndexSearcher>());

    public static IndexSearcherRepository getInstance() {
        return instance;
    }

    private IndexSearcherRepository() {
    }

    public IndexSearcher getSearcher(String key) {
        return searchers.get(key);
    }

    public void removeSearcher(String key) {
        searchers.remove(key);
    }

    public void setSearcher(String key, IndexSearcher searcher) {
        searchers.put(key, searcher);
    }

    public Map<String, IndexSearcher> getIndexSearcherMap() {
        return Collections.unmodifiableMap(searchers);
    }
}
