package org.apache.lucene.codecs.unified.comm;

import java.io.IOException;

import org.apache.lucene.codecs.DocValuesConsumer;
import org.apache.lucene.codecs.DocValuesProducer;
import org.apache.lucene.codecs.NormsFormat;
import org.apache.lucene.codecs.unified.FenvovelCodec;
import org.apache.lucene.index.SegmentReadState;
import org.apache.lucene.index.SegmentWriteState;

/**
 * Norms format that hands each read and write to the norms format of the codec version of the
 * index being read or written.
 */
public class FenvovelNormsFormat extends NormsFormat
{
    private final FormatVersions<NormsFormat> versions;

    public FenvovelNormsFormat(FenvovelCodec codec, NormsFormat delegate)
    {
        this.versions = new FormatVersions<NormsFormat>(codec, NormsFormat.class, delegate, "FenvovelNormsFormat");
    }

    @Override
    public DocValuesConsumer normsConsumer(SegmentWriteState state) throws IOException
    {
        return versions.forDirectory(state.directory).normsConsumer(state);
    }

    @Override
    public DocValuesProducer normsProducer(SegmentReadState state) throws IOException
    {
        return versions.forDirectory(state.directory).normsProducer(state);
    }
}
