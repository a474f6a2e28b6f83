package org.apache.lucene.codecs.unified.v3;

import java.io.File;
import java.io.IOException;

import org.apache.lucene.codecs.TermVectorsFormat;
import org.apache.lucene.codecs.TermVectorsReader;
import org.apache.lucene.codecs.TermVectorsWriter;
import org.apache.lucene.codecs.compressing.CompressingTermVectorsFormat;
import org.apache.lucene.codecs.compressing.CompressionMode;
import org.apache.lucene.codecs.unified.CodecUtil;
import org.apache.lucene.codecs.unified.FenvovelCodec;
import org.apache.lucene.index.FieldInfos;
import org.apache.lucene.index.SegmentInfo;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.IOContext;

/**
 * Term vectors format that always uses its own compressing delegate and moves its files into a
 * base folder under the index root when one is configured and the segment's files lie there.
 */
public class FenvovelTermVectorsFormat extends TermVectorsFormat {
    
    FenvovelCodec             codec;
    TermVectorsFormat        delegate;
    
    // The passed-in delegate is ignored; a fast compressing format is always used
    public FenvovelTermVectorsFormat(FenvovelCodec codec, TermVectorsFormat delegate) {
        this.codec = codec;
        // The chunk size is 1 << 12 = 4096, and the segment suffix is empty. The format name is
        // checked against file headers on read, so it must match what existing files were written
        // with.
        this.delegate = new CompressingTermVectorsFormat("Lucene41StoredFields", "", CompressionMode.FAST, 1 << 12);
    }
    
    @Override
    public TermVectorsReader vectorsReader(Directory directory, SegmentInfo segmentInfo, FieldInfos fieldInfos, IOContext context) throws IOException {
        String baseFolder = codec.retrieveIndexBaseFolder(directory, segmentInfo.name, false);
        // A null or empty base folder means the given directory is used directly.
        if (baseFolder == null || baseFolder.isEmpty()) return delegate.vectorsReader(directory, segmentInfo, fieldInfos, context);
        // Read from the base folder under the index root
        Directory newDir = null;
        try {
            newDir = FSDirectory.open(new File(codec.getIndexRootPath(directory), baseFolder));
            return delegate.vectorsReader(newDir, segmentInfo, fieldInfos, context);
        } catch (IOException ioe) {
            // The IOException is rethrown wrapped, with the original as its cause.
            throw new IOException(ioe);
        } finally {
            // The opened directory is closed when this method returns, even on success. Close
            // errors are swallowed.
            try {
                if (newDir != null) newDir.close();
            } catch (IOException e) {}
        }
    }
    
    @Override
    public TermVectorsWriter vectorsWriter(Directory directory, SegmentInfo segmentInfo, IOContext context) throws IOException {
        String baseFolder = codec.retrieveIndexBaseFolder(directory, segmentInfo.name, false);
        if (baseFolder == null || baseFolder.isEmpty()) return delegate.vectorsWriter(directory, segmentInfo, context);
        // Write into the base folder under the index root
        Directory newDir = null;
        try {
            newDir = FSDirectory.open(new File(codec.getIndexRootPath(directory), baseFolder));
            TermVectorsWriter writer = delegate.vectorsWriter(newDir, segmentInfo, context);
            // The writer deletes its files through the directory on abort, so it stays open.
            newDir = null;
            return writer;
        } catch (IOException ioe) {
            throw new IOException(ioe);
        } finally {
            try {
                if (newDir != null) newDir.close();
            } catch (IOException e) {}
        }
    }
    
}
