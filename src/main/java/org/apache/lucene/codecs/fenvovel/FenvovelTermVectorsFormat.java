/*
 * Term vectors format that wraps another one and, when the base path is non-empty, gives the
 * wrapped reader and writer an FSDirectory opened on that path instead of the segment's directory.
 * Segment info, field infos and context are passed through, so vectors written under a path are
 * read back from the same path.
 */
package org.apache.lucene.codecs.fenvovel;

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

@Deprecated
public class FenvovelTermVectorsFormat extends TermVectorsFormat {
    String basePath;
    TermVectorsFormat delegate;

    public FenvovelTermVectorsFormat(String basePath, TermVectorsFormat delegate) {
        this.basePath = basePath;
        this.delegate = delegate;
    }

    @Override
    public TermVectorsReader vectorsReader(Directory directory, SegmentInfo segmentInfo, FieldInfos fieldInfos, IOContext context) throws IOException {
        // A null or empty path means the caller's directory is used, as in the final return.
        if(null!=basePath && !basePath.isEmpty()) {
            Directory newDirectory = FSDirectory.open(new File(basePath));
            return delegate.vectorsReader(newDirectory, segmentInfo, fieldInfos, context);
        }
        return delegate.vectorsReader(directory, segmentInfo, fieldInfos, context);
    }

    @Override
    public TermVectorsWriter vectorsWriter(Directory directory, SegmentInfo segmentInfo, IOContext context) throws IOException {
        // The writer must be given the same path later used by vectorsReader, or the reader will
        // not find these files.
        if(null!=basePath && !basePath.isEmpty()) {
            Directory newDirectory = FSDirectory.open(new File(basePath));
            return delegate.vectorsWriter(newDirectory, segmentInfo, context);
        }
        return delegate.vectorsWriter(directory, segmentInfo, context);
    }
}
