/*
 * Sends term vectors reads and writes to the term vectors format of the codec version that the
 * codec reports for the given directory. That format is built by reflection the first time each
 * version is seen and reused afterwards.
 */
package org.apache.lucene.codecs.unified.comm;

import java.io.IOException;

import org.apache.lucene.codecs.TermVectorsFormat;
import org.apache.lucene.codecs.TermVectorsReader;
import org.apache.lucene.codecs.TermVectorsWriter;
import org.apache.lucene.codecs.unified.FenvovelCodec;
import org.apache.lucene.index.FieldInfos;
import org.apache.lucene.index.SegmentInfo;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.IOContext;

/**
 * Term vectors format that hands each read and write to the term vectors format of the codec
 * version of the index being read or written.
 */
public class FenvovelTermVectorsFormat extends TermVectorsFormat
{
    private final FormatVersions<TermVectorsFormat> versions;

    public FenvovelTermVectorsFormat(FenvovelCodec codec, TermVectorsFormat delegate)
    {
        this.versions = new FormatVersions<TermVectorsFormat>(codec, TermVectorsFormat.class, delegate, "FenvovelTermVectorsFormat");
    }

    @Override
    public TermVectorsReader vectorsReader(Directory directory, SegmentInfo segmentInfo, FieldInfos fieldInfos,
            IOContext context) throws IOException
    {
        // The version is resolved from the directory argument on every call, so readers and
        // writers for indexes of different versions can come from the same instance.
        return versions.forDirectory(directory).vectorsReader(directory, segmentInfo, fieldInfos, context);
    }

    @Override
    public TermVectorsWriter vectorsWriter(Directory directory, SegmentInfo segmentInfo, IOContext context)
            throws IOException
    {
        return versions.forDirectory(directory).vectorsWriter(directory, segmentInfo, context);
    }
}
