/*
 * Writes a segment's field infos into the base path directory when one is set, and otherwise into
 * the directory Lucene passes in, with the wrapped writer doing the encoding.
 */
package org.apache.lucene.codecs.fenvovel.v1;

import java.io.File;
import java.io.IOException;

import org.apache.lucene.codecs.FieldInfosWriter;
import org.apache.lucene.index.FieldInfos;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.IOContext;

/**
 * Mirror of FenvovelFieldInfosReader. Given the same basePath, it writes the file that the reader
 * later looks for.
 */
final class FenvovelFieldInfosWriter extends FieldInfosWriter
{

    FieldInfosWriter wrappedFieldInfosWriter;
    String basePath;

    public FenvovelFieldInfosWriter(String basePath, FieldInfosWriter wrappedFieldInfosWriter)
    {
        this.basePath = basePath;
        this.wrappedFieldInfosWriter = wrappedFieldInfosWriter;
    }

    @Override
    public void write(Directory directory, String segmentName, FieldInfos infos, IOContext context) throws IOException
    {

        if (basePath != null && !basePath.isEmpty())
        {
            // The directory is closed in finally after the wrapped writer returns, so a failed
            // write still releases it.
            Directory newDirectory = FSDirectory.open(new File(basePath));
            try
            {
                wrappedFieldInfosWriter.write(newDirectory, segmentName, infos, context);
            }
            finally
            {
                newDirectory.close();
            }
        }
        else
        {
            // With a null or empty base path nothing is redirected, and the caller's directory is
            // used as given.
            wrappedFieldInfosWriter.write(directory, segmentName, infos, context);
        }

    }

}
