/*
 * Redirects postings writing and reading to a segment's own folder when the codec names one, and
 * otherwise calls the wrapped postings format with the original state. Each method opens a
 * file-system directory for that folder under the codec's index root path. It rebuilds the segment
 * state on that directory and asks the delegate for a consumer or producer. Ownership of the
 * opened directory passes to the returned object on success; if the delegate throws, the finally
 * block closes it.
 */
package org.apache.lucene.codecs.unified.v2;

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

/**
 * Postings format that redirects reads and writes into the index base folder, for a segment whose
 * files lie there.
 */
public class FenvovelPostingFormat extends PostingsFormat {

    FenvovelCodec codec;
    /**
     * Does all the postings encoding; this class only chooses the directory.
     */
    PostingsFormat delegate;
    public FenvovelPostingFormat(FenvovelCodec codec, PostingsFormat delegate) {
        // Registers this wrapper under its own literal name.
        super("FenvovelPostingFormat");
        this.codec = codec;
        this.delegate = delegate;
    }

    @Override
    public FieldsConsumer fieldsConsumer(SegmentWriteState state) throws IOException {
        // A null or empty folder name skips the redirect, and the last line handles the call.
        String baseFolder = codec.retrieveIndexBaseFolder(state.directory, state.segmentInfo.name, false);

        if (baseFolder != null && !baseFolder.isEmpty()) {
            Directory newDir = null;

            try {
                newDir = FSDirectory.open(new File(codec.getIndexRootPath(state.directory), baseFolder));

                // Only the directory differs from state; this constructor takes no segment suffix.
                SegmentWriteState newSegmentWriteState = new SegmentWriteState(state.infoStream, newDir,
                        state.segmentInfo, state.fieldInfos, state.termIndexInterval, state.segDeletes, state.context);

                FieldsConsumer consumer = delegate.fieldsConsumer(newSegmentWriteState);
                // The consumer keeps using the directory, so it stays open.
                newDir = null;
                return consumer;
            } catch (IOException ioe) {
                // The original IOException becomes the cause of the rethrown one.
                throw new IOException(ioe);
            } finally {
                // newDir is non-null here only when opening succeeded but the delegate threw, so a
                // directory already handed to a consumer is never closed here.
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
    public FieldsProducer fieldsProducer(SegmentReadState state) throws IOException {
        String baseFolder = codec.retrieveIndexBaseFolder(state.directory, state.segmentInfo.name, false);

        if (baseFolder != null && !baseFolder.isEmpty()) {
            Directory newDir = null;

            try {
                newDir = FSDirectory.open(new File(codec.getIndexRootPath(state.directory), baseFolder));

                // Keeps the original segment suffix and terms index divisor, replacing only the
                // directory.
                SegmentReadState newSegmentReadState = new SegmentReadState(newDir, state.segmentInfo,
                        state.fieldInfos, state.context, state.termsIndexDivisor, state.segmentSuffix);

                FieldsProducer producer = delegate.fieldsProducer(newSegmentReadState);
                // The producer keeps using the directory, so it stays open.
                newDir = null;
                return producer;
            } catch (IOException ioe) {
                throw new IOException(ioe);
            } finally {
                try {
                    // As in fieldsConsumer, this closes the directory only when the delegate
                    // failed before newDir was cleared.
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
