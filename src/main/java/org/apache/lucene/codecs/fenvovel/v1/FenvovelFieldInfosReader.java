/*
 * Reads a segment's field infos from the base path directory when one is set, and otherwise from
 * the directory Lucene passes in, with the wrapped reader doing the decoding.
 */
package org.apache.lucene.codecs.fenvovel.v1;

import java.io.File;
import java.io.IOException;

import org.apache.lucene.codecs.FieldInfosReader;
import org.apache.lucene.index.FieldInfos;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.IOContext;

final class FenvovelFieldInfosReader extends FieldInfosReader
{

    FieldInfosReader wrappedFieldInfosReader;
    String basePath;

    public FenvovelFieldInfosReader(String basePath, FieldInfosReader wrappedFieldInfosReader)
    {
        this.basePath = basePath;
        this.wrappedFieldInfosReader = wrappedFieldInfosReader;
    }

    @Override
    public FieldInfos read(Directory directory, String segmentName, IOContext context) throws IOException
    {

        if (basePath != null && !basePath.isEmpty())
        {
            // The directory opened here is closed in the finally block even if the read fails.
            // This works because read returns fully loaded FieldInfos rather than an open reader.
            Directory newDirectory = FSDirectory.open(new File(basePath));
            try
            {
                return wrappedFieldInfosReader.read(newDirectory, segmentName, context);
            }
            finally
            {
                newDirectory.close();
            }
        }

        return wrappedFieldInfosReader.read(directory, segmentName, context);
    }

}
