/*
 * Keeps one Lucene reader, searcher and merged Fields per index path in a process-wide map behind
 * a lazily created singleton. Callers run checkSearcherInstance(path) to open an index once, then
 * fetch the reader, searcher or fields for that path.
 */
package com.fenvovel.onboard.index.address.db.admin.cache;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.Fields;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.MultiFields;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.store.FSDirectory;

public class SearcherCache
{

    private static final Logger logger = Logger.getLogger(SearcherCache.class);
    /**
     * Keys of each per-path map; every entry stored by createSearcherInstance holds all three.
     */
    final String KEY_READER = "reader";
    final String KEY_SEARCHER = "searcher";
    final String KEY_MULTIFILED = "multifield";

    static Map<String, Map<String, Object>> caches;

    private SearcherCache()
    {
        // caches is static but assigned here, so it stays null until getInstance first builds the
        // singleton.
        caches = Collections.synchronizedMap(new HashMap<String, Map<String, Object>>());
    }

    public static SearcherCache getInstance()
    {
        synchronized (SearcherCacheHolder.class)
        {
            if (SearcherCacheHolder.instance == null)
            {
                SearcherCacheHolder.instance = new SearcherCache();
            }
        }

        return SearcherCacheHolder.instance;
    }

    /**
     * An IOException is logged and nothing is stored, so contains stays false and a later
     * checkSearcherInstance retries the path.
     */
    public void createSearcherInstance(String path)
    {
        try
        {
            Map<String, Object> subRoot = new HashMap<String, Object>(3);
            DirectoryReader reader = IndexReader.open(FSDirectory.open(new File(path)));
            subRoot.put(KEY_READER, reader);
            subRoot.put(KEY_SEARCHER, new IndexSearcher(reader));
            subRoot.put(KEY_MULTIFILED, MultiFields.getFields(reader));
            caches.put(path, subRoot);
        }
        catch (IOException e)
        {
            logger.error(e.getMessage(), e);
        }
    }

    public boolean contains(String path)
    {
        return caches.containsKey(path);
    }

    public void checkSearcherInstance(String path)
    {
        // Synchronizing on the synchronized-map wrapper shares its internal lock, so the check and
        // the insert act as one step.
        synchronized (caches)
        {
            if (!caches.containsKey(path))
            {
                createSearcherInstance(path);
            }
        }
    }

    public IndexReader getReader(String path)
    {
        // The path must already be cached, for example through checkSearcherInstance.
        return (IndexReader) caches.get(path).get(KEY_READER);
    }

    public IndexSearcher getSearcher(String path)
    {
        // A missing path ends the JVM with status -1 instead of returning null.
        if (caches == null || caches.get(path) == null)
        {
            logger.error("Could not find path : " + path);
            System.exit(-1);
        }
        return (IndexSearcher) caches.get(path).get(KEY_SEARCHER);
    }

    public Fields getMultiFields(String path)
    {
        return (Fields) caches.get(path).get(KEY_MULTIFILED);
    }

    static class SearcherCacheHolder
    {
        static SearcherCache instance = null;
    }

}
