package org.apache.lucene.codecs.unified.v3;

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
 * Doc values format that wraps a delegate and, when the directory has a base folder configured
 * and the segment's files lie there, sends the delegate's files to that folder under the index root
 * instead.
 */
public class FenvovelDocValuesFormat extends DocValuesFormat {
    
    FenvovelCodec         codec;
    DocValuesFormat      delegate;
    
    public FenvovelDocValuesFormat(FenvovelCodec codec, DocValuesFormat delegate) {
        // This name is what Lucene records for the format and looks up again on read, so it must
        // stay unchanged once indexes exist.
        super("FenvovelDocValuesFormat");
        this.codec = codec;
        this.delegate = delegate;
    }
    
    @Override
    public DocValuesConsumer fieldsConsumer(SegmentWriteState state) throws IOException {
        String baseFolder = codec.retrieveIndexBaseFolder(state.directory, state.segmentInfo.name, false);
        // A null or empty base folder means no redirection, and the delegate receives the original
        // state untouched.
        if (baseFolder == null || baseFolder.isEmpty()) return delegate.fieldsConsumer(state);
        // Redirect the delegate to the base folder under the index root
        Directory newDir = null;
        boolean success = false;
        try {
            newDir = FSDirectory.open(new File(codec.getIndexRootPath(state.directory), baseFolder));
            // Every field of the incoming state is carried over except the directory, so segment,
            // field infos and deletes stay the same.
            SegmentWriteState newSegmentWriteState =
                    new SegmentWriteState(state.infoStream, newDir, state.segmentInfo,
                            state.fieldInfos, state.termIndexInterval,
                            state.segDeletes, state.context);
            DocValuesConsumer consumer = delegate.fieldsConsumer(newSegmentWriteState);
            success = true;
            return consumer;
        } catch (IOException ioe) {
            // The IOException is rethrown wrapped, with the original as its cause.
            throw new IOException(ioe);
        } finally {
            // The opened directory is closed only when this method fails, as the returned consumer
            // keeps using it. Close errors are swallowed so they cannot replace the rethrown exception.
            try {
                if (newDir != null && !success) newDir.close();
            } catch (IOException e) {}
        }
    }
    
    @Override
    public DocValuesProducer fieldsProducer(SegmentReadState state) throws IOException {
        String baseFolder = codec.retrieveIndexBaseFolder(state.directory, state.segmentInfo.name, false);
        if (baseFolder == null || baseFolder.isEmpty()) return delegate.fieldsProducer(state);
        // Redirect the delegate to the base folder under the index root
        Directory newDir = null;
        boolean success = false;
        try {
            newDir = FSDirectory.open(new File(codec.getIndexRootPath(state.directory), baseFolder));
            SegmentReadState newSegmentReadState =
                    new SegmentReadState(newDir, state.segmentInfo, state.fieldInfos,
                            state.context, state.termsIndexDivisor, state.segmentSuffix);
            DocValuesProducer producer = delegate.fieldsProducer(newSegmentReadState);
            success = true;
            return producer;
        } catch (IOException ioe) {
            throw new IOException(ioe);
        } finally {
            try {
                if (newDir != null && !success) newDir.close();
            } catch (IOException e) {}
        }
    }
}
