/*
 * Writes three documents with a given codec and compound setting, reopens the index, and checks
 * the recorded codec name, term hits, stored fields and numeric doc values. A further case moves
 * the segment data into a sibling folder named in the commit user data and expects the same reads
 * to work.
 */
package org.apache.lucene.codecs.unified;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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

/**
 * An index written with the project's codecs must open again by the codec name it records, also
 * when its base segments live in the base folder the commit names.
 */
public class SearchCodecRoundTripTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static void write(Directory dir, Codec codec, boolean compound) throws Exception {
		// The whitespace analyzer splits "main street 2" into main, street and 2, and the term
		// queries in check depend on those tokens.
		IndexWriterConfig cfg = new IndexWriterConfig(Version.LUCENE_45, new WhitespaceAnalyzer(Version.LUCENE_45));
		cfg.setCodec(codec);
		cfg.setUseCompoundFile(compound);
		IndexWriter writer = new IndexWriter(dir, cfg);
		for (int i = 0; i < 3; i++) {
			Document doc = new Document();
			doc.add(new StringField("id", "poi" + i, Field.Store.YES));
			doc.add(new TextField("name", "main street " + i, Field.Store.YES));
			// Each rank is 10 plus the loop index, so document poi2 gets 12.
			doc.add(new NumericDocValuesField("rank", 10 + i));
			writer.addDocument(doc);
		}
		writer.close();
	}

	private static void check(Directory dir, String codecName) throws Exception {
		DirectoryReader reader = DirectoryReader.open(dir);
		try {
			// Only the first leaf is inspected, and its codec name is the one its segment info
			// recorded at write time.
			AtomicReader leaf = reader.leaves().get(0).reader();
			assertEquals(codecName, ((SegmentReader) leaf).getSegmentInfo().info.getCodec().getName());
			IndexSearcher searcher = new IndexSearcher(reader);
			TopDocs hits = searcher.search(new TermQuery(new Term("name", "street")), 10);
			assertEquals(3, hits.totalHits);
			// Only the third document holds the term 2, so exactly one hit is expected, with name
			// "main street 2" and rank 12.
			TopDocs one = searcher.search(new TermQuery(new Term("name", "2")), 10);
			assertEquals(1, one.totalHits);
			assertEquals("main street 2", searcher.doc(one.scoreDocs[0].doc).get("name"));
			assertEquals(12, leaf.getNumericDocValues("rank").get(one.scoreDocs[0].doc));
		} finally {
			reader.close();
			// The directory is closed here as well, so a caller hands it over and must not use it
			// afterwards.
			dir.close();
		}
	}

	private void roundTrip(Codec codec, boolean compound) throws Exception {
		// Adding the compound flag keeps the folders apart when one codec is tested twice, for
		// example FenvovelSearchCodecfalse and FenvovelSearchCodectrue.
		Directory dir = FSDirectory.open(tmp.newFolder(codec.getName() + compound));
		write(dir, codec, compound);
		check(dir, codec.getName());
	}

	@Test
	public void searchCodecIndexOpensByName() throws Exception {
		roundTrip(new FenvovelSearchCodec(), false);
		// Looking the codec up by name also checks that it is registered for name-based lookup.
		roundTrip(Codec.forName("FenvovelSearchCodec"), true);
	}

	@Test
	public void compressedStoredFieldCodecIndexOpensByName() throws Exception {
		roundTrip(Codec.forName("CompressedStoredFieldCodec"), false);
	}

	@Test
	public void baseIndexIsReadFromTheFolderTheCommitNames() throws Exception {
		// the base layout: segments files and .si in the index folder, the segment data in a
		// sibling folder that BASE_INDEX_PATH in the commit user data names
		File index = tmp.newFolder("root", "poi");
		File base = tmp.newFolder("root", "poi-base");
		Directory dir = FSDirectory.open(index);
		write(dir, new FenvovelSearchCodec(), false);
		// Closed before the commit user data is written and the segment files are moved.
		dir.close();
		// Records poi-base, the name of the sibling folder, under BASE_INDEX_PATH in the index at
		// index.getPath().
		CodecUtil.writeUserData(new WhitespaceAnalyzer(Version.LUCENE_45), index.getPath(), CodecUtil.BASE_INDEX_PATH, "poi-base");
		for (File f : index.listFiles()) {
			// Keeps the segments files, the .si files and any write.lock in the index folder, and
			// moves every other file to the base folder.
			if (!f.getName().startsWith("segments") && !f.getName().endsWith(".si") && !f.getName().equals("write.lock")) {
				assertTrue(f.renameTo(new File(base, f.getName())));
			}
		}
		check(FSDirectory.open(index), "FenvovelSearchCodec");
	}
}
