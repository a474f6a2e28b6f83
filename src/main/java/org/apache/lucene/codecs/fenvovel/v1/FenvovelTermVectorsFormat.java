/*
 * Redirects term vector files to a fixed filesystem directory when a base path is set, and leaves
 * the encoding to the delegate format. The reader and the writer each open their own FSDirectory
 * on the path and hand it to the delegate in place of Lucene's directory.
 */
package org.apache.lucene.codecs.fenvovel.v1;

import java.io.File;
import java.io.IOException;

import org.apache.lucene.codecs.TermVectorsFormat;
import org.apache.lucene.codecs.TermVectorsReader;
import org.apache.lucene.codecs.TermVectorsWriter;
import org.apache.lucene.index.FieldInfos;
import org.apache.lucene.index.SegmentInfo;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.IOContext;

public class FenvovelTermVectorsFormat extends TermVectorsFormat
{
    String basePath;
    TermVectorsFormat delegate;

    /**
     * A null or empty basePath makes both methods plain pass-throughs to the delegate.
     */
    public FenvovelTermVectorsFormat(String basePath, TermVectorsFormat delegate)
    {
        this.basePath = basePath;
        this.delegate = delegate;

    }

    @Override
    public TermVectorsReader vectorsReader(Directory directory, SegmentInfo segmentInfo, FieldInfos fieldInfos,
            IOContext context) throws IOException
    {
        if (basePath != null && !basePath.isEmpty())
        {
            // Segment and field infos are passed on unchanged and only the directory differs, so
            // the reader expects the vectors files that the writer put under the same path.
            Directory newDirectory = FSDirectory.open(new File(basePath));
            return delegate.vectorsReader(newDirectory, segmentInfo, fieldInfos, context);
        }
        return delegate.vectorsReader(directory, segmentInfo, fieldInfos, context);
    }

    @Override
    public TermVectorsWriter vectorsWriter(Directory directory, SegmentInfo segmentInfo, IOContext context)
            throws IOException
    {
        if (basePath != null && !basePath.isEmpty())
        {
            Directory newDirectory = FSDirectory.open(new File(basePath));
            return delegate.vectorsWriter(newDirectory, segmentInfo, context);
        }
        return delegate.vectorsWriter(directory, segmentInfo, context);
    }

}
