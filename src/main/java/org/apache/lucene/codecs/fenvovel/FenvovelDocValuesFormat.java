/*
 * Doc values format registered under the name "fenvovel" that forwards all work to a wrapped
 * format. When a non-empty base path is set, it opens an FSDirectory on that path and rebuilds the
 * segment state around it, so doc values files are written to and read from that directory instead
 * of the segment's own. Every other state field is copied unchanged, which keeps segment names and
 * suffixes identical, so files written under a path are found again when read with the same path.
 */
package org.apache.lucene.codecs.fenvovel;

import java.io.File;
import java.io.IOException;

import org.apache.lucene.codecs.DocValuesConsumer;
import org.apache.lucene.codecs.DocValuesFormat;
import org.apache.lucene.codecs.DocValuesProducer;
import org.apache.lucene.index.SegmentReadState;
import org.apache.lucene.index.SegmentWriteState;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

@Deprecated
public class FenvovelDocValuesFormat extends DocValuesFormat {
    DocValuesFormat delegate;
    String basePath;
    //basePath is the directory these files are flushed to and read from when set
    public FenvovelDocValuesFormat(String basePath, DocValuesFormat delegate) {
        super("fenvovel");
        this.basePath = basePath;
        this.delegate = delegate;
    }

    @Override
    public DocValuesConsumer fieldsConsumer(SegmentWriteState state) throws IOException {
        // A null or empty path leaves the call on the segment's own directory.
        if(null != basePath && !basePath.isEmpty()) {
            //create new segment state to flush elsewhere
            Directory directory = FSDirectory.open(new File(basePath));
            // Only the directory is swapped; info stream, segment and field infos, term index
            // interval, deletes and context are passed through as received.
            SegmentWriteState newSegmentWriteState = new SegmentWriteState(state.infoStream, directory, state.segmentInfo, state.fieldInfos, state.termIndexInterval, state.segDeletes, state.context);
            return delegate.fieldsConsumer(newSegmentWriteState);
        }
        return delegate.fieldsConsumer(state);
    }

    @Override
    public DocValuesProducer fieldsProducer(SegmentReadState state) throws IOException {
        if(null != basePath && !basePath.isEmpty()) {
            //create new segment read from the index path
            Directory directory = FSDirectory.open(new File(basePath));
            // The segment suffix is kept so the delegate looks for the same file names it wrote at
            // this path.
            SegmentReadState newSegmentReadState = new SegmentReadState(directory, state.segmentInfo, state.fieldInfos, state.context, state.termsIndexDivisor, state.segmentSuffix);
            return delegate.fieldsProducer(newSegmentReadState);
        }
        return delegate.fieldsProducer(state);
    }
}
