/*
 * Sends postings to a fixed filesystem directory when a base path is set, while the wrapped
 * postings format still does all the encoding and decoding. Both directions rebuild the segment
 * state around a freshly opened FSDirectory. Both must see the same base path for the producer to
 * find what the consumer wrote.
 */
package org.apache.lucene.codecs.fenvovel.v1;

import java.io.File;
import java.io.IOException;

import org.apache.lucene.codecs.FieldsConsumer;
import org.apache.lucene.codecs.FieldsProducer;
import org.apache.lucene.codecs.PostingsFormat;
import org.apache.lucene.index.SegmentReadState;
import org.apache.lucene.index.SegmentWriteState;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

public class FenvovelPostingFormat extends PostingsFormat
{

    String basePath;
    PostingsFormat delegate;

    public FenvovelPostingFormat(String basePath, PostingsFormat delegate)
    {
        // "Fenvovel" is the name this format is known by for Lucene's name-based lookup.
        super("Fenvovel");
        this.delegate = delegate;
        this.basePath = basePath;
    }

    @Override
    public FieldsConsumer fieldsConsumer(SegmentWriteState state) throws IOException
    {
        if (basePath != null && !basePath.isEmpty())
        {
            // Each call opens its own FSDirectory on the base path and hands it to the delegate's
            // consumer.
            Directory directory = FSDirectory.open(new File(basePath));

            // The write state keeps the original segment info, field infos, terms index interval,
            // deletes and context, and only the directory is replaced.
            SegmentWriteState newSegmentWriteState = new SegmentWriteState(state.infoStream, directory,
                    state.segmentInfo, state.fieldInfos, state.termIndexInterval, state.segDeletes, state.context);

            return delegate.fieldsConsumer(newSegmentWriteState);
        }
        return delegate.fieldsConsumer(state);
    }

    @Override
    public FieldsProducer fieldsProducer(SegmentReadState state) throws IOException
    {
        if (basePath != null && !basePath.isEmpty())
        {

            Directory directory = FSDirectory.open(new File(basePath));

            SegmentReadState newSegmentReadState = new SegmentReadState(directory, state.segmentInfo, state.fieldInfos,
                    state.context, state.termsIndexDivisor, state.segmentSuffix);

            return delegate.fieldsProducer(newSegmentReadState);
        }
        // With a null or empty base path, the delegate reads from Lucene's directory unchanged.
        return delegate.fieldsProducer(state);
    }
}
