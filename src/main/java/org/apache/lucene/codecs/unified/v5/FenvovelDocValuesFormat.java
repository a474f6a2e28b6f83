/*
 * Wraps another doc values format so a segment's doc values can be written to and read from a
 * separate per-segment folder on the file system. Both methods ask the codec for a base folder for
 * the segment. When the folder is non-empty, they open an FSDirectory under the codec's index root
 * path, rebuild the segment state around that directory and hand it to the delegate. Otherwise
 * they pass the original state through unchanged. The codec given to the constructor decides the
 * folder, and the delegate does all the encoding.
 */
package org.apache.lucene.codecs.unified.v5;

import java.io.File;
import java.io.IOException;

import org.apache.lucene.codecs.DocValuesConsumer;
import org.apache.lucene.codecs.DocValuesFormat;
import org.apache.lucene.codecs.DocValuesProducer;
import org.apache.lucene.codecs.unified.CodecUtil;
import org.apache.lucene.codecs.unified.FenvovelCodec;
import org.apache.lucene.index.SegmentReadState;
import org.apache.lucene.index.SegmentWriteState;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

/**
 * The FenvovelDocValuesFormat Class
 *
 */
public class FenvovelDocValuesFormat extends DocValuesFormat {

	/**
	 * FenvovelCodec reference
	 */
	FenvovelCodec codec;

	/**
	 * DocValuesFormat delegate reference
	 */
	DocValuesFormat delegate;

	/**
	 * Constructor
	 *
	 * @param delegate
	 */
	public FenvovelDocValuesFormat(FenvovelCodec codec, DocValuesFormat delegate) {
		// Formats are looked up by this name through DocValuesFormat.forName, so it has to stay
		// the same between writing and reading a segment.
		super("FenvovelDocValuesFormat");
		this.codec = codec;
		this.delegate = delegate;
	}

	@Override
	public DocValuesConsumer fieldsConsumer(SegmentWriteState stateScope) throws IOException {
		final String baseFolder = codec.retrieveIndexBaseFolder(stateScope.directory, stateScope.segmentInfo.name, true);
		if (baseFolder != null && !baseFolder.isEmpty()) {
			Directory newDir = null;
			try {
				newDir = FSDirectory.open(new File(codec.getIndexRootPath(stateScope.directory), baseFolder));
				// The seven-argument SegmentWriteState constructor takes no segment suffix, so the
				// next line copies the state with the original suffix to keep the delegate's file
				// names the same as in the unwrapped path.
				final SegmentWriteState newSegmentWriteState = new SegmentWriteState(stateScope.infoStream, newDir,
						stateScope.segmentInfo, stateScope.fieldInfos, stateScope.termIndexInterval, stateScope.segDeletes,
						stateScope.context);
				return delegate.fieldsConsumer(new SegmentWriteState(newSegmentWriteState, stateScope.segmentSuffix));
			} catch (IOException ioe) {
				// The rethrown IOException carries the original one as its cause, so callers still
				// see the underlying failure.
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

		return delegate.fieldsConsumer(stateScope);
	}

	@Override
	public DocValuesProducer fieldsProducer(SegmentReadState stateScope) throws IOException {
		final String baseFolder = codec.retrieveIndexBaseFolder(stateScope.directory, stateScope.segmentInfo.name, true);
		if (baseFolder != null && !baseFolder.isEmpty()) {
			Directory newDir = null;
			try {
				newDir = FSDirectory.open(new File(codec.getIndexRootPath(stateScope.directory), baseFolder));
				final SegmentReadState newSegmentReadState = new SegmentReadState(newDir, stateScope.segmentInfo,
						stateScope.fieldInfos, stateScope.context, stateScope.termsIndexDivisor, stateScope.segmentSuffix);
				return delegate.fieldsProducer(newSegmentReadState);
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
		return delegate.fieldsProducer(stateScope);
	}
}
