/*
 * Finds documents in an on-disk Lucene index by exact match on the "name" field and reads back
 * their numeric "outcome" and "param" values. searchName turns a name into a document id through a
 * bounded cache, getContxtById loads that document's values into a Contxt, and Contxt's getters
 * return them as primitive arrays. The constructor opens the index once and keeps the searcher for
 * the object's lifetime.
 */
package opennlp.maxent;

import com.googlecode.concurrentlinkedhashmap.ConcurrentLinkedHashMap;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentMap;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

public class MaxEntSearcher {
	private static final String FIELD_PARAM = "param";
	private static final String FIELD_OUTCOME = "outcome";
	private static final String FIELD_NAME = "name";

	/**
	 * Maps names to doc ids, including -1 for names with no match, so a repeated miss also skips
	 * the index; once it passes 100 entries the least recently used are evicted.
	 */
	private ConcurrentMap<String, Integer> queryCache = new ConcurrentLinkedHashMap.Builder<String, Integer>()
			.maximumWeightedCapacity(100).build();

	private IndexSearcher searcher;
	private static final int RETRIEVED_SIZE = 1;

	/**
	 * Only MaxEntSearcher can create one, because the constructor is private.
	 */
	public static class Contxt {
		private List<Integer> outcomes = new ArrayList<Integer>();
		private List<Double> params = new ArrayList<Double>();

		private Contxt() {

		}

		public void setOutcomes(List<Integer> outcomes) {
			// This appends instead of replacing, so calling it twice joins the two lists.
			this.outcomes.addAll(outcomes);
		}

		public int[] getOutcomes() {
			// Each call builds a new array.
			return MaxEntSearcher.toIntArray(this.outcomes);
		}

		public void setParams(List<Double> params) {
			this.params.addAll(params);
		}

		public double[] getParams() {
			return MaxEntSearcher.toDoubleArray(this.params);
		}
	}

	public MaxEntSearcher(File indexDir) throws IOException {
		long start = System.currentTimeMillis();
		Directory dry = FSDirectory.open(indexDir);
		IndexReader reader = DirectoryReader.open(dry);
		searcher = new IndexSearcher(reader);
		long end = System.currentTimeMillis();
		// Prints how many milliseconds opening the index took.
		System.out.println("index searcher: " + (end - start));
	}

	public int searchName(String name) {
		Integer cDocId = queryCache.get(name);
		if (cDocId != null)
			return cDocId;

		Query q = new TermQuery(new Term(FIELD_NAME, name));
		int docId = -1;

		try {
			// Only the first hit is used. On IOException, -1 is returned but not cached.
			TopDocs docs = searcher.search(q, RETRIEVED_SIZE);
			if (docs.totalHits > 0) {
				docId = docs.scoreDocs[0].doc;
			}
		} catch (IOException e) {
			e.printStackTrace();
			return docId;
		}

		queryCache.put(name, docId);
		return docId;
	}

	public Contxt getContxtById(int docid) {
		Contxt context = new Contxt();

		// An id out of range, such as -1 from a failed searchName, gives an empty Contxt instead
		// of an exception.
		if (docid < 0 || docid >= this.maxCount())
			return context;

		try {
			Document doc = searcher.doc(docid);

			// getFields returns every value stored under a field name, so one document can hold
			// several outcomes and several params.
			IndexableField[] outcomes = doc.getFields(FIELD_OUTCOME);
			IndexableField[] params = doc.getFields(FIELD_PARAM);

			context.setOutcomes(convert2Int(outcomes));
			context.setParams(convert2Double(params));
		} catch (IOException e) {
			// If the read fails, the Contxt is returned empty.
			e.printStackTrace();
		}
		return context;
	}

	public int maxCount() {
		int count = 0;
		if (searcher != null && searcher.getIndexReader() != null)
			count = searcher.getIndexReader().maxDoc();
		return count;
	}

	private List<Double> convert2Double(IndexableField[] params) {
		List<Double> result = new ArrayList<Double>();

		for (IndexableField param : params) {
			// Each param field must be stored as a number, and its value is converted to double.
			Double dParam = param.numericValue().doubleValue();
			result.add(dParam);
		}
		return result;
	}

	private List<Integer> convert2Int(IndexableField[] outcomes) {
		List<Integer> result = new ArrayList<Integer>();

		for (IndexableField outcome : outcomes) {
			// intValue drops any fractional part; for example, 2.7 becomes 2.
			Integer dOutcome = outcome.numericValue().intValue();
			result.add(dOutcome);
		}
		return result;
	}

	public static int[] toIntArray(List<Integer> list) {
		// An empty list gives a zero-length array.
		int[] ret = new int[list.size()];
		for (int i = 0; i < ret.length; i++)
			ret[i] = list.get(i);
		return ret;
	}

	public static double[] toDoubleArray(List<Double> list) {
		double[] ret = new double[list.size()];
		for (int i = 0; i < ret.length; i++)
			ret[i] = list.get(i);
		return ret;
	}

}
