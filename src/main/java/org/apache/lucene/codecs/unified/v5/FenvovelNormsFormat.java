/*
 * Wraps another norms format so each segment's norms are written to and read from a folder chosen
 * by the codec. The consumer and producer follow the same path. They ask the codec for the
 * segment's base folder, open an FSDirectory for it under the index root path, rebuild the segment
 * state around that directory and call the delegate. With no folder they pass the original state
 * straight to the delegate. Norms reuse the doc values consumer and producer types, so the
 * delegate's encoding is unchanged.
 */
package org.apache.lucene.codecs.unified.v5;

import java.io.File;
import java.io.IOException;

import org.apache.lucene.codecs.DocValuesConsumer;
import org.apache.lucene.codecs.DocValuesProducer;
import org.apache.lucene.codecs.NormsFormat;
import org.apache.lucene.codecs.unified.CodecUtil;
import org.apache.lucene.codecs.unified.FenvovelCodec;
import org.apache.lucene.index.SegmentReadState;
import org.apache.lucene.index.SegmentWriteState;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

/**
 * The FenvovelNormsFormat Class
 * 
 *
 */

public class FenvovelNormsFormat extends NormsFormat {
	/**
	 * FenvovelCodec reference
	 */
	FenvovelCodec codec;
	/**
	 * NormsFormat delegate reference
	 */
	NormsFormat delegate;

	/**
	 * Constructor
	 * @param delegate
	 */
	public FenvovelNormsFormat(FenvovelCodec codec, NormsFormat delegate) {
		// NormsFormat takes no name, so nothing is registered here; the codec and delegate are
		// kept for every later call.
		this.codec = codec;
		this.delegate = delegate;
	}

	/** Returns a {@link DocValuesConsumer} to write norms to the
	 *  index. */
	@Override

	public DocValuesConsumer normsConsumer(SegmentWriteState stateScope) throws IOException {
        final String baseFolder = codec.retrieveIndexBaseFolder(stateScope.directory, stateScope.segmentInfo.name, true);
        if (baseFolder != null && !baseFolder.isEmpty()) {
			Directory newDir = null;
			try {
				newDir = FSDirectory.open(new File(codec.getIndexRootPath(stateScope.directory), baseFolder));
				// The rebuilt state keeps the original segment info, field infos, deletes and
				// context; only the directory changes.
				final SegmentWriteState newSegmentWriteState = new SegmentWriteState(stateScope.infoStream, newDir,
                        stateScope.segmentInfo, stateScope.fieldInfos, stateScope.termIndexInterval, stateScope.segDeletes,
                        stateScope.context);
				return delegate.normsConsumer(newSegmentWriteState);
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
        return delegate.normsConsumer(stateScope);
	}

	@Override
	/** Returns a {@link DocValuesProducer} to read norms from the
	 *  index. */
	public DocValuesProducer normsProducer(SegmentReadState stateScope) throws IOException {
		final String baseFolder = codec.retrieveIndexBaseFolder(stateScope.directory, stateScope.segmentInfo.name, true);
		if (baseFolder != null && !baseFolder.isEmpty()) {
			Directory newDir = null;
			try {
				newDir = FSDirectory.open(new File(codec.getIndexRootPath(stateScope.directory), baseFolder));
				// The read state carries the original segment suffix and terms index divisor over,
				// so the delegate looks for the same file names inside the new folder.
				final SegmentReadState newSegmentReadState = new SegmentReadState(newDir, stateScope.segmentInfo,
                        stateScope.fieldInfos, stateScope.context, stateScope.termsIndexDivisor, stateScope.segmentSuffix);
				return delegate.normsProducer(newSegmentReadState);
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
        return delegate.normsProducer(stateScope);
	}
}
