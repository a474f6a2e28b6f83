/*
 * Writes a segment's field infos through a wrapped writer, sending the output to a per-segment
 * folder under the codec's index root path when the codec names one for the segment. It mirrors
 * the field infos reader, which resolves the folder with the same codec call so the infos can be
 * found again.
 */
package org.apache.lucene.codecs.unified.v5;

import java.io.File;
import java.io.IOException;

import org.apache.lucene.codecs.FieldInfosWriter;
import org.apache.lucene.codecs.unified.CodecUtil;
import org.apache.lucene.codecs.unified.FenvovelCodec;
import org.apache.lucene.index.FieldInfos;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.IOContext;

/**
 * The FenvovelFieldInfosWriter Class
 *
 */

public class FenvovelFieldInfosWriter extends FieldInfosWriter {

	/**
	 * FenvovelCodec instance
	 */
	FenvovelCodec codec;

	/**
	 * FieldInfosWriter delegate reference
	 */
	FieldInfosWriter wrappedFieldInfosWriter;

	/**
	 * Constructor
	 * @param delegate
	 */
	public FenvovelFieldInfosWriter(FenvovelCodec codec, FieldInfosWriter delegate) {
		this.codec = codec;
		this.wrappedFieldInfosWriter = delegate;
	}

	@Override
	public void write(Directory directory, String segmentName,
						 FieldInfos infos, IOContext context) throws IOException {
		final String baseFolder = codec.retrieveIndexBaseFolder(directory, segmentName, true);
		if (baseFolder != null && !baseFolder.isEmpty()) {
			Directory newDir = null;

			try {
				// The directory is opened only for this write and is closed in the finally block
				// once the wrapped writer returns or fails.
				newDir = FSDirectory.open(new File(codec.getIndexRootPath(directory), baseFolder));
				wrappedFieldInfosWriter.write(newDir, segmentName, infos, context);
			}
			catch (IOException ioe) {
				throw new IOException (ioe);
			}
			finally {
				try {
					if(null != newDir ) {
						newDir.close();
					}
				}
				catch (IOException e) {
					//ignore
				}
			}
		}
		else {
			// Used when no folder is named, keeping the file in the caller's directory.
			wrappedFieldInfosWriter.write(directory, segmentName, infos, context);
		}
	}

}
