/*
 * Gathers the top-scoring hits among an allowed set of documents, and the term queries each such
 * hit matched. Scoring, counting and ranking go to the wrapped TopScoreDocCollector. This class
 * filters each document by its global id and records its matched terms under the area prefix plus
 * that id. setNextReader must run before collect for each segment, because it supplies the docBase
 * that makes ids global.
 */
package org.apache.lucene.search;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.index.AtomicReaderContext;
import org.apache.lucene.index.Term;

public class MatchedTermTopScoreDocCollector extends TopDocsCollector<ScoreDoc>{
	TopScoreDocCollector wrapper;/*由TopScoreDocCollector代理真正的收集过程(score,docID)，该类只负责收集命中词*/
	Map<String, LinkedHashSet<String>> docToWhatTermMatched=new HashMap<String, LinkedHashSet<String>>();	
	Set<String> topDocSet;
	List<Integer> topDocList;
	int docIdBase;
	String area = "";
	
	public MatchedTermTopScoreDocCollector(int numHits, boolean fillFields, Set<String> set) {
		// The parent gets no queue, so every topDocs and hit-count call below is delegated to the
		// wrapper instead.
		super(null);
		if (numHits <= 0) {
		  throw new IllegalArgumentException("numHits must be > 0; please use TotalHitCountCollector if you just need the total hit count");
		}
		wrapper=TopScoreDocCollector.create(numHits, fillFields);
		topDocSet=set;
	}
	public MatchedTermTopScoreDocCollector(int numHits, boolean fillFields, List<Integer> list) {
		super(null);
		if (numHits <= 0) {
		  throw new IllegalArgumentException("numHits must be > 0; please use TotalHitCountCollector if you just need the total hit count");
		}
		wrapper=TopScoreDocCollector.create(numHits, fillFields);
		topDocList=list;
	}
	/**
	 * Changes the keys only for documents collected after this call.
	 */
	public void SetArea(String area){
		this.area=area;
	}
	@Override
	public void collect(int doc) throws IOException {
		// For example, area "A", docBase 100 and doc 5 give the key "A105"; the set must hold keys
		// in this form, while the list holds bare global ids.
		String areaDoc=area+Integer.toString(docIdBase + doc);
		if(((topDocSet!=null&&topDocSet.contains(areaDoc))
				||(topDocList!=null&&topDocList.contains(docIdBase+doc)))){
			wrapper.collect(doc);
			LinkedHashSet<String> whatTermMatched_inner=new LinkedHashSet<String>();
			List<Scorer> allScorerList=new ArrayList<Scorer>();
			collectScorers(wrapper.scorer, allScorerList);
			for(Scorer s:allScorerList){
				// Only term scorers sitting on the current segment-relative doc count; the
				// LinkedHashSet drops the duplicates from collectScorers and keeps first-seen
				// order.
				if(s.docID()==doc&&s.getWeight() instanceof TermQuery.TermWeight){
					Term matchedTerm=((TermQuery)(((TermQuery.TermWeight)(s.getWeight())).getQuery())).getTerm();
					whatTermMatched_inner.add(matchedTerm.field().toString()+":"+matchedTerm.bytes().utf8ToString());
				}
			}
			// A later document with the same key replaces the earlier entry.
			docToWhatTermMatched.put(areaDoc, whatTermMatched_inner);
		}
	}
	@Override
	public boolean acceptsDocsOutOfOrder() {
		return wrapper.acceptsDocsOutOfOrder();
	}
	@Override
	public void setScorer(Scorer scorer) throws IOException{
		wrapper.setScorer(scorer);
	}
	@Override
	public void setNextReader(AtomicReaderContext context) {
		wrapper.setNextReader(context);
		docIdBase=context.docBase;
	}
	
	@Override
	public int getTotalHits() {
		return wrapper.getTotalHits();
	}
	@Override
	public TopDocs topDocs() {
		return wrapper.topDocs();
	}
	@Override
	public TopDocs topDocs(int start) {
		return wrapper.topDocs(start);
	}
	@Override
	public TopDocs topDocs(int start, int howMany) {
		return wrapper.topDocs(start,howMany);
	}
	// Flattens the scorer tree into the list, adding each child both here and in its own recursion
	private void collectScorers(Scorer s, List<Scorer> out) {
	    final Collection<Scorer.ChildScorer> children = s.getChildren();
	    out.add(s);
	    for (Scorer.ChildScorer child : children){
	    	out.add(child.child);
	    	collectScorers(child.child, out);
	    }
	  }
	/**
	 * Returns the live map that collect keeps filling.
	 */
	public Map<String, LinkedHashSet<String>> getDocToWhatTermMatched() {
		return docToWhatTermMatched;
	}
}
