package org.apache.lucene.codecs.unified;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.apache.lucene.analysis.core.WhitespaceAnalyzer;
import org.apache.lucene.codecs.Codec;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.NumericDocValuesField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.AtomicReader;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.SegmentReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** An index written with the project's codecs must open again by the codec name it records. */
public class SearchCodecRoundTripTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private void roundTrip(Codec codec, boolean compound) throws Exception {
		File folder = tmp.newFolder(codec.getName() + compound);
		Directory dir = FSDirectory.open(folder);
		IndexWriterConfig cfg = new IndexWriterConfig(Version.LUCENE_45, new WhitespaceAnalyzer(Version.LUCENE_45));
		cfg.setCodec(codec);
		cfg.setUseCompoundFile(compound);
		IndexWriter writer = new IndexWriter(dir, cfg);
		for (int i = 0; i < 3; i++) {
			Document doc = new Document();
			doc.add(new StringField("id", "poi" + i, Field.Store.YES));
			doc.add(new TextField("name", "main street " + i, Field.Store.YES));
			doc.add(new NumericDocValuesField("rank", 10 + i));
			writer.addDocument(doc);
		}
		writer.close();

		DirectoryReader reader = DirectoryReader.open(dir);
		try {
			AtomicReader leaf = reader.leaves().get(0).reader();
			assertEquals(codec.getName(), ((SegmentReader) leaf).getSegmentInfo().info.getCodec().getName());
			IndexSearcher searcher = new IndexSearcher(reader);
			TopDocs hits = searcher.search(new TermQuery(new Term("name", "street")), 10);
			assertEquals(3, hits.totalHits);
			TopDocs one = searcher.search(new TermQuery(new Term("name", "2")), 10);
			assertEquals(1, one.totalHits);
			assertEquals("main street 2", searcher.doc(one.scoreDocs[0].doc).get("name"));
			assertEquals(12, leaf.getNumericDocValues("rank").get(one.scoreDocs[0].doc));
		} finally {
			reader.close();
			dir.close();
		}
	}

	@Test
	public void searchCodecIndexOpensByName() throws Exception {
		roundTrip(new FenvovelSearchCodec(), false);
		roundTrip(Codec.forName("FenvovelSearchCodec"), true);
	}

	@Test
	public void compressedStoredFieldCodecIndexOpensByName() throws Exception {
		roundTrip(Codec.forName("CompressedStoredFieldCodec"), false);
	}
}
