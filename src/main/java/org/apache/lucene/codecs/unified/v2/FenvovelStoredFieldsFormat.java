/*
 * Wraps another stored fields format so that a segment with its own folder is read from and
 * written to that folder, while other segments go to the delegate unchanged. Each method looks up
 * the folder through the codec and opens a file-system directory for it under the codec's index
 * root path. It passes that directory to the delegate. A success flag decides ownership: once the
 * delegate returns a reader or writer, the directory stays open for it; if the delegate fails, the
 * directory is closed.
 */
package org.apache.lucene.codecs.unified.v2;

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
 * Stored fields format that redirects reads and writes into the index base folder, for a segment
 * whose files lie there. Both overridden methods hand off to the delegate rather than to the compressing settings
 * given to super.
 */
public class FenvovelStoredFieldsFormat extends CompressingStoredFieldsFormat {

    /**
     * Source of the folder lookups and of the root path they are resolved under.
     */
    FenvovelCodec codec;

    StoredFieldsFormat delegate;

    public FenvovelStoredFieldsFormat(FenvovelCodec codec, StoredFieldsFormat delegate) {
        // The base class gets a format name, the high compression mode and a chunk size of 1 << 14
        // = 16384.
        super("CompressingStoredFieldsFormat", CompressionMode.HIGH_COMPRESSION, 1 << 14);
        this.codec = codec;
        this.delegate = delegate;
    }

    @Override
    public StoredFieldsReader fieldsReader(Directory directory, SegmentInfo si, FieldInfos fn, IOContext context)
            throws IOException {
        // A null or empty folder name means the given directory is used as is.
        String baseFolder = codec.retrieveIndexBaseFolder(directory, si.name, false);

        if (baseFolder != null && !baseFolder.isEmpty()) {
            Directory newDir = null;
            boolean success = false;

            try {
                newDir = FSDirectory.open(new File(codec.getIndexRootPath(directory), baseFolder));

                StoredFieldsReader reader = delegate.fieldsReader(newDir, si, fn, context);
                // Set only after the delegate has returned, so the finally block leaves the
                // directory open for the reader.
                success = true;
                return reader;

            }catch(IOException ioe){
                // Keeps the original exception as the cause.
                throw new IOException(ioe);
            } finally {
                try {
                    // Closing errors are dropped so they cannot hide the delegate's exception.
                    if(newDir != null && !success) {
                        newDir.close();
                    }
                } catch (IOException e) {
                    // nothing
                }
            }
        }

        return delegate.fieldsReader(directory, si, fn, context);
    }

    @Override
    public StoredFieldsWriter fieldsWriter(Directory directory, SegmentInfo si, IOContext context)
            throws IOException {
        // Same lookup as fieldsReader, keyed by the segment name.
        String baseFolder = codec.retrieveIndexBaseFolder(directory, si.name, false);

        if (baseFolder != null && !baseFolder.isEmpty()) {
            Directory newDir = null;
            boolean success = false;

            try {
                newDir = FSDirectory.open(new File(codec.getIndexRootPath(directory), baseFolder));

                StoredFieldsWriter writer = delegate.fieldsWriter(newDir, si, context);
                // Same rule as in fieldsReader: from here on the directory belongs to the writer.
                success = true;
                return writer;

            }catch(IOException ioe){
                throw new IOException(ioe);
            } finally {
                try {
                    if(newDir != null && !success) {
                        newDir.close();
                    }
                } catch (IOException e) {
                    // nothing
                }
            }
        }

        return delegate.fieldsWriter(directory, si, context);
    }
}
