/*
 * Stored fields format that routes reading and writing to a delegate format. When the commit user
 * data names a base index folder, it points the delegate at that folder instead of the given
 * directory. The compression settings passed to the superclass are not used by either overridden
 * method.
 */
package org.apache.lucene.codecs.fenvovel.v2;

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

public class FenvovelStoredFieldsFormat extends CompressingStoredFieldsFormat {

    StoredFieldsFormat delegate;

    public FenvovelStoredFieldsFormat(StoredFieldsFormat delegate) {
        // Passes high compression and a chunk size of 1 << 14 = 16384 bytes to the superclass.
        // Reads and writes below go through the delegate instead.
        super("CompressingStoredFieldsFormat", CompressionMode.HIGH_COMPRESSION, 1 << 14);
        this.delegate = delegate;
    }

    @Override
    public StoredFieldsReader fieldsReader(Directory directory, SegmentInfo si, FieldInfos fn, IOContext context) throws IOException {
        // The folder name comes from the commit of the segment's index. Null or empty means the
        // delegate reads from the directory it was given.
        String baseFolder = FenvovelSearchCodec.retrieveBaseIndexFolder(directory);
        if (baseFolder != null && !baseFolder.isEmpty()) {
            // The FSDirectory opened here is handed to the returned reader and not closed in this
            // method.
            Directory newDirectory = FSDirectory.open(new File(FenvovelSearchCodec.getParentDir(directory), baseFolder));
            return delegate.fieldsReader(newDirectory, si, fn, context);
        }
        return delegate.fieldsReader(directory, si, fn, context);
    }

    @Override
    public StoredFieldsWriter fieldsWriter(Directory directory, SegmentInfo si, IOContext context) throws IOException {
        String baseFolder = FenvovelSearchCodec.retrieveBaseIndexFolder(directory);
        // Writers are redirected under the same rule as readers, so stored fields are read back
        // from the folder they were written to.
        if (baseFolder != null && !baseFolder.isEmpty()) {
            Directory newDirectory = FSDirectory.open(new File(FenvovelSearchCodec.getParentDir(directory), baseFolder));
            return delegate.fieldsWriter(newDirectory, si, context);
        }
        return delegate.fieldsWriter(directory, si, context);
    }

}
