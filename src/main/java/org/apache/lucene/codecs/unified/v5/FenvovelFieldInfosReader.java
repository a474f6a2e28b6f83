/*
 * Reads a segment's field infos through a wrapped reader, redirecting the read to a per-segment
 * folder when the codec names one. The codec supplies the folder name and the root it is resolved
 * under, and the wrapped reader does the actual decoding.
 */
package org.apache.lucene.codecs.unified.v5;

import java.io.File;
import java.io.IOException;

import org.apache.lucene.codecs.FieldInfosReader;
import org.apache.lucene.codecs.unified.CodecUtil;
import org.apache.lucene.codecs.unified.FenvovelCodec;
import org.apache.lucene.index.FieldInfos;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.IOContext;

/**
 * The FenvovelFieldInfosReader Class
 *
 */
public class FenvovelFieldInfosReader  extends FieldInfosReader {
	/**
	 * FenvovelCodec instance
	 */
	FenvovelCodec codec;

	/**
	 * FieldInfosReader delegate reference
	 */
	FieldInfosReader wrappedFieldInfosReader;

	/**
	 * Constructor
	 * @param delegate
	 */
	public FenvovelFieldInfosReader(FenvovelCodec codec, FieldInfosReader delegate) {
		this.codec = codec;
		this.wrappedFieldInfosReader = delegate;
	}

	@Override
	public FieldInfos read(Directory directory, String segmentName,
						   IOContext context) throws IOException {
		// A null or empty folder means the segment lives in the given directory, so control falls
		// through to the plain read at the end.
		final String baseFolder = codec.retrieveIndexBaseFolder(directory, segmentName, true);

		if(null != baseFolder && !baseFolder.isEmpty()) {
			Directory newDir = null;

			try {
				newDir = FSDirectory.open(new File(codec.getIndexRootPath(directory), baseFolder));
				return wrappedFieldInfosReader.read(newDir, segmentName, context);
			} catch (IOException ioe) {
				throw new IOException (ioe);
			}finally {
				// Errors from closing are swallowed so they never replace the returned infos or
				// the wrapped exception.
				try {
					if(null != newDir ) {
						newDir.close();
					}
				}catch (IOException e) {
					//ignore
				}
			}
		}
		return wrappedFieldInfosReader.read(directory, segmentName, context);
	}
}
