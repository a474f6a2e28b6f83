package com.fenvovel.search.cose.common.utils.lucene;

import java.io.IOException;

import org.apache.lucene.index.AtomicReaderContext;
import org.apache.lucene.search.CollectionTerminatedException;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.Scorer;

/**
 * Tells whether a query matches any document at all. Scoring of a segment stops at its first
 * match.
 */
public class ExistsCollector extends Collector
{
    private boolean exists = false;

    public boolean exists()
    {
        return exists;
    }

    @Override
    public void setScorer(Scorer scorer) throws IOException
    {
        // scores are not needed
    }

    @Override
    public void collect(int doc) throws IOException
    {
        exists = true;
        // the searcher catches this and goes on with the next segment
        throw new CollectionTerminatedException();
    }

    @Override
    public void setNextReader(AtomicReaderContext context) throws IOException
    {
    }

    @Override
    public boolean acceptsDocsOutOfOrder()
    {
        return true;
    }
}
