/*
 * Gathers matching documents as global doc ids by adding the current segment's docBase to each
 * segment-local id, and throws CollectionTerminatedException once the list has grown past its size
 * cap.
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

public class DocIdsCollector extends Collector{
    private static final int MAX_SIZE = 10000;
    

	public static final int MAX_COMPILE_SIZE = 1000000;
    
    
    protected int docIdBase = 0;
    
	protected List<Integer> ids = new LinkedList<Integer>();
	
	
	private int maxSize= MAX_SIZE;
	
	public DocIdsCollector() {
	}
	
	public DocIdsCollector(int maxSize) {
		// Only values up to 10000 are accepted here; larger values keep the default of 10000,
		// though setMaxSize applies no such cap.
		if(maxSize<=MAX_SIZE) {
			this.maxSize = maxSize;
		}
	}
	
	public void setMaxSize(int maxSize) {
		this.maxSize = maxSize;
	}
	
	@Override
	public boolean acceptsDocsOutOfOrder() {
		return true;
	}

	@Override
	public void collect(int i) throws IOException {
        // The test is <=, so one id past maxSize is stored: with maxSize 2, hits 0, 1 and 2 are
        // added and the fourth hit throws.
        if (ids.size() <= maxSize) {
            ids.add(i+docIdBase);
        } else {
            throw new CollectionTerminatedException();
        }
	}

	@Override
	public void setNextReader(AtomicReaderContext context) throws IOException {
		// This must run before a segment's hits arrive so that collect adds the right base offset.
		this.docIdBase = context.docBase;
	}

	@Override
	public void setScorer(Scorer scorer) throws IOException {
	}


	
	
	public int size() {
		return ids.size();
	}
	
	public List<Integer> getIds(){
		// The caller gets a read-only view of the live list, so it reflects later adds and
		// clear().
		return Collections.unmodifiableList(ids);
	}
	
	
	public void clear(){
		ids.clear();
	}

}
