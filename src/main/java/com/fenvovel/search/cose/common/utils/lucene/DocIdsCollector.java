/*
 * Gathers global Lucene document ids of hits into a list, up to a size cap: each per-segment doc
 * number is offset by the segment base from setNextReader, and once the cap is reached collect
 * throws CollectionTerminatedException.
 */
package com.fenvovel.search.cose.common.utils.lucene;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.apache.lucene.index.AtomicReaderContext;
import org.apache.lucene.search.CollectionTerminatedException;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.Scorer;

public class DocIdsCollector extends Collector {

    private static final int MAX_SIZE = 10000;
    public static final int MAX_COMPILE_SIZE = 1000000;

    protected int docIdBase = 0;
    protected List<Integer> ids = new LinkedList<Integer>();

    private int maxSize = MAX_SIZE;

    public DocIdsCollector() {

    }

    /**
     * Any value up to 10000 is taken, including zero or negatives, which make the first hit throw.
     */
    public DocIdsCollector(int maxSize) {
        // values above the default limit are ignored
        if (maxSize <= MAX_SIZE) {
            this.maxSize = maxSize;
        }
    }

    public void setMaxSize(int maxSize) {
        this.maxSize = maxSize;
    }

    public int getMaxSize() {
       return this.maxSize;
    }

    @Override
    public boolean acceptsDocsOutOfOrder() {
        return true;
    }

    @Override
    public void collect(int doc) throws IOException {
        if (ids.size() < maxSize) {
            // Example: doc 3 in a segment whose docBase is 500 is stored as 503.
            ids.add(Integer.valueOf(docIdBase + doc));
        } else {
            // The list stays full, so every later segment also ends on its first hit.
            throw new CollectionTerminatedException();
        }
    }

    @Override
    public void setNextReader(AtomicReaderContext reader) throws IOException {
        docIdBase = reader.docBase;
    }

    @Override
    public void setScorer(Scorer scorer) throws IOException {

    }

    public int size() {
        return ids.size();
    }

    public List<Integer> getIds() {
        return Collections.unmodifiableList(ids);
    }

    public void clear() {
        ids.clear();
    }
}
