/*
 * Postings format registered as "Fenvovel" that wraps another postings format and, when the base
 * path is non-empty, opens an FSDirectory on that path for the wrapped consumer and producer. The
 * segment write or read state is rebuilt around that directory, with segment info, field infos,
 * term index settings, deletes, context and suffix carried over, so terms and postings files land
 * at the path and are read back from it under the same names.
 */
package org.apache.lucene.codecs.fenvovel;

import java.io.File;
import java.io.IOException;

import org.apache.lucene.codecs.FieldsConsumer;
import org.apache.lucene.codecs.FieldsProducer;
import org.apache.lucene.codecs.PostingsFormat;
import org.apache.lucene.index.SegmentReadState;
import org.apache.lucene.index.SegmentWriteState;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

@Deprecated
public class FenvovelPostingFormat extends PostingsFormat {
    String basePath;
    PostingsFormat delegate;

    public FenvovelPostingFormat(String basePath, PostingsFormat delegate) {
        // "Fenvovel" is the postings format name passed to PostingsFormat.
        super("Fenvovel");
        this.delegate = delegate;
        this.basePath = basePath;
    }

    @Override
    public FieldsConsumer fieldsConsumer(SegmentWriteState state) throws IOException {
        // A null or empty path keeps the postings in the segment's own directory.
        if(null != basePath && !basePath.isEmpty()) {
            Directory directory = FSDirectory.open(new File(basePath));
            // The term index interval and pending deletes are passed through so the delegate
            // writes exactly as it would in the original directory.
            SegmentWriteState newSegmentWriteState = new SegmentWriteState(state.infoStream, directory, state.segmentInfo, state.fieldInfos,
                    state.termIndexInterval,
                    state.segDeletes, state.context);
            return delegate.fieldsConsumer(newSegmentWriteState);
        }
        return delegate.fieldsConsumer(state);
    }

    @Override
    public FieldsProducer fieldsProducer(SegmentReadState state) throws IOException {
        // The terms index divisor and segment suffix are copied, so loading from the path matches
        // what the consumer wrote there.
        if(null != basePath && !basePath.isEmpty()) {
            Directory directory = FSDirectory.open(new File(basePath));
            SegmentReadState newSegmentReadState = new SegmentReadState(directory, state.segmentInfo, state.fieldInfos, state.context,
                    state.termsIndexDivisor, state.segmentSuffix);
            return delegate.fieldsProducer(newSegmentReadState);
        }
        return delegate.fieldsProducer(state);
    }
}
