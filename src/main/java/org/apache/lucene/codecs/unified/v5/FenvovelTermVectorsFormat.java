/*
 * Reads and writes term vectors in a folder the codec assigns to each segment, encoding them with
 * a compressing term vectors format built in the constructor. Both methods look up the segment's
 * base folder. When it is non-empty, they open an FSDirectory under the codec's index root path
 * and pass it to the compressing format. Otherwise the caller's directory is used.
 */
package org.apache.lucene.codecs.unified.v5;

import java.io.File;
import java.io.IOException;

import org.apache.lucene.codecs.TermVectorsFormat;
import org.apache.lucene.codecs.TermVectorsReader;
import org.apache.lucene.codecs.TermVectorsWriter;
import org.apache.lucene.codecs.compressing.CompressingTermVectorsFormat;
import org.apache.lucene.codecs.compressing.CompressionMode;
import org.apache.lucene.codecs.unified.CodecUtil;
import org.apache.lucene.codecs.unified.FenvovelCodec;
import org.apache.lucene.index.FieldInfos;
import org.apache.lucene.index.SegmentInfo;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.IOContext;

/**
 * The FenvovelTermVectorsFormat Class
 * 
 *
 */

public class FenvovelTermVectorsFormat extends TermVectorsFormat {
	/**
	 * FenvovelCodec instance
	 */
	FenvovelCodec codec;

	/**
	 * CompressingTermVectorsFormat instance
	 */
	CompressingTermVectorsFormat delegate;

	/**
	 * Constructor
	 * @param delegate
	 */
	public FenvovelTermVectorsFormat(FenvovelCodec codec, TermVectorsFormat delegate) {
		this.codec = codec;
		// This uses high compression with chunks of 1<<14 = 16384 bytes. The format name is stored
		// in the file headers and checked on read, so it must not change once segments exist.
		this.delegate = new CompressingTermVectorsFormat("CompressingStoredFields", "",
				CompressionMode.HIGH_COMPRESSION, 1<<14);
	}

	/** Returns a {@link TermVectorsReader} to read term
	 *  vectors. */
	@Override
	public TermVectorsReader vectorsReader(Directory directory, SegmentInfo segmentInfo, FieldInfos fieldInfos,
				IOContext context) throws IOException {
		final String baseFolder = codec.retrieveIndexBaseFolder(directory, segmentInfo.name, true);
		if (baseFolder != null && !baseFolder.isEmpty()) {
			Directory newDir = null;
			try {
				newDir = FSDirectory.open(new File(codec.getIndexRootPath(directory), baseFolder));
				// The reader gets the segment info and field infos unchanged, so only the location
				// of the files differs.
				return delegate.vectorsReader(newDir, segmentInfo, fieldInfos, context);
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
		return delegate.vectorsReader(directory, segmentInfo, fieldInfos, context);
	}

	/** Returns a {@link TermVectorsWriter} to write term
	 *  vectors. */
	@Override
	public TermVectorsWriter vectorsWriter(Directory directory, SegmentInfo segmentInfo, IOContext context) throws IOException {
		final String baseFolder = codec.retrieveIndexBaseFolder(directory, segmentInfo.name, true);
		if (baseFolder != null && !baseFolder.isEmpty()) {
			Directory newDir = null;
			try {
				newDir = FSDirectory.open(new File(codec.getIndexRootPath(directory), baseFolder));
				// If this throws, newDir is still set and the finally block closes it; only a
				// successful call reaches the line that clears it.
				TermVectorsWriter writer = delegate.vectorsWriter(newDir, segmentInfo, context);
				// The writer deletes its files through the directory on abort, so it stays open.
				newDir = null;
				return writer;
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
		// With no folder named, the writer works in the caller's directory, which this class does
		// not close.
		return delegate.vectorsWriter(directory, segmentInfo, context);
	}
}
