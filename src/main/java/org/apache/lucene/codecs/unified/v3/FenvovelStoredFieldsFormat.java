package org.apache.lucene.codecs.unified.v3;

import java.io.File;
import java.io.IOException;

import org.apache.lucene.codecs.StoredFieldsFormat;
import org.apache.lucene.codecs.StoredFieldsReader;
import org.apache.lucene.codecs.StoredFieldsWriter;
import org.apache.lucene.codecs.compressing.CompressingStoredFieldsFormat;
import org.apache.lucene.codecs.compressing.CompressionMode;
import org.apache.lucene.codecs.unified.CodecUtil;
import org.apache.lucene.codecs.unified.FenvovelCodec;
import org.apache.lucene.index.FieldInfos;
import org.apache.lucene.index.SegmentInfo;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.IOContext;

/**
 * Stored fields format that always uses its own compressing delegate and moves its files into a
 * base folder under the index root when one is configured and the segment's files lie there.
 */
public class FenvovelStoredFieldsFormat extends StoredFieldsFormat {
    
    FenvovelCodec                   codec;
    CompressingStoredFieldsFormat  delegate;
    
    // The passed-in delegate is ignored; a high-compression format is always used
    public FenvovelStoredFieldsFormat(FenvovelCodec codec, StoredFieldsFormat delegate) {
        this.codec = codec;
        // The chunk size is 1 << 14 = 16384. The format name is written into file headers and
        // checked on read, so changing either the name or the mode makes existing files
        // unreadable.
        this.delegate = new CompressingStoredFieldsFormat("CompressingStoredFieldsFormat",
                                                          CompressionMode.HIGH_COMPRESSION, 1 << 14);
    }
    
    @Override
    public StoredFieldsReader fieldsReader(Directory directory, SegmentInfo si, FieldInfos fn, IOContext context) throws IOException {
        String baseFolder = codec.retrieveIndexBaseFolder(directory, si.name, false);
        // A null or empty base folder means the given directory is used directly.
        if (baseFolder == null || baseFolder.isEmpty()) return delegate.fieldsReader(directory, si, fn, context);
        // Read from the base folder under the index root
        Directory newDir = null;
        try {
            newDir = FSDirectory.open(new File(codec.getIndexRootPath(directory), baseFolder));
            return delegate.fieldsReader(newDir, si, fn, context);
        } catch (IOException ioe) {
            // The IOException is rethrown wrapped, with the original as its cause.
            throw new IOException(ioe);
        } finally {
            // The opened directory is closed when this method returns, even on success. Close
            // errors are swallowed so they cannot replace the outcome.
            try {
                if (newDir != null) newDir.close();
            } catch (IOException e) {}
        }
    }
    
    @Override
    public StoredFieldsWriter fieldsWriter(Directory directory, SegmentInfo si, IOContext context) throws IOException {
        String baseFolder = codec.retrieveIndexBaseFolder(directory, si.name, false);
        if (baseFolder == null || baseFolder.isEmpty()) return delegate.fieldsWriter(directory, si, context);
        // Write into the base folder under the index root; the directory stays open for the writer
        Directory newDir = null;
        boolean success = false;
        try {
            newDir = FSDirectory.open(new File(codec.getIndexRootPath(directory), baseFolder));
            StoredFieldsWriter writer = delegate.fieldsWriter(newDir, si, context);
            success = true;
            return writer;
        } catch (IOException ioe) {
            throw new IOException(ioe);
        } finally {
            try {
                if (!success && newDir != null) newDir.close();
            } catch (IOException e) {}
        }
    }
    
}
