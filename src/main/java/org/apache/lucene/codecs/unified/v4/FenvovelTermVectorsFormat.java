/*
 * Stores and loads term vectors with a compressing format, placing them in a folder that the codec
 * assigns to the segment when it names one. The reader path opens that folder on the filesystem,
 * asks the delegate for a reader and closes the directory in a finally block. The writer path
 * hands the opened directory to the writer and closes it only when creating the writer fails. A
 * null or empty base folder routes both calls to the caller's directory.
 */
package org.apache.lucene.codecs.unified.v4;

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

public class FenvovelTermVectorsFormat extends TermVectorsFormat {

    FenvovelCodec codec;

    /**
     * Constructed here with fixed settings; every reader and writer in this class comes from it.
     */
    CompressingTermVectorsFormat delegate;

    public FenvovelTermVectorsFormat(FenvovelCodec codec, TermVectorsFormat delegate) {
        this.codec = codec;
        // Arguments are the format name "CompressingStoredFields", an empty segment suffix, high
        // compression mode and a chunk size of 1<<14, that is 16384.
        this.delegate = new CompressingTermVectorsFormat("CompressingStoredFields", "", CompressionMode.HIGH_COMPRESSION, 1<<14);
    }

    @Override
    public TermVectorsReader vectorsReader(Directory directory, SegmentInfo segmentInfo, FieldInfos fieldInfos, IOContext context) throws IOException {
        String baseFolder = codec.retrieveIndexBaseFolder(directory, segmentInfo.name, false);

        if (baseFolder != null && !baseFolder.isEmpty()) {
            Directory newDir = null;
            try {
                newDir = FSDirectory.open(new File(codec.getIndexRootPath(directory), baseFolder));

                return delegate.vectorsReader(newDir, segmentInfo, fieldInfos, context);
            } catch (IOException ioe) {
                // An open or read failure is rethrown with the original exception as its cause.
                throw new IOException(ioe);
            } finally {
                try {
                    // Reached on success too, so the directory is closed right after the reader
                    // has been created; close errors are ignored.
                    if (newDir != null)
                        newDir.close();
                } catch (IOException ioe) {
                }
            }
        } else {
            return delegate.vectorsReader(directory, segmentInfo, fieldInfos, context);
        }
    }

    @Override
    public TermVectorsWriter vectorsWriter(Directory directory, SegmentInfo segmentInfo, IOContext context) throws IOException {
        String baseFolder = codec.retrieveIndexBaseFolder(directory, segmentInfo.name, false);

        if (baseFolder != null && !baseFolder.isEmpty()) {
            Directory newDir = null;
            try {

                // The path is the index root joined with the base folder. The directory is closed
                // on failure only; the writer deletes its files through it on abort.
                newDir = FSDirectory.open(new File(codec.getIndexRootPath(directory), baseFolder));

                TermVectorsWriter writer = delegate.vectorsWriter(newDir, segmentInfo, context);
                // Setting the reference to null is what makes the finally block skip the close on
                // the success path.
                newDir = null;
                return writer;
            } catch (IOException ioe) {
                throw new IOException(ioe);
            } finally {
                try {
                    // Still non-null only when the directory opened but the delegate threw, so
                    // that directory is closed here and any close error is dropped.
                    if (newDir != null)
                        newDir.close();
                } catch (IOException ioe) {
                }
            }
        } else {
            return delegate.vectorsWriter(directory, segmentInfo, context);
        }
    }

}
