/*
 * Writes a two-document index with the Fenvovel codec and copies it. It then runs
 * calculateIndexSizeByField on the original for ALIAS and on the copy for NAME. Each call rewrites
 * the directory it is given, so after every call the directory is reopened. The checks are that
 * the measured field still has its terms in both documents and its stored values, while ID is gone
 * from the postings and from stored fields. The copy exists because the first call already strips
 * NAME from the original.
 */
package com.fenvovel.onboard.search.incrementalupdate.v2.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Collections;

import org.apache.commons.io.FileUtils;
import org.apache.lucene.analysis.core.WhitespaceAnalyzer;
import org.apache.lucene.codecs.fenvovel.v2.FenvovelSearchCodec;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Measuring a field rewrites a copy of the index so that only that field stays, as it was
 * indexed and stored.
 */
public class IndexAnalyserTest {

    /**
     * Each test gets fresh folders, and they are deleted after it, so the rewritten indexes never
     * leak into other tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void theMeasuredFieldKeepsItsTermsAndStoredValues() throws Exception {
        // NAME is indexed and stored, ALIAS indexed only, both split into words
        File index = tmp.newFolder("index");
        // WhitespaceAnalyzer splits on spaces without lower-casing, which is why the later lookup
        // uses the term "Bottle" with a capital B.
        IndexWriterConfig config = new IndexWriterConfig(Version.LUCENE_45, new WhitespaceAnalyzer(Version.LUCENE_45));
        config.setCodec(new FenvovelSearchCodec());
        IndexWriter writer = new IndexWriter(FSDirectory.open(index), config);
        for (String id : new String[] {"1001", "1002"}) {
            Document doc = new Document();
            // StringField indexes the id as one untokenized term, e.g. "1001", which is what the
            // docFreq check looks up.
            doc.add(new StringField("ID", id, Field.Store.YES));
            doc.add(new TextField("NAME", "Blue Bottle " + id, Field.Store.YES));
            doc.add(new TextField("ALIAS", "coffee " + id, Field.Store.NO));
            writer.addDocument(doc);
        }
        // the version of the formats the analyser's codec writes, so the copy opens again by its name
        writer.setCommitData(Collections.singletonMap("FenvovelSearchCodec.CODEC_VER", "v2"));
        // Closing the writer commits the documents and the commit data, so the analyser sees a
        // complete index.
        writer.close();
        // The copy is taken before any measuring, because measuring rewrites the original
        // directory in place.
        File copy = tmp.newFolder("copy");
        FileUtils.copyDirectory(index, copy);

        assertTrue(new IndexAnalyser().calculateIndexSizeByField(index, "ALIAS") > 0);
        DirectoryReader reader = DirectoryReader.open(FSDirectory.open(index));
        assertEquals(2, reader.docFreq(new Term("ALIAS", "coffee")));
        // ID had docFreq 1 for "1001" before measuring; 0 now shows that the other fields'
        // postings were dropped.
        assertEquals(0, reader.docFreq(new Term("ID", "1001")));
        reader.close();

        assertTrue(new IndexAnalyser().calculateIndexSizeByField(copy, "NAME") > 0);
        reader = DirectoryReader.open(FSDirectory.open(copy));
        assertEquals(2, reader.docFreq(new Term("NAME", "Bottle")));
        // Document 1 is the second one added ("1002"), so the rewrite keeps the documents in their
        // original order.
        assertEquals("Blue Bottle 1002", reader.document(1).get("NAME"));
        assertNull(reader.document(1).get("ID"));
        reader.close();
    }
}
