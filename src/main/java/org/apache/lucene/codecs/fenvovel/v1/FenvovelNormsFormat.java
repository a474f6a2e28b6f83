/*
 * Redirects norms files to a fixed filesystem directory when a base path is set, passing the
 * rebuilt segment state to the wrapped norms format for encoding and decoding. With a null or
 * empty base path, both methods hand Lucene's own state straight through.
 */
package org.apache.lucene.codecs.fenvovel.v1;

import java.io.File;
import java.io.IOException;

import org.apache.lucene.codecs.DocValuesConsumer;
import org.apache.lucene.codecs.DocValuesProducer;
import org.apache.lucene.codecs.NormsFormat;
import org.apache.lucene.index.SegmentReadState;
import org.apache.lucene.index.SegmentWriteState;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

public class FenvovelNormsFormat extends NormsFormat
{

    NormsFormat delegate;
    String basePath;

    /**
     * NormsFormat takes no name, so unlike the doc values and postings wrappers, only the delegate
     * and the path are stored.
     */
    public FenvovelNormsFormat(String basePath, NormsFormat delegate)
    {
        this.delegate = delegate;
        this.basePath = basePath;
    }

    @Override
    public DocValuesConsumer normsConsumer(SegmentWriteState state) throws IOException
    {

        if (basePath != null && !basePath.isEmpty())
        {

            Directory directory = FSDirectory.open(new File(basePath));

            // The write state copies the info stream, segment and field infos, terms index
            // interval, deletes and context, and only the directory changes.
            SegmentWriteState newSegmentWriteState = new SegmentWriteState(state.infoStream, directory,
                    state.segmentInfo, state.fieldInfos, state.termIndexInterval, state.segDeletes, state.context);

            return delegate.normsConsumer(newSegmentWriteState);
        }
        return delegate.normsConsumer(state);
    }

    @Override
    public DocValuesProducer normsProducer(SegmentReadState state) throws IOException
    {
        if (basePath != null && !basePath.isEmpty())
        {

            Directory directory = FSDirectory.open(new File(basePath));

            // The read state also carries the original segment suffix and terms index divisor, so
            // the producer opens the files under their usual names.
            SegmentReadState newSegmentReadState = new SegmentReadState(directory, state.segmentInfo, state.fieldInfos,
                    state.context, state.termsIndexDivisor, state.segmentSuffix);

            return delegate.normsProducer(newSegmentReadState);
        }

        return delegate.normsProducer(state);
    }

}
