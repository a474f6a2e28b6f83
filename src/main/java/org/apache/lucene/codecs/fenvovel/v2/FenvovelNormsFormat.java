/*
 * Wraps another norms format and sends norms to the base index folder named in the commit user
 * data of the segment's index. Both methods resolve the folder through FenvovelSearchCodec, open
 * an FSDirectory at parent directory plus folder name, and give the delegate a copy of the segment
 * state pointing there. Without a folder they forward the state untouched.
 */
package org.apache.lucene.codecs.fenvovel.v2;

import java.io.File;
import java.io.IOException;

import org.apache.lucene.codecs.DocValuesConsumer;
import org.apache.lucene.codecs.DocValuesProducer;
import org.apache.lucene.codecs.NormsFormat;
import org.apache.lucene.index.SegmentReadState;
import org.apache.lucene.index.SegmentWriteState;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

public class FenvovelNormsFormat extends NormsFormat {

    NormsFormat delegate;

    /**
     * Unlike the doc values and postings wrappers, NormsFormat takes no name, so only the delegate
     * is stored.
     */
    public FenvovelNormsFormat(NormsFormat delegate) {
        this.delegate = delegate;
    }

    @Override
    public DocValuesConsumer normsConsumer(SegmentWriteState state) throws IOException {
        String baseFolder = FenvovelSearchCodec.retrieveBaseIndexFolder(state.directory);
        // Redirection happens only for a non-null, non-empty folder name. A failed commit read
        // yields null and keeps the original directory.
        if (baseFolder != null && !baseFolder.isEmpty()) {
            Directory newDirectory = FSDirectory.open(new File(FenvovelSearchCodec.getParentDir(state.directory),
                    baseFolder));
            // Every field except the directory comes from the incoming state, so segment name,
            // field infos and deletes still describe the same segment.
            SegmentWriteState newSegmentWriteState = new SegmentWriteState(state.infoStream,
                    newDirectory,
                    state.segmentInfo,
                    state.fieldInfos,
                    state.termIndexInterval,
                    state.segDeletes,
                    state.context);
            return delegate.normsConsumer(newSegmentWriteState);
        }
        return delegate.normsConsumer(state);
    }

    @Override
    public DocValuesProducer normsProducer(SegmentReadState state) throws IOException {
        String baseFolder = FenvovelSearchCodec.retrieveBaseIndexFolder(state.directory);
        if (baseFolder != null && !baseFolder.isEmpty()) {
            Directory newDirectory = FSDirectory.open(new File(FenvovelSearchCodec.getParentDir(state.directory),
                    baseFolder));
            // The read state is rebuilt the same way, keeping the segment suffix and terms index
            // divisor from the caller.
            SegmentReadState newSegmentReadState = new SegmentReadState(newDirectory,
                    state.segmentInfo,
                    state.fieldInfos,
                    state.context,
                    state.termsIndexDivisor,
                    state.segmentSuffix);
            return delegate.normsProducer(newSegmentReadState);
        }
        return delegate.normsProducer(state);
    }

}
