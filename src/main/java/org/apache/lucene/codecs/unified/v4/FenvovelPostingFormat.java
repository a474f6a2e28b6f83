/*
 * Sends postings writing and reading for a segment into a folder that the codec assigns to that
 * segment, and leaves the segment state as it is when no folder is assigned. Both methods resolve
 * the base folder first. When it is non-empty they open a filesystem directory at the index root
 * joined with that folder and copy the segment state onto it. The rebuilt state goes to the
 * delegate, and the directory is closed in a finally block.
 */
package org.apache.lucene.codecs.unified.v4;

import java.io.File;
import java.io.IOException;

import org.apache.lucene.codecs.FieldsConsumer;
import org.apache.lucene.codecs.FieldsProducer;
import org.apache.lucene.codecs.PostingsFormat;
import org.apache.lucene.codecs.unified.CodecUtil;
import org.apache.lucene.codecs.unified.FenvovelCodec;
import org.apache.lucene.index.SegmentReadState;
import org.apache.lucene.index.SegmentWriteState;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

public class FenvovelPostingFormat extends PostingsFormat {
    /**
     * Source of the per-segment base folder and the index root path.
     */
    FenvovelCodec codec;

    /**
     * Postings format that writes and reads the terms and postings; this class only chooses its
     * directory.
     */
    PostingsFormat delegate;

    public FenvovelPostingFormat(FenvovelCodec codec, PostingsFormat delegate) {
        // The name passed to super is the one this format is known by to Lucene's postings format
        // lookup.
        super("FenvovelPostingFormat");
        this.codec = codec;
        this.delegate = delegate;
    }

    @Override
    public FieldsConsumer fieldsConsumer(SegmentWriteState state) throws IOException {
        String baseFolder = codec.retrieveIndexBaseFolder(state.directory, state.segmentInfo.name, false);

        if (baseFolder != null && !baseFolder.isEmpty()) {
            Directory newDir = null;
            try {

                newDir = FSDirectory.open(new File(codec.getIndexRootPath(state.directory), baseFolder));

                // The nested constructors first move the write settings onto the new directory,
                // then reapply the original segment suffix, matching the suffix that
                // fieldsProducer passes in its read state.
                SegmentWriteState newSegmentWriteState = new SegmentWriteState(new SegmentWriteState(state.infoStream, newDir,
                        state.segmentInfo, state.fieldInfos, state.termIndexInterval, state.segDeletes,
                        state.context), state.segmentSuffix);

                return delegate.fieldsConsumer(newSegmentWriteState);
            } catch (IOException ioe) {
                // Rethrown with the original exception as its cause.
                throw new IOException(ioe);
            } finally {
                // A failed close is ignored so that it cannot mask the returned consumer or a
                // pending exception.
                try {
                    if (newDir != null)
                        newDir.close();
                } catch (IOException ioe) {
                }
            }
        } else {
            return delegate.fieldsConsumer(state);
        }
    }

    @Override
    public FieldsProducer fieldsProducer(SegmentReadState state) throws IOException {
        String baseFolder = codec.retrieveIndexBaseFolder(state.directory, state.segmentInfo.name, false);

        if (baseFolder != null && !baseFolder.isEmpty()) {
            Directory newDir = null;
            try {

                newDir = FSDirectory.open(new File(codec.getIndexRootPath(state.directory), baseFolder));

                // Everything except the directory is copied from the incoming read state.
                SegmentReadState newSegmentReadState = new SegmentReadState(
                        newDir, state.segmentInfo, state.fieldInfos, state.context, state.termsIndexDivisor, state.segmentSuffix);

                return delegate.fieldsProducer(newSegmentReadState);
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
            return delegate.fieldsProducer(state);
        }
    }
}
