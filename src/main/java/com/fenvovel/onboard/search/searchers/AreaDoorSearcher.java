/*
 * Finds door documents in per-area Lucene indexes by their indexed ID and records the matching
 * Lucene doc numbers per ID in the shared DocCache.tngeoid2doordoc map. initialize maps each area
 * to its index directory in searcherPathMap, and getSearcher supplies the per-area searcher used
 * by the lookups. getDoorDoc fetches the documents for one ID, while cacheDoorDocs runs one OR
 * query over a batch of IDs and caches only doc numbers.
 */
package com.fenvovel.onboard.search.searchers;

import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexArea;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;

public class AreaDoorSearcher extends AbstractAreaDoorSearcher

{

	
	
	/**
	 * These field sets limit which stored fields searcher.doc loads for each hit.
	 */
	private static Set<String>  FIELD_ID = new HashSet<>(Arrays.asList(AddressSchema.STR_INDEXED_ID.getField())); 
	
	//INDEXED_ID & STORED_LATLON & version
	private static Set<String> FIELD_ID_AND_LATLON_AND_VERSION=new HashSet<>(Arrays.asList(AddressSchema.STR_INDEXED_ID.getField(),AddressSchema.STR_STORED_LATLON.getField(),"version")); 
	
	public AreaDoorSearcher(List<IndexArea> areaList) {
		super(areaList);
	}

	@Override
	public void initialize() throws IOException {
		// A null or empty list leaves searcherPathMap unchanged.
		if(CollectionUtils.isEmpty(areaList))
		{
		   return;
		}
		for(IndexArea area:areaList)
		{
			File dataDir=new File(area.getIndexPath());
			searcherPathMap.put(area, dataDir);
			
		}
		
		
	}
	public   List<Document> getDoorDoc(String tnGeoID,IndexArea area,boolean full_doc)
	{
		ArrayList<Document> rt=new ArrayList<Document>();
		try {
			IndexSearcher searcher=getSearcher(area);
			// An area with no searcher gives an empty list instead of failing.
			if(searcher==null)
			{
				return rt;
			}
			return searchDoorDocs(tnGeoID, searcher,full_doc);

		
			
		} catch (IOException e) {
			// The IOException is swallowed, so the caller gets an empty list that looks the same
			// as no match.
			e.printStackTrace();
			
		}
		
		return rt;
		
	}
	
	public void cacheDoorDocs(String[] tngeoids, IndexArea area) throws IOException{
		Map<String, List<Integer>> tempMap = new HashMap<String, List<Integer>>();
		IndexSearcher searcher=getSearcher(area);
		// The hit cap is twice the number of IDs over the whole batch, so 5 IDs fetch at most 10
		// docs and some IDs may keep fewer docs than they have.
		int count = tngeoids.length*2;
		if(searcher!=null)
		{
			Query query = buildIdQuery(tngeoids);
			TopDocs topDocs=searcher.search(query,count);
			
			ScoreDoc[] scoreDocs =topDocs.scoreDocs;
			for (ScoreDoc scoreDoc : scoreDocs) {
				String tngeoid=searcher.doc(scoreDoc.doc,FIELD_ID).get(AddressSchema.STR_INDEXED_ID.getField());
				List<Integer> docList = tempMap.get(tngeoid);
				if(docList == null){
					docList = new ArrayList<Integer>();
					tempMap.put(tngeoid, docList);
				}
				docList.add(scoreDoc.doc);
			}
		}
		
		// putAll replaces earlier entries for the same IDs, and it still runs when the searcher is
		// null, adding nothing.
		DocCache.tngeoid2doordoc.putAll(tempMap);
	}
	
	private Query buildIdQuery(String[] tngeoids) {
		BooleanQuery query = new BooleanQuery();
		
		for (String tngeoid : tngeoids) {
			// Empty IDs add no clause, so an all-empty array builds a query with no clauses.
			if(StringUtils.isEmpty(tngeoid)){
				continue;
			}
			Term idTerm = new Term(AddressSchema.STR_INDEXED_ID.getField(),tngeoid);
			Query termQuery = new TermQuery(idTerm);
			query.add(termQuery,BooleanClause.Occur.SHOULD);
		}
		return query;
	}

	private List<Document> searchDoorDocs(String tnGeoID, IndexSearcher searcher, boolean full_doc) throws IOException {
		Term idTerm = new Term(AddressSchema.STR_INDEXED_ID.getField(),tnGeoID);
		Query query = new TermQuery(idTerm);
		// At most 100 hits are read for one ID.
		TopDocs topDocs=searcher.search(query,100);
		ScoreDoc[] scoreDocs =topDocs.scoreDocs;
		List<Document> rt=new ArrayList<Document>();
		List<Integer> docList = new ArrayList<Integer>();
		for (ScoreDoc scoreDoc : scoreDocs) {
			if(full_doc){
				
				Document doc= searcher.doc(scoreDoc.doc);
				rt.add(doc);
			}
			else{
				rt.add(searcher.doc(scoreDoc.doc,FIELD_ID_AND_LATLON_AND_VERSION));
			}
			docList.add(scoreDoc.doc);
		}
		// putIfAbsent keeps an earlier entry for this ID, unlike putAll in cacheDoorDocs. The doc
		// numbers are cached whichever field set was loaded.
		DocCache.tngeoid2doordoc.putIfAbsent(tnGeoID, docList);
		
		return rt;
	}

}
