/*
 * Routes doc values writing and reading to a segment's own folder when the codec reports one, and
 * otherwise hands the original state to the wrapped format. Each method asks the codec for the
 * segment's base folder and opens a file-system directory for that folder under the codec's index
 * root path. It then rebuilds the segment state around that directory and calls the delegate. The
 * codec and delegate are fixed at construction and shared by both methods.
 */
package org.apache.lucene.codecs.unified.v2;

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
 * Doc values format that redirects reads and writes into the index base folder, for a segment
 * whose files lie there.
 */
public class FenvovelDocValuesFormat extends DocValuesFormat {

    /**
     * Supplies the base folder lookup and the index root path that the folder is resolved under.
     */
    FenvovelCodec codec;

    DocValuesFormat delegate;

    public FenvovelDocValuesFormat(FenvovelCodec codec, DocValuesFormat delegate) {
        // Registers this wrapper under its own literal name rather than under the delegate's name.
        super("FenvovelDocValuesFormat");
        this.codec = codec;
        this.delegate = delegate;
    }

    @Override
    public DocValuesConsumer fieldsConsumer(SegmentWriteState state) throws IOException {
        // A null or empty result means the segment has no separate folder, and the call falls
        // through to the delegate with the original state.
        String baseFolder = codec.retrieveIndexBaseFolder(state.directory, state.segmentInfo.name, false);

        if (baseFolder != null && !baseFolder.isEmpty()) {
            Directory newDir = null;

            try {
                newDir = FSDirectory.open(new File(codec.getIndexRootPath(state.directory), baseFolder));

                // The seven-argument constructor takes no suffix, so its result is wrapped again
                // by the copying constructor to carry over state.segmentSuffix.
                SegmentWriteState newSegmentWriteState = new SegmentWriteState(new SegmentWriteState(state.infoStream, newDir,
                        state.segmentInfo, state.fieldInfos, state.termIndexInterval, state.segDeletes, state.context),
                        state.segmentSuffix);

                return delegate.fieldsConsumer(newSegmentWriteState);
            } catch (IOException ioe) {
                // Wraps the failure so the original exception travels on as the cause.
                throw new IOException(ioe);
            } finally {
                // Runs on every path, including after the consumer has been returned; a failure
                // while closing is dropped so it cannot replace the result or the exception
                // already thrown.
                try {
                    if (newDir != null) {
                        newDir.close();
                    }
                } catch (IOException e) {
                    // nothing
                }
            }
        }

        return delegate.fieldsConsumer(state);
    }

    @Override
    public DocValuesProducer fieldsProducer(SegmentReadState state) throws IOException {
        String baseFolder = codec.retrieveIndexBaseFolder(state.directory, state.segmentInfo.name, false);

        if (baseFolder != null && !baseFolder.isEmpty()) {
            Directory newDir = null;

            try {
                newDir = FSDirectory.open(new File(codec.getIndexRootPath(state.directory), baseFolder));

                SegmentReadState newSegmentReadState = new SegmentReadState(newDir, state.segmentInfo,
                        state.fieldInfos, state.context, state.termsIndexDivisor, state.segmentSuffix);

                return delegate.fieldsProducer(newSegmentReadState);
            } catch (IOException ioe) {
                // Same rewrapping as in fieldsConsumer, keeping the original as cause.
                throw new IOException(ioe);
            } finally {
                // As in fieldsConsumer, this closes newDir on every path, also after the producer
                // has been returned.
                try {
                    if (newDir != null) {
                        newDir.close();
                    }
                } catch (IOException e) {
                    // nothing
                }
            }
        }

        return delegate.fieldsProducer(state);
    }
}
