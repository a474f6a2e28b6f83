/*
 * Stored fields format that extends CompressingStoredFieldsFormat but overrides both the reader
 * and writer factory methods to call a wrapped format. When the base path is non-empty, each call
 * opens an FSDirectory on that path and hands it to the delegate in place of the segment's
 * directory; otherwise the given directory is used.
 */
package org.apache.lucene.codecs.fenvovel;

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

@Deprecated
public class FenvovelStoredFieldsFormat extends CompressingStoredFieldsFormat {
    String basePath;
    StoredFieldsFormat delegate;
    public FenvovelStoredFieldsFormat(String basePath, StoredFieldsFormat delegate) {
        // These superclass arguments (HIGH_COMPRESSION, 16384-byte chunks) configure only
        // inherited behaviour, since both factory methods below call the delegate.
        super("CompressingStoredFieldsFormat", CompressionMode.HIGH_COMPRESSION, 1 << 14);
        this.basePath = basePath;
        this.delegate = delegate;
    }

    @Override
    public StoredFieldsReader fieldsReader(Directory directory, SegmentInfo si, FieldInfos fn, IOContext context) throws IOException {
        // Segment and field infos are passed through unchanged, so the delegate reads the file
        // names it wrote under the same path.
        if(null!=basePath && !basePath.isEmpty()) {
            Directory newDirectory = FSDirectory.open(new File(basePath));
            return delegate.fieldsReader(newDirectory, si, fn, context);
        }
        return delegate.fieldsReader(directory, si, fn, context);
    }

    @Override
    public StoredFieldsWriter fieldsWriter(Directory directory, SegmentInfo si, IOContext context) throws IOException {
        // A null or empty path sends stored fields to the directory supplied by the caller.
        if(null!=basePath && !basePath.isEmpty()) {
            Directory newDirectory = FSDirectory.open(new File(basePath));
            return delegate.fieldsWriter(newDirectory, si, context);
        }
        return delegate.fieldsWriter(directory, si, context);
    }
}
