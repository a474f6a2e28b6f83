/*
 * Collects the document ids of a Lucene result's hits into a new list, in scoreDocs order.
 */
package com.fenvovel.onboard.commons.utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;

public class LuceneDocHelper {


	public static List<Integer> getDocIds(TopDocs topDocs) {
		List<Integer> result = new ArrayList<>();
		ScoreDoc[] sDocs = topDocs.scoreDocs;
		for (ScoreDoc sDoc: sDocs) {
			result.add(sDoc.doc);
		}
		return result;
	}

}
