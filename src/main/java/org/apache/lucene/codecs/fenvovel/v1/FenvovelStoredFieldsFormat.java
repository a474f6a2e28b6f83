/*
 * Redirects stored fields to a fixed filesystem directory when a base path is set, asking the
 * delegate format for its reader and writer against that directory. It extends
 * CompressingStoredFieldsFormat, but both overridden methods return the delegate's reader or
 * writer. The on-disk encoding is therefore whatever the delegate uses.
 */
package org.apache.lucene.codecs.fenvovel.v1;

import java.io.File;
import java.io.IOException;

import org.apache.lucene.codecs.StoredFieldsFormat;
import org.apache.lucene.codecs.StoredFieldsReader;
import org.apache.lucene.codecs.StoredFieldsWriter;
import org.apache.lucene.codecs.compressing.CompressingStoredFieldsFormat;
import org.apache.lucene.codecs.compressing.CompressionMode;
import org.apache.lucene.index.FieldInfos;
import org.apache.lucene.index.SegmentInfo;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.IOContext;

public class FenvovelStoredFieldsFormat extends CompressingStoredFieldsFormat
{

    String basePath;
    StoredFieldsFormat delegate;

    public FenvovelStoredFieldsFormat(String basePath, StoredFieldsFormat delegate)
    {
        // The superclass receives HIGH_COMPRESSION and a chunk size of 1 << 14, which is 16384
        // bytes. The overridden reader and writer below do not go through these settings.
        super("CompressingStoredFieldsFormat", CompressionMode.HIGH_COMPRESSION, 1 << 14);
        this.basePath = basePath;
        this.delegate = delegate;

    }

    @Override
    public StoredFieldsReader fieldsReader(Directory directory, SegmentInfo si, FieldInfos fn, IOContext context)
            throws IOException
    {
        if (basePath != null && !basePath.isEmpty())
        {

            // A new FSDirectory is opened on each call and given to the delegate's reader, which
            // loads the segment's stored fields from it.
            Directory newDirectory = FSDirectory.open(new File(basePath));
            return delegate.fieldsReader(newDirectory, si, fn, context);
        }

        return delegate.fieldsReader(directory, si, fn, context);

    }

    @Override
    public StoredFieldsWriter fieldsWriter(Directory directory, SegmentInfo si, IOContext context) throws IOException
    {
        if (basePath != null && !basePath.isEmpty())
        {
            // Writing opens the same path, so a reader created with the same base path finds these
            // files.
            Directory newDirectory = FSDirectory.open(new File(basePath));
            return delegate.fieldsWriter(newDirectory, si, context);
        }

        return delegate.fieldsWriter(directory, si, context);

    }

}
