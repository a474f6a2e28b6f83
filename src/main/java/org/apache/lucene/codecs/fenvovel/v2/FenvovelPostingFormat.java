/*
 * Wraps another postings format and places postings in the base index folder that the commit user
 * data of the segment's index names. Both consumer and producer look up the folder and its parent
 * through FenvovelSearchCodec, copy the segment state onto an FSDirectory opened there, and call
 * the delegate. When no folder is named, the delegate gets the original state.
 */
package org.apache.lucene.codecs.fenvovel.v2;

import java.io.File;
import java.io.IOException;

import org.apache.lucene.codecs.FieldsConsumer;
import org.apache.lucene.codecs.FieldsProducer;
import org.apache.lucene.codecs.PostingsFormat;
import org.apache.lucene.index.SegmentReadState;
import org.apache.lucene.index.SegmentWriteState;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

public class FenvovelPostingFormat extends PostingsFormat {

    PostingsFormat delegate;

    public FenvovelPostingFormat(PostingsFormat delegate) {
        // The postings format is registered under the name Fenvovel, regardless of the delegate's
        // name.
        super("Fenvovel");
        this.delegate = delegate;
    }

    @Override
    public FieldsConsumer fieldsConsumer(SegmentWriteState state) throws IOException {
        String baseFolder = FenvovelSearchCodec.retrieveBaseIndexFolder(state.directory);
        // A null result from a failed or keyless commit read, or an empty value, keeps postings in
        // the segment's own directory.
        if (baseFolder != null && !baseFolder.isEmpty()) {
            Directory newDirectory = FSDirectory.open(new File(FenvovelSearchCodec.getParentDir(state.directory),
                    baseFolder));
            // Only the directory changes in the copied state. Term index interval, deletes and
            // context pass through so the delegate writes the same segment.
            SegmentWriteState newSegmentWriteState = new SegmentWriteState(state.infoStream,
                    newDirectory,
                    state.segmentInfo,
                    state.fieldInfos,
                    state.termIndexInterval,
                    state.segDeletes,
                    state.context);
            return delegate.fieldsConsumer(newSegmentWriteState);
        }
        return delegate.fieldsConsumer(state);
    }

    @Override
    public FieldsProducer fieldsProducer(SegmentReadState state) throws IOException {
        String baseFolder = FenvovelSearchCodec.retrieveBaseIndexFolder(state.directory);
        if (baseFolder != null && !baseFolder.isEmpty()) {
            Directory newDirectory = FSDirectory.open(new File(FenvovelSearchCodec.getParentDir(state.directory),
                    baseFolder));
            // Reading rebuilds the state the same way, so the producer opens the files the
            // consumer placed in the base folder.
            SegmentReadState newSegmentReadState = new SegmentReadState(newDirectory,
                    state.segmentInfo,
                    state.fieldInfos,
                    state.context,
                    state.termsIndexDivisor,
                    state.segmentSuffix);
            return delegate.fieldsProducer(newSegmentReadState);
        }
        return delegate.fieldsProducer(state);
    }

}
