package org.apache.lucene.codecs.unified.comm;

import java.io.IOException;

import org.apache.lucene.codecs.DocValuesConsumer;
import org.apache.lucene.codecs.DocValuesFormat;
import org.apache.lucene.codecs.DocValuesProducer;
import org.apache.lucene.codecs.unified.FenvovelCodec;
import org.apache.lucene.index.SegmentReadState;
import org.apache.lucene.index.SegmentWriteState;

/**
 * Doc values format that hands each read and write to the doc values format of the codec version
 * of the index being read or written.
 */
public class FenvovelDocValuesFormat extends DocValuesFormat
{
    private final FormatVersions<DocValuesFormat> versions;

    public FenvovelDocValuesFormat(FenvovelCodec codec, DocValuesFormat delegate)
    {
        super("FenvovelDocValuesFormat");
        this.versions = new FormatVersions<DocValuesFormat>(codec, DocValuesFormat.class, delegate, "FenvovelDocValuesFormat");
    }

    @Override
    public DocValuesConsumer fieldsConsumer(SegmentWriteState state) throws IOException
    {
        return versions.forDirectory(state.directory).fieldsConsumer(state);
    }

    @Override
    public DocValuesProducer fieldsProducer(SegmentReadState state) throws IOException
    {
        return versions.forDirectory(state.directory).fieldsProducer(state);
    }
}
