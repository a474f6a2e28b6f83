/*
 * Routes doc values writing and reading for a segment into a folder that the codec picks for that
 * segment, and otherwise hands the request straight to the wrapped format. Both methods ask the
 * codec for the segment's base folder. A non-null, non-empty answer makes them open a filesystem
 * directory at the index root joined with that folder, rebuild the segment state around it and
 * call the delegate. A null or empty answer passes the original state through unchanged.
 */
package org.apache.lucene.codecs.unified.v4;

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

public class FenvovelDocValuesFormat extends DocValuesFormat {

    /**
     * Supplies the base folder lookup and the index root path; it is consulted on every call, and
     * nothing is cached here.
     */
    FenvovelCodec codec;

    /**
     * Does the actual encoding and decoding; this class only changes which directory it is given.
     */
    DocValuesFormat delegate;

    public FenvovelDocValuesFormat(FenvovelCodec codec, DocValuesFormat delegate) {
        super("FenvovelDocValuesFormat");
        this.codec = codec;
        this.delegate = delegate;
    }

    @Override
    public DocValuesConsumer fieldsConsumer(SegmentWriteState state) throws IOException {
        // The lookup is keyed on the directory Lucene handed in and the segment name; the third
        // argument is always false in these formats.
        String baseFolder = codec.retrieveIndexBaseFolder(state.directory, state.segmentInfo.name, false);

        if (baseFolder != null && !baseFolder.isEmpty()) {
            Directory newDir = null;

            try {
                newDir = FSDirectory.open(new File(codec.getIndexRootPath(state.directory), baseFolder));

                // The inner constructor copies the write settings onto the new directory, and the
                // outer copy constructor adds the original segment suffix, which fieldsProducer
                // passes on as well.
                SegmentWriteState newSegmentWriteState = new SegmentWriteState(new SegmentWriteState(state.infoStream, newDir,
                        state.segmentInfo, state.fieldInfos, state.termIndexInterval, state.segDeletes,
                        state.context), state.segmentSuffix);

                return delegate.fieldsConsumer(newSegmentWriteState);
            } catch (IOException ioe) {
                // Any failure, whether opening the directory or creating the consumer, is rethrown
                // as a new IOException with the original as its cause.
                throw new IOException(ioe);
            } finally {
                // Close errors are swallowed so that they never replace the returned consumer or
                // an exception already being thrown.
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
    public DocValuesProducer fieldsProducer(SegmentReadState state) throws IOException {
        String baseFolder = codec.retrieveIndexBaseFolder(state.directory, state.segmentInfo.name, false);

        if (baseFolder != null && !baseFolder.isEmpty()) {
            Directory newDir = null;
            try {

                // Opened the same way as on the write side, from the index root and the folder the
                // codec returns for this segment.
                newDir = FSDirectory.open(new File(codec.getIndexRootPath(state.directory), baseFolder));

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
