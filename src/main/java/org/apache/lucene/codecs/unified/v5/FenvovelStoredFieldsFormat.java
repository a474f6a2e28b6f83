/*
 * Serves stored fields from a folder the codec assigns to each segment, using its own compressing
 * stored fields format to encode them. The reader and the writer both resolve the segment's base
 * folder and open an FSDirectory for it under the codec's index root path. They then call the
 * compressing format with that directory, or with the caller's directory when no folder is named.
 */
package org.apache.lucene.codecs.unified.v5;

import java.io.File;
import java.io.IOException;

import org.apache.lucene.codecs.StoredFieldsFormat;
import org.apache.lucene.codecs.StoredFieldsReader;
import org.apache.lucene.codecs.StoredFieldsWriter;
import org.apache.lucene.codecs.compressing.CompressingStoredFieldsFormat;
import org.apache.lucene.codecs.compressing.CompressionMode;
import org.apache.lucene.codecs.unified.CodecUtil;
import org.apache.lucene.codecs.unified.FenvovelCodec;
import org.apache.lucene.index.FieldInfos;
import org.apache.lucene.index.SegmentInfo;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.IOContext;

/**
 * The FenvovelStoredFieldsFormat Class
 * 
 *
 */

public class FenvovelStoredFieldsFormat extends StoredFieldsFormat {
	/**
	 * FenvovelCodec instance
	 */
	FenvovelCodec codec;

	/**
	 * CompressingStoredFieldsFormat instance
	 */
	CompressingStoredFieldsFormat delegate;

	/**
	 * Constructor
	 * @param delegate
	 */
	public FenvovelStoredFieldsFormat(FenvovelCodec codec, StoredFieldsFormat delegate) {
		this.codec = codec;
		// This uses high compression with chunks of 1<<14 = 16384 bytes. The format name is
		// written into the file headers, so reading and writing must use the same one.
		this.delegate = new CompressingStoredFieldsFormat("CompressingStoredFields",
				CompressionMode.HIGH_COMPRESSION, 1<<14);
	}

	@Override
	public StoredFieldsReader fieldsReader(Directory directory, SegmentInfo si, FieldInfos fn, IOContext context) throws IOException {
		final String baseFolder = codec.retrieveIndexBaseFolder(directory, si.name, true);
		if (baseFolder != null && !baseFolder.isEmpty()) {
			Directory newDir = null;
			try {
				newDir = FSDirectory.open(new File(codec.getIndexRootPath(directory), baseFolder));
				// Reads come from the same folder the writer below resolves, since both pass the
				// segment info's name to the codec.
				return delegate.fieldsReader(newDir, si, fn, context);
			} catch (IOException ioe) {
				throw new IOException (ioe);
			}finally {
				try {
					if(null != newDir ) {
						newDir.close();
					}
				}catch (IOException e) {
					//ignore
				}
			}
		}
		return delegate.fieldsReader(directory, si, fn, context);
	}

	/** Returns a {@link StoredFieldsWriter} to write stored
	 *  fields. */
	@Override
	public StoredFieldsWriter fieldsWriter(Directory directory, SegmentInfo si,
					IOContext context) throws IOException {
		final String baseFolder = codec.retrieveIndexBaseFolder(directory, si.name, true);
		if (baseFolder != null && !baseFolder.isEmpty()) {
			Directory newDir = null;
			// The success flag lets the finally block close the directory only when opening it or
			// creating the writer failed; on success the returned writer keeps using it.
			boolean success = false;
			try {
				newDir = FSDirectory.open(new File(codec.getIndexRootPath(directory), baseFolder));
				StoredFieldsWriter writer = delegate.fieldsWriter(newDir, si, context);
				success = true;
				return writer;
			} catch (IOException ioe) {
				throw new IOException (ioe);
			}finally {
				try {
					if(!success && null != newDir ) {
						newDir.close();
					}
				}catch (IOException e) {
					//ignore
				}
			}
		}
		return delegate.fieldsWriter(directory, si, context);
	}
}
