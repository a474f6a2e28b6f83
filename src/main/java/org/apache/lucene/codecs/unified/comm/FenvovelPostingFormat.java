package org.apache.lucene.codecs.unified.comm;

import java.io.IOException;

import org.apache.lucene.codecs.FieldsConsumer;
import org.apache.lucene.codecs.FieldsProducer;
import org.apache.lucene.codecs.PostingsFormat;
import org.apache.lucene.codecs.unified.FenvovelCodec;
import org.apache.lucene.index.SegmentReadState;
import org.apache.lucene.index.SegmentWriteState;

/**
 * Postings format that hands each read and write to the postings format of the codec version of
 * the index being read or written.
 */
public class FenvovelPostingFormat extends PostingsFormat
{
    private final FormatVersions<PostingsFormat> versions;

    public FenvovelPostingFormat(FenvovelCodec codec, PostingsFormat delegate)
    {
        super("FenvovelPostingFormat");
        this.versions = new FormatVersions<PostingsFormat>(codec, PostingsFormat.class, delegate, "FenvovelPostingFormat");
    }

    @Override
    public FieldsConsumer fieldsConsumer(SegmentWriteState state) throws IOException
    {
        return versions.forDirectory(state.directory).fieldsConsumer(state);
    }

    @Override
    public FieldsProducer fieldsProducer(SegmentReadState state) throws IOException
    {
        return versions.forDirectory(state.directory).fieldsProducer(state);
    }
}
