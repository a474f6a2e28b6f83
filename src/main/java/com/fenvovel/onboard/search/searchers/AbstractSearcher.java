/*
 * Base class for address searchers that share one Lucene IndexSearcher. One constructor takes a
 * list of index areas, and subclasses build the searcher from them. The other takes a single index
 * directory, reads its version, and the default initialize opens that directory. The search
 * methods run the query's Lucene query and load the stored documents. On failure they print the
 * stack trace and return null.
 */
package com.fenvovel.onboard.search.searchers;

import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexArea;
import com.fenvovel.onboard.index.utils.Versions;
import com.fenvovel.onboard.search.address.lucene.AddressSearchQuery;
import com.fenvovel.search.cose.common.utils.lucene.DocIdsCollector;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TimeLimitingCollector;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Counter;

public abstract class AbstractSearcher implements Searcher {
    protected IndexSearcher indexSearcher;
    /**
     * Caps the number of documents returned by both search overloads.
     */
    protected int maxDoc = 100;
    protected File indexFile;
    private String version;
    protected List<IndexArea> areaList;

    public AbstractSearcher(List<IndexArea> areas){
	    this.areaList = areas;
	}
	public AbstractSearcher(File indexFile) {
		this.indexFile=indexFile;
		version = Versions.readVersion(indexFile);
	}

	@Override
	public void initialize() throws IOException {
		// Needs the File constructor; with the area-list constructor indexFile is null unless a
		// subclass overrides this method.
		FSDirectory directory = FSDirectory.open(indexFile);
		STimer.push("Init Searcher ["+getClass().getSimpleName()+"]");
		STimer.info("Path", indexFile);
		STimer.info("FSDirectory", directory.getClass().getSimpleName());
		indexSearcher = new IndexSearcher(DirectoryReader.open(directory));
		STimer.pop();
	}

	@Override
	public void release() {

	}

	public List<Document> search(AddressSearchQuery addressQuery){
		try {
			// Takes the maxDoc highest-scoring hits; an IOException makes the method return null
			// instead of a list.
			TopDocs docs=indexSearcher.search(addressQuery.getLuceneQuery(), maxDoc);
			List<Document> list=new ArrayList<Document>();
			for (ScoreDoc doc : docs.scoreDocs) {
				Document document = indexSearcher.getIndexReader().document(doc.doc);
				list.add(document);
			}
			return list;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	public List<Document> search(AddressSearchQuery addressQuery, long querytimeout){
		try {
			
			DocIdsCollector docIdsCollector = new DocIdsCollector(maxDoc);
			// The clock reports wall-clock milliseconds plus any amount added to it. querytimeout
			// is therefore in milliseconds: with a timeout of 200, a search started at time t is
			// stopped once the clock passes t+200.
			Counter clock = new Counter(){ //the speed of clock is the same with system clock
				long delta = 0;
				@Override
				public long addAndGet(long addValue){
					delta += addValue;
					return get();
				}
				@Override
				public long get(){
					return System.currentTimeMillis() + delta;
				}
			};
			TimeLimitingCollector collector = new TimeLimitingCollector(docIdsCollector, clock, querytimeout);
			indexSearcher.search(addressQuery.getLuceneQuery(), collector);
			List<Document> list=new ArrayList<Document>();
			// Documents come back in the order the collector gathered ids, not by score.
			for(Integer doc : docIdsCollector.getIds()){
				Document document = indexSearcher.getIndexReader().document(doc);
				list.add(document);
			}
			return list;
		} catch (java.lang.Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	public List<Integer> collectAllDocIds(AddressSearchQuery luceneQuery){
		// This collector has no size limit, so every matching id is gathered. If the search
		// throws, the ids gathered before the failure are returned.
		DocIdsCollector collector = new DocIdsCollector();;
		try {
			indexSearcher.search(luceneQuery.getLuceneQuery(), collector);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return collector.getIds();
	}
	
	public Document docId(Integer id) {
		try {
			// Returns null when the stored document cannot be read.
			return indexSearcher.doc(id);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	public IndexSearcher getIndexSearcher() {
        return indexSearcher;
	}

	@Override
	public String getVersion(){
		return version;
	}
}
