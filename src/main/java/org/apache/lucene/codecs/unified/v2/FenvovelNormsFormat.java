/*
 * Sends norms writing and reading to a segment's own folder when the codec reports one, and
 * otherwise passes the original state to the wrapped norms format. Both methods follow the same
 * steps: look up the folder, then open a file-system directory for it under the codec's index root
 * path. They then rebuild the segment state on that directory and call the delegate. The codec and
 * delegate are set once in the constructor.
 */
package org.apache.lucene.codecs.unified.v2;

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
 * Norms format that redirects reads and writes into the index base folder, for a segment whose
 * files lie there.
 */
public class FenvovelNormsFormat extends NormsFormat {

    FenvovelCodec codec;

    /**
     * Produces the actual norms consumer and producer.
     */
    NormsFormat delegate;

    public FenvovelNormsFormat(FenvovelCodec codec, NormsFormat delegate) {
        this.codec = codec;
        this.delegate = delegate;
    }

    @Override
    public DocValuesConsumer normsConsumer(SegmentWriteState state) throws IOException {
        // With a null or empty folder the delegate sees the original state.
        String baseFolder = codec.retrieveIndexBaseFolder(state.directory, state.segmentInfo.name, false);

        if (baseFolder != null && !baseFolder.isEmpty()) {
            Directory newDir = null;

            try {
                newDir = FSDirectory.open(new File(codec.getIndexRootPath(state.directory), baseFolder));

                // Copies the info stream, segment info, field infos, term index interval, pending
                // deletes and context, swapping only the directory; this constructor takes no
                // segment suffix.
                SegmentWriteState newSegmentWriteState = new SegmentWriteState(state.infoStream, newDir,
                        state.segmentInfo, state.fieldInfos, state.termIndexInterval, state.segDeletes, state.context);

                return delegate.normsConsumer(newSegmentWriteState);
            } catch (IOException ioe) {
                // The original exception becomes the cause of the rethrown one.
                throw new IOException(ioe);
            } finally {
                // Runs on every path, also after the consumer has been handed back; close errors
                // are dropped.
                try {
                    if (newDir != null) {
                        newDir.close();
                    }
                } catch (IOException e) {
                    // nothing
                }
            }
        }

        return delegate.normsConsumer(state);
    }

    @Override
    public DocValuesProducer normsProducer(SegmentReadState state) throws IOException {
        // Same folder lookup as normsConsumer, keyed by the segment name.
        String baseFolder = codec.retrieveIndexBaseFolder(state.directory, state.segmentInfo.name, false);

        if (baseFolder != null && !baseFolder.isEmpty()) {
            Directory newDir = null;

            try {
                newDir = FSDirectory.open(new File(codec.getIndexRootPath(state.directory), baseFolder));

                // The read state keeps the original segment suffix and terms index divisor, so
                // only the directory changes.
                SegmentReadState newSegmentReadState = new SegmentReadState(newDir, state.segmentInfo,
                        state.fieldInfos, state.context, state.termsIndexDivisor, state.segmentSuffix);

                return delegate.normsProducer(newSegmentReadState);
            } catch (IOException ioe) {
                throw new IOException(ioe);
            } finally {
                try {
                    if (newDir != null) {
                        newDir.close();
                    }
                } catch (IOException e) {
                    // nothing
                }
            }
        }

        return delegate.normsProducer(state);
    }
}
