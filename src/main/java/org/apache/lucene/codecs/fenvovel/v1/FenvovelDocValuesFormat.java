/*
 * Redirects doc values storage to a fixed filesystem directory when a base path is set, and
 * otherwise keeps the directory Lucene supplies. The consumer and the producer each rebuild the
 * segment state around the new directory and hand it to the wrapped format, which does all the
 * encoding and decoding. Reading and writing must see the same base path for the producer to find
 * what the consumer wrote.
 */
package org.apache.lucene.codecs.fenvovel.v1;

import java.io.File;
import java.io.IOException;

import org.apache.lucene.codecs.DocValuesConsumer;
import org.apache.lucene.codecs.DocValuesFormat;
import org.apache.lucene.codecs.DocValuesProducer;
import org.apache.lucene.index.SegmentReadState;
import org.apache.lucene.index.SegmentWriteState;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

public class FenvovelDocValuesFormat extends DocValuesFormat
{
    String basePath;
    DocValuesFormat delegate;

    /**
     * A null or empty basePath turns redirection off, and both methods then pass Lucene's state
     * straight to the delegate.
     */
    public FenvovelDocValuesFormat(String basePath, DocValuesFormat delegate)
    {
        super("fenvovel");
        this.basePath = basePath;
        this.delegate = delegate;
    }

    @Override
    public DocValuesConsumer fieldsConsumer(SegmentWriteState state) throws IOException
    {
        if (basePath != null && !basePath.isEmpty())
        {
            // Each call opens a new FSDirectory on the base path, and the consumer returned by the
            // delegate writes into it.
            Directory directory = FSDirectory.open(new File(basePath));

            // The inner state copies the info stream, segment and field infos, terms index
            // interval, deletes and context, swapping in the new directory. Wrapping it again with
            // the original segment suffix keeps the per-segment file names as they would be
            // without redirection.
            SegmentWriteState newSegmentWriteState = new SegmentWriteState(new SegmentWriteState(state.infoStream, directory,
                    state.segmentInfo, state.fieldInfos, state.termIndexInterval, state.segDeletes, state.context),
                    state.segmentSuffix);

            return delegate.fieldsConsumer(newSegmentWriteState);
        }
        return delegate.fieldsConsumer(state);
    }

    @Override
    public DocValuesProducer fieldsProducer(SegmentReadState state) throws IOException
    {
        if (basePath != null && !basePath.isEmpty())
        {
            // Reading rebuilds the state the same way, keeping the original suffix and terms index
            // divisor, so the producer looks where the consumer wrote.
            Directory directory = FSDirectory.open(new File(basePath));

            SegmentReadState newSegmentReadState = new SegmentReadState(directory, state.segmentInfo, state.fieldInfos,
                    state.context, state.termsIndexDivisor, state.segmentSuffix);

            return delegate.fieldsProducer(newSegmentReadState);
        }

        return delegate.fieldsProducer(state);
    }

}
