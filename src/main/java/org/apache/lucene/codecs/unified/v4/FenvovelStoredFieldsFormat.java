/*
 * Stores and loads a segment's stored fields with a compressing format, placing them in a folder
 * that the codec assigns to the segment when it names one. The reader path opens that folder on
 * the filesystem and closes it in a finally block once the reader is created. The writer path
 * instead clears its local reference on success, so the finally block leaves the directory open
 * for the writer. Without a base folder, both paths use the caller's directory directly.
 */
package org.apache.lucene.codecs.unified.v4;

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

public class FenvovelStoredFieldsFormat extends StoredFieldsFormat {

    FenvovelCodec codec;

    /**
     * Built in the constructor rather than taken from the caller, so its settings are fixed here.
     */
    CompressingStoredFieldsFormat delegate;

    public FenvovelStoredFieldsFormat(FenvovelCodec codec, StoredFieldsFormat delegate) {
        this.codec = codec;
        // 1<<14 is 16384, the chunk size given to the compressing format; HIGH_COMPRESSION selects
        // the denser compression mode.
        this.delegate = new CompressingStoredFieldsFormat("CompressingStoredFields", CompressionMode.HIGH_COMPRESSION, 1<<14);
    }

    @Override
    public StoredFieldsReader fieldsReader(Directory directory, SegmentInfo si, FieldInfos fn, IOContext context) throws IOException {
        // The segment is identified by si.name; the lookup returns the folder or null or an empty
        // string.
        String baseFolder = codec.retrieveIndexBaseFolder(directory, si.name, false);

        if (baseFolder != null && !baseFolder.isEmpty()) {
            Directory newDir = null;
            try {
                newDir = FSDirectory.open(new File(codec.getIndexRootPath(directory), baseFolder));

                return delegate.fieldsReader(newDir, si, fn, context);
            } catch (IOException ioe) {
                // The cause is kept, so the underlying open or read error is still visible.
                throw new IOException(ioe);
            } finally {
                try {
                    if (newDir != null)
                        newDir.close();
                } catch (IOException ioe) {
                }
            }
        } else {
            return delegate.fieldsReader(directory, si, fn, context);
        }
    }

    @Override
    public StoredFieldsWriter fieldsWriter(Directory directory, SegmentInfo si, IOContext context) throws IOException {
        String baseFolder = codec.retrieveIndexBaseFolder(directory, si.name, false);

        if (baseFolder != null && !baseFolder.isEmpty()) {
            Directory newDir = null;

            try {
                newDir = FSDirectory.open(new File(codec.getIndexRootPath(directory), baseFolder));

                StoredFieldsWriter writer = delegate.fieldsWriter(newDir, si, context);
                // The writer deletes its files through the directory on abort, so it stays open.
                newDir = null;
                return writer;
            } catch (IOException ioe) {
                throw new IOException(ioe);
            } finally {
                try {
                    // Only a non-null reference is closed here, which happens when the directory
                    // opened but creating the writer threw.
                    if (newDir != null)
                        newDir.close();
                } catch (IOException ioe) {
                }
            }
        } else {
            return delegate.fieldsWriter(directory, si, context);
        }
    }
}
