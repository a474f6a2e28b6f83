package org.apache.lucene.codecs.unified.v3;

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
 * Norms format that wraps a delegate and places its files in a base folder under the index root
 * when one is configured and the segment's files lie there.
 */
public class FenvovelNormsFormat extends NormsFormat {
    
    FenvovelCodec     codec;
    NormsFormat      delegate;
    
    public FenvovelNormsFormat(FenvovelCodec codec, NormsFormat delegate) {
        this.codec = codec;
        this.delegate = delegate;
    }
    
    @Override
    public DocValuesConsumer normsConsumer(SegmentWriteState state) throws IOException {
        String baseFolder = codec.retrieveIndexBaseFolder(state.directory, state.segmentInfo.name, false);
        // A null or empty base folder means no redirection, and the delegate gets the original
        // state.
        if (baseFolder == null || baseFolder.isEmpty()) return delegate.normsConsumer(state);
        // Redirect the delegate to the base folder under the index root
        Directory newDir = null;
        try {
            newDir = FSDirectory.open(new File(codec.getIndexRootPath(state.directory), baseFolder));
            // Only the directory differs from the incoming state; all other fields are passed
            // through as they are.
            SegmentWriteState newSegmentWriteState =
                    new SegmentWriteState(state.infoStream, newDir, state.segmentInfo,
                            state.fieldInfos, state.termIndexInterval,
                            state.segDeletes, state.context);
            DocValuesConsumer consumer = delegate.normsConsumer(newSegmentWriteState);
            newDir = null;
            return consumer;
        } catch (IOException ioe) {
            throw new IOException(ioe);
        } finally {
            // The opened directory is closed if the consumer could not be created; on success it
            // stays open for the returned consumer. Close errors are swallowed.
            try {
                if (newDir != null) newDir.close();
            } catch (IOException e) {}
        }
    }
    
    @Override
    public DocValuesProducer normsProducer(SegmentReadState state) throws IOException {
        String baseFolder = codec.retrieveIndexBaseFolder(state.directory, state.segmentInfo.name, false);
        if (baseFolder == null || baseFolder.isEmpty()) return delegate.normsProducer(state);
        // Redirect the delegate to the base folder under the index root
        Directory newDir = null;
        try {
            newDir = FSDirectory.open(new File(codec.getIndexRootPath(state.directory), baseFolder));
            // The segment suffix is kept, so the file names the delegate looks for match what was
            // written.
            SegmentReadState newSegmentReadState =
                    new SegmentReadState(newDir, state.segmentInfo, state.fieldInfos,
                            state.context, state.termsIndexDivisor, state.segmentSuffix);
            return delegate.normsProducer(newSegmentReadState);
        } catch (IOException ioe) {
            throw new IOException(ioe);
        } finally {
            try {
                if (newDir != null) newDir.close();
            } catch (IOException e) {}
        }
    }
}
