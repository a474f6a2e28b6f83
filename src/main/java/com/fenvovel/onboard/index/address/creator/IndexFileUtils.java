/*
 * Opens and finalizes Lucene 4.5 index writers for building a per-country address index.
 * createIndexWriter wipes the target directory and opens a writer whose analyzer comes from
 * AnalyzerFactory for that country. Callers add documents, then pass the same writer to
 * closeIndexWriter, which merges, commits and closes it. The nested codec keeps the Lucene 4.5
 * formats but swaps in highly compressed stored fields.
 */
package com.fenvovel.onboard.index.address.creator;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.onboard.index.address.analyzer.AnalyzerFactory;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.codecs.FilterCodec;
import org.apache.lucene.codecs.StoredFieldsFormat;
import org.apache.lucene.codecs.compressing.CompressingStoredFieldsFormat;
import org.apache.lucene.codecs.compressing.CompressionMode;
import org.apache.lucene.codecs.lucene45.Lucene45Codec;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;

public class IndexFileUtils {

	private static CompressedStoredFieldCodec compressedCoded = new CompressedStoredFieldCodec();

	public static IndexWriter createIndexWriter(ACCountry country, File destPath) {
		IndexWriter iw = null;
		// A null path returns a null writer, and so does an IOException while opening, so callers
		// must check the result.
		if (destPath != null) {
			// The old index is deleted first so the new writer starts empty; a failed delete is
			// only printed and opening still goes ahead.
			if (destPath.exists()) {
				try {
					FileUtils.deleteDirectory(destPath);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			try {
				Analyzer analyzer = AnalyzerFactory.getAnalyzer(country);
				IndexWriterConfig iwc = new IndexWriterConfig(Version.LUCENE_45, analyzer);
				iw = new IndexWriter(FSDirectory.open(destPath), iwc);
				System.out.println("start to build " + iw.getDirectory());

			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return iw;
	}

	public static void closeIndexWriter(IndexWriter iw) {
		try {
			System.out.println("optimize " + iw.getDirectory());
			// Merging down to one segment before the commit leaves the finished index as a single
			// segment, which can take long on large indexes.
			iw.forceMerge(1);
			iw.commit();
			iw.close();

			System.out.println("Done ");
		} catch (IOException e) {
			e.printStackTrace();
			try {
				// On failure, rollback drops the changes since the last commit and closes the
				// writer.
				iw.rollback();
			} catch (IOException e2) {
				e2.printStackTrace();
			}
		}
	}

	/**
	 * Lucene 4.5 codec whose stored fields use high compression.
	 */
	public static class CompressedStoredFieldCodec extends FilterCodec {

		public CompressedStoredFieldCodec() {

			super("CompressedStoredFieldCodec", new Lucene45Codec());

		}

		@Override
		public StoredFieldsFormat storedFieldsFormat() {
			// Stored fields are compressed together in chunks of 1 << 14 = 16384 bytes.
			return new CompressingStoredFieldsFormat("CompressingStoredFieldsFormat", CompressionMode.HIGH_COMPRESSION,
					1 << 14);
		}
	}
}
