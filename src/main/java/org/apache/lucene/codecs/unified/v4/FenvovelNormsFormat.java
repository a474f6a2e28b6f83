/*
 * Redirects norms writing and reading for a segment into a folder that the codec assigns to it,
 * and falls back to the caller's state when no folder is assigned. Each method looks up the base
 * folder and opens a filesystem directory under the index root. It then builds a fresh segment
 * state pointing at that directory and asks the delegate for a consumer or producer. The opened
 * directory is closed in a finally block, and close errors are dropped.
 */
package org.apache.lucene.codecs.unified.v4;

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

public class FenvovelNormsFormat extends NormsFormat {

    FenvovelCodec codec;

    /**
     * Norms format doing the real work; it receives either the original state or the rebuilt one.
     */
    NormsFormat delegate;

    public FenvovelNormsFormat(FenvovelCodec codec, NormsFormat delegate) {
        this.codec = codec;
        this.delegate = delegate;
    }

    @Override
    public DocValuesConsumer normsConsumer(SegmentWriteState state) throws IOException {
        // A null or an empty string from the lookup both select the pass-through branch.
        String baseFolder = codec.retrieveIndexBaseFolder(state.directory, state.segmentInfo.name, false);

        if (baseFolder != null && !baseFolder.isEmpty()) {
            Directory newDir = null;
            try {

                newDir = FSDirectory.open(new File(codec.getIndexRootPath(state.directory), baseFolder));

                // Built with the constructor that takes no suffix argument; info stream, segment
                // info, field infos, term index interval, pending deletes and context carry over,
                // and only the directory changes.
                SegmentWriteState newSegmentWriteState = new SegmentWriteState(state.infoStream, newDir,
                        state.segmentInfo, state.fieldInfos, state.termIndexInterval, state.segDeletes,
                        state.context);

                return delegate.normsConsumer(newSegmentWriteState);
            } catch (IOException ioe) {
                // The original exception stays attached as the cause.
                throw new IOException(ioe);
            } finally {
                try {
                    if (newDir != null)
                        newDir.close();
                } catch (IOException ioe) {
                }
            }
        } else {
            return delegate.normsConsumer(state);
        }
    }

    @Override
    public DocValuesProducer normsProducer(SegmentReadState state) throws IOException {
        String baseFolder = codec.retrieveIndexBaseFolder(state.directory, state.segmentInfo.name, false);

        if (baseFolder != null && !baseFolder.isEmpty()) {
            Directory newDir = null;

            try {
                newDir = FSDirectory.open(new File(codec.getIndexRootPath(state.directory), baseFolder));

                // The read state keeps segment info, field infos, context, terms index divisor and
                // segment suffix, and swaps only the directory.
                SegmentReadState newSegmentReadState = new SegmentReadState(
                        newDir, state.segmentInfo, state.fieldInfos, state.context, state.termsIndexDivisor, state.segmentSuffix);

                return delegate.normsProducer(newSegmentReadState);
            } catch (IOException ioe) {
                throw new IOException(ioe);
            } finally {
                try {
                    if (newDir != null)
                        newDir.close();
                } catch (IOException ioe) {
                }
            }
        } else {
            return delegate.normsProducer(state);
        }
    }

}
