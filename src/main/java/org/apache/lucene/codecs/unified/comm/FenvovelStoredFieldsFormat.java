/*
 * Sends stored fields reads and writes to the stored fields format of the codec version that the
 * codec reports for the directory given to each call. That format is the class
 * FenvovelStoredFieldsFormat in the version's package, built once per version and then reused.
 */
package org.apache.lucene.codecs.unified.comm;

import java.io.IOException;

import org.apache.lucene.codecs.StoredFieldsFormat;
import org.apache.lucene.codecs.StoredFieldsReader;
import org.apache.lucene.codecs.StoredFieldsWriter;
import org.apache.lucene.codecs.unified.FenvovelCodec;
import org.apache.lucene.index.FieldInfos;
import org.apache.lucene.index.SegmentInfo;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.IOContext;

/**
 * Stored fields format that hands each read and write to the stored fields format of the codec
 * version of the index being read or written.
 */
public class FenvovelStoredFieldsFormat extends StoredFieldsFormat
{
    private final FormatVersions<StoredFieldsFormat> versions;

    public FenvovelStoredFieldsFormat(FenvovelCodec codec, StoredFieldsFormat delegate)
    {
        // The wrapped format goes to each versioned format's (FenvovelCodec, StoredFieldsFormat)
        // constructor; a version without that class or constructor shows up as an IOException on
        // first use.
        this.versions = new FormatVersions<StoredFieldsFormat>(codec, StoredFieldsFormat.class, delegate, "FenvovelStoredFieldsFormat");
    }

    @Override
    public StoredFieldsReader fieldsReader(Directory directory, SegmentInfo si, FieldInfos fn, IOContext context)
            throws IOException
    {
        return versions.forDirectory(directory).fieldsReader(directory, si, fn, context);
    }

    @Override
    public StoredFieldsWriter fieldsWriter(Directory directory, SegmentInfo si, IOContext context) throws IOException
    {
        return versions.forDirectory(directory).fieldsWriter(directory, si, context);
    }
}
