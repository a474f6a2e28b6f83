/*
 * Norms format that forwards to a wrapped format and, when the base path is non-empty, points both
 * the norms consumer and producer at an FSDirectory opened on that path. The segment state is
 * rebuilt around the new directory with every other field copied, so the file names match on the
 * write and the read side. Unlike the doc values and postings wrappers, no name is passed to a
 * superclass constructor.
 */
package org.apache.lucene.codecs.fenvovel;

import java.io.File;
import java.io.IOException;

import org.apache.lucene.codecs.DocValuesConsumer;
import org.apache.lucene.codecs.DocValuesProducer;
import org.apache.lucene.codecs.NormsFormat;
import org.apache.lucene.index.SegmentReadState;
import org.apache.lucene.index.SegmentWriteState;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

@Deprecated
public class FenvovelNormsFormat extends NormsFormat {
    NormsFormat delegate;
    String basePath;

    public FenvovelNormsFormat(String basePath, NormsFormat delegate) {
        this.delegate = delegate;
        this.basePath = basePath;
    }

    @Override
    public DocValuesConsumer normsConsumer(SegmentWriteState state) throws IOException {
        // A null or empty path sends the call straight to the delegate with the original state.
        if(null!=basePath && !basePath.isEmpty()) {
            Directory directory = FSDirectory.open(new File(basePath));
            // Only the directory differs from the incoming state.
            SegmentWriteState newSegmentWriteState = new SegmentWriteState(state.infoStream, directory, state.segmentInfo, state.fieldInfos, state.termIndexInterval, state.segDeletes, state.context);
            return delegate.normsConsumer(newSegmentWriteState);
        }
        return delegate.normsConsumer(state);
    }

    @Override
    public DocValuesProducer normsProducer(SegmentReadState state) throws IOException {
        // Reading must use the same path that was set when writing, or the delegate will look in a
        // directory without these norms files.
        if(basePath!=null && !basePath.isEmpty()) {
            Directory directory = FSDirectory.open(new File(basePath));
            SegmentReadState newSegmentReadState = new SegmentReadState(directory, state.segmentInfo, state.fieldInfos, state.context,
                    state.termsIndexDivisor, state.segmentSuffix);
            return delegate.normsProducer(newSegmentReadState);
        }
        return delegate.normsProducer(state);
    }
}
