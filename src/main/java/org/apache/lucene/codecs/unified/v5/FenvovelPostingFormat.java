/*
 * Wraps another postings format so a segment's postings, the terms and their document lists, go to
 * a folder the codec picks for that segment. Writing and reading each ask the codec for the base
 * folder. When the folder is non-empty, they open an FSDirectory under the codec's index root
 * path, copy the segment state onto that directory and delegate. Otherwise they use the caller's
 * state as is.
 */
package org.apache.lucene.codecs.unified.v5;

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

public class FenvovelPostingFormat extends PostingsFormat {

    /**
     * Supplies the per-segment folder and the root path it is resolved against.
     */
    FenvovelCodec codec;
    /**
     * Does the actual encoding and decoding of postings.
     */
    PostingsFormat delegate;

    public FenvovelPostingFormat(FenvovelCodec codec, PostingsFormat delegate) {
        // PostingsFormat.forName resolves formats by this name, so renaming it stops segments
        // already written with it from being read.
        super("FenvovelPostingFormat");

        this.codec = codec;
        this.delegate = delegate;
    }

    @Override
    public FieldsConsumer fieldsConsumer(SegmentWriteState stateScope) throws IOException {
        // A null or empty result sends the call to the delegate with the unchanged state at the
        // end of the method.
        final String baseFolder = codec.retrieveIndexBaseFolder(stateScope.directory, stateScope.segmentInfo.name, true);
        if(null != baseFolder && !baseFolder.isEmpty()) {
            Directory newDir = null;
            try {
                newDir = FSDirectory.open(new File(codec.getIndexRootPath(stateScope.directory), baseFolder));
                SegmentWriteState newSegmentWriteState = new SegmentWriteState(stateScope.infoStream, newDir, stateScope.segmentInfo,
                        stateScope.fieldInfos, stateScope.termIndexInterval, stateScope.segDeletes, stateScope.context);
                return delegate.fieldsConsumer(newSegmentWriteState);
            }catch (IOException ioe) {
                // The rethrown exception wraps the original as its cause.
                throw new IOException (ioe);
            }finally {
                try {
                    if(null != newDir ) {
                        newDir.close();
                    }
                }catch (IOException e) {
                    //ignore
                }
            }
        }
        return delegate.fieldsConsumer(stateScope);
    }

    @Override
    public FieldsProducer fieldsProducer(SegmentReadState stateScope) throws IOException {
        final String baseFolder = codec.retrieveIndexBaseFolder(stateScope.directory, stateScope.segmentInfo.name, true);
        if(null != baseFolder && !baseFolder.isEmpty()) {
            Directory newDir = null;
            try {
                newDir = FSDirectory.open(new File(codec.getIndexRootPath(stateScope.directory), baseFolder));
                // The terms index divisor and segment suffix are passed through, so the delegate
                // loads the same files with the same terms index setting as it would without the
                // redirect.
                SegmentReadState newSegmentReadState = new SegmentReadState(newDir, stateScope.segmentInfo, stateScope.fieldInfos,
                        stateScope.context, stateScope.termsIndexDivisor, stateScope.segmentSuffix);
                return delegate.fieldsProducer(newSegmentReadState);
            }catch (IOException ioe){
                throw new IOException (ioe);
            }finally {
                try {
                    if(null != newDir ) {
                        newDir.close();
                    }
                }catch (IOException e) {
                    //ignore
                }
            }
        }
        return delegate.fieldsProducer(stateScope);
    }

}
