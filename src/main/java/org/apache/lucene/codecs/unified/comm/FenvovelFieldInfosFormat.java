/*
 * Routes field infos reads and writes to the reader or writer of the codec version that the codec
 * reports for the directory given to each call. Readers and writers are resolved through separate
 * FormatVersions, so a version package needs both FenvovelFieldInfosReader and
 * FenvovelFieldInfosWriter classes, each with a constructor taking the codec and the wrapped
 * reader or writer.
 */
package org.apache.lucene.codecs.unified.comm;

import java.io.IOException;

import org.apache.lucene.codecs.FieldInfosFormat;
import org.apache.lucene.codecs.FieldInfosReader;
import org.apache.lucene.codecs.FieldInfosWriter;
import org.apache.lucene.codecs.unified.FenvovelCodec;
import org.apache.lucene.index.FieldInfos;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.IOContext;

/**
 * Field infos format whose reader and writer hand each call to the field infos reader or writer
 * of the codec version of the index being read or written.
 */
public class FenvovelFieldInfosFormat extends FieldInfosFormat
{
    private final FormatVersions<FieldInfosReader> readers;
    private final FormatVersions<FieldInfosWriter> writers;

    public FenvovelFieldInfosFormat(FenvovelCodec codec, FieldInfosFormat delegate) throws IOException
    {
        // The delegate's reader and writer are fetched once, here, and handed to every versioned
        // instance built later.
        this.readers = new FormatVersions<FieldInfosReader>(codec, FieldInfosReader.class,
                delegate.getFieldInfosReader(), "FenvovelFieldInfosReader");
        this.writers = new FormatVersions<FieldInfosWriter>(codec, FieldInfosWriter.class,
                delegate.getFieldInfosWriter(), "FenvovelFieldInfosWriter");
    }

    @Override
    public FieldInfosReader getFieldInfosReader() throws IOException
    {
        // Each call returns a new wrapper, but all of them share the readers cache, and the
        // version is looked up again on every read, so one wrapper can serve indexes of different
        // versions.
        return new FieldInfosReader()
        {
            @Override
            public FieldInfos read(Directory directory, String segmentName, IOContext iocontext) throws IOException
            {
                return readers.forDirectory(directory).read(directory, segmentName, iocontext);
            }
        };
    }

    @Override
    public FieldInfosWriter getFieldInfosWriter() throws IOException
    {
        return new FieldInfosWriter()
        {
            @Override
            public void write(Directory directory, String segmentName, FieldInfos infos, IOContext context)
                    throws IOException
            {
                writers.forDirectory(directory).write(directory, segmentName, infos, context);
            }
        };
    }
}
