/*
 * Wraps another doc values format so that doc values live in a base index folder whenever the
 * commit user data of the segment's index names one. Both methods ask FenvovelSearchCodec for the
 * folder name and for the directory that holds it. They then rebuild the segment state around a
 * new FSDirectory opened there and pass that state to the delegate. With no folder named, the
 * delegate receives the original state unchanged.
 */
package org.apache.lucene.codecs.fenvovel.v2;

import java.io.File;
import java.io.IOException;

import org.apache.lucene.codecs.DocValuesConsumer;
import org.apache.lucene.codecs.DocValuesFormat;
import org.apache.lucene.codecs.DocValuesProducer;
import org.apache.lucene.index.SegmentReadState;
import org.apache.lucene.index.SegmentWriteState;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

public class FenvovelDocValuesFormat extends DocValuesFormat {

    DocValuesFormat delegate;

    public FenvovelDocValuesFormat(DocValuesFormat delegate) {
        // Registers this format under the name fenvovel, whatever name the delegate carries.
        super("fenvovel");
        this.delegate = delegate;
    }

    @Override
    public DocValuesConsumer fieldsConsumer(SegmentWriteState state) throws IOException {
        String baseFolder = FenvovelSearchCodec.retrieveBaseIndexFolder(state.directory);
        // A null name means the commit could not be read or lacks the key. An empty name is
        // handled the same way, so the original directory is kept.
        if (baseFolder != null && !baseFolder.isEmpty()) {
            // If getParentDir returns null, the File constructor treats the parent as absent, and
            // the folder name resolves against the working directory.
            Directory newDirectory = FSDirectory.open(new File(FenvovelSearchCodec.getParentDir(state.directory),
                    baseFolder));
            // Only the directory is swapped. Segment info, field infos, term index interval,
            // deletes and context are copied so the delegate still writes this same segment.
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
    public DocValuesProducer fieldsProducer(SegmentReadState state) throws IOException {
        String baseFolder = FenvovelSearchCodec.retrieveBaseIndexFolder(state.directory);
        if (baseFolder != null && !baseFolder.isEmpty()) {
            Directory newDirectory = FSDirectory.open(new File(FenvovelSearchCodec.getParentDir(state.directory),
                    baseFolder));
            // Mirrors the write path, so producers look in the same folder the consumer wrote to,
            // as long as the commit data still names it.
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
