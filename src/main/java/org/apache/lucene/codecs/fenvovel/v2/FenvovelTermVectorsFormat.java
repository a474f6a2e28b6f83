/*
 * Term vectors format that forwards reading and writing to a delegate. When the commit user data
 * names a base index folder, it swaps the given directory for an FSDirectory opened at that folder
 * under the parent directory reported by FenvovelSearchCodec. Otherwise the delegate sees the
 * original directory.
 */
package org.apache.lucene.codecs.fenvovel.v2;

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

public class FenvovelTermVectorsFormat extends TermVectorsFormat {

    TermVectorsFormat delegate;

    public FenvovelTermVectorsFormat(TermVectorsFormat delegate) {
        this.delegate = delegate;
    }

    @Override
    public TermVectorsReader vectorsReader(Directory directory, SegmentInfo segmentInfo, FieldInfos fieldInfos, IOContext context) throws IOException {
        String baseFolder = FenvovelSearchCodec.retrieveBaseIndexFolder(directory);
        // Redirection applies only to a non-null, non-empty folder name, which a failed commit
        // read never produces.
        if (baseFolder != null && !baseFolder.isEmpty()) {
            // The new directory goes to the delegate's reader as is, and this method does not
            // close it.
            Directory newDirectory = FSDirectory.open(new File(FenvovelSearchCodec.getParentDir(directory), baseFolder));
            return delegate.vectorsReader(newDirectory, segmentInfo, fieldInfos, context);
        }
        return delegate.vectorsReader(directory, segmentInfo, fieldInfos, context);
    }

    @Override
    public TermVectorsWriter vectorsWriter(Directory directory, SegmentInfo segmentInfo, IOContext context) throws IOException {
        String baseFolder = FenvovelSearchCodec.retrieveBaseIndexFolder(directory);
        // Writers follow the same lookup as readers, so vectors are read back from the folder they
        // were written to.
        if (baseFolder != null && !baseFolder.isEmpty()) {
            Directory newDirectory = FSDirectory.open(new File(FenvovelSearchCodec.getParentDir(directory), baseFolder));
            return delegate.vectorsWriter(newDirectory, segmentInfo, context);
        }
        return delegate.vectorsWriter(directory, segmentInfo, context);
    }

}
