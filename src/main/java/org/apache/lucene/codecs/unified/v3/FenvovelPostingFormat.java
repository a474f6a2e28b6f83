package org.apache.lucene.codecs.unified.v3;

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
 * Postings format that wraps a delegate and places its files in a base folder under the index root
 * when one is configured and the segment's files lie there.
 */
public class FenvovelPostingFormat extends PostingsFormat {
    
    FenvovelCodec         codec;
    PostingsFormat       delegate;
    
    public FenvovelPostingFormat(FenvovelCodec codec, PostingsFormat delegate) {
        // This name is what Lucene records for the format and resolves again on read, so it must
        // not change for existing indexes.
        super("FenvovelPostingFormat");
        this.codec = codec;
        this.delegate = delegate;
    }
    
    @Override
    public FieldsConsumer fieldsConsumer(SegmentWriteState state) throws IOException {
        String baseFolder = codec.retrieveIndexBaseFolder(state.directory, state.segmentInfo.name, false);
        // A null or empty base folder means the delegate gets the original state unchanged.
        if (baseFolder == null || baseFolder.isEmpty()) return delegate.fieldsConsumer(state);
        // Redirect the delegate to the base folder under the index root
        Directory newDir = null;
        try {
            newDir = FSDirectory.open(new File(codec.getIndexRootPath(state.directory), baseFolder));
            // All fields of the incoming state except the directory are copied across.
            SegmentWriteState newSegmentWriteState =
                    new SegmentWriteState(state.infoStream, newDir, state.segmentInfo,
                            state.fieldInfos, state.termIndexInterval,
                            state.segDeletes, state.context);
            FieldsConsumer consumer = delegate.fieldsConsumer(newSegmentWriteState);
            // The consumer keeps using the directory, so it stays open once a consumer is returned.
            newDir = null;
            return consumer;
        } catch (IOException ioe) {
            throw new IOException(ioe);
        } finally {
            // The opened directory is closed when no consumer is returned. Close
            // errors are swallowed.
            try {
                if (newDir != null) newDir.close();
            } catch (IOException e) {}
        }
    }
    
    @Override
    public FieldsProducer fieldsProducer(SegmentReadState state) throws IOException {
        String baseFolder = codec.retrieveIndexBaseFolder(state.directory, state.segmentInfo.name, false);
        if (baseFolder == null || baseFolder.isEmpty()) return delegate.fieldsProducer(state);
        // Redirect the delegate to the base folder under the index root
        Directory newDir = null;
        try {
            newDir = FSDirectory.open(new File(codec.getIndexRootPath(state.directory), baseFolder));
            // The segment suffix is preserved, so the delegate resolves the same file names used
            // on write.
            SegmentReadState newSegmentReadState =
                    new SegmentReadState(newDir, state.segmentInfo, state.fieldInfos,
                            state.context, state.termsIndexDivisor, state.segmentSuffix);
            return delegate.fieldsProducer(newSegmentReadState);
        } catch (IOException ioe) {
            throw new IOException(ioe);
        } finally {
            try {
                if (newDir != null) newDir.close();
            } catch (IOException e) {}
        }
    }
}
