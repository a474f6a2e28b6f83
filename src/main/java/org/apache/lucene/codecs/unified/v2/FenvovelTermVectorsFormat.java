/*
 * Term vectors reading and writing go to a segment's own folder when the codec reports one, and to
 * the given directory otherwise, with all encoding left to the wrapped format. Each method opens a
 * file-system directory for the folder under the codec's index root path and calls the delegate on
 * it. A success flag keeps that directory open once a reader or writer has been returned, and
 * closes it if the delegate throws.
 */
package org.apache.lucene.codecs.unified.v2;

import java.io.File;
import java.io.IOException;

import org.apache.lucene.codecs.TermVectorsFormat;
import org.apache.lucene.codecs.TermVectorsReader;
import org.apache.lucene.codecs.TermVectorsWriter;
import org.apache.lucene.codecs.unified.CodecUtil;
import org.apache.lucene.codecs.unified.FenvovelCodec;
import org.apache.lucene.index.FieldInfos;
import org.apache.lucene.index.SegmentInfo;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.IOContext;

/**
 * Term vectors format that redirects reads and writes into the index base folder, for a segment
 * whose files lie there.
 */
public class FenvovelTermVectorsFormat extends TermVectorsFormat {

    FenvovelCodec codec;

    /**
     * Produces the actual term vectors readers and writers.
     */
    TermVectorsFormat delegate;

    public FenvovelTermVectorsFormat(FenvovelCodec codec, TermVectorsFormat delegate) {
        this.codec = codec;
        this.delegate = delegate;
    }

    @Override
    public TermVectorsReader vectorsReader(Directory directory, SegmentInfo segmentInfo, FieldInfos fieldInfos, IOContext context) throws IOException {
        // A null or empty folder name skips the redirect.
        String baseFolder = codec.retrieveIndexBaseFolder(directory, segmentInfo.name, false);

        if (baseFolder != null && !baseFolder.isEmpty()) {
            Directory newDir = null;
            boolean success = false;

            try {
                newDir = FSDirectory.open(new File(codec.getIndexRootPath(directory), baseFolder));

                TermVectorsReader reader = delegate.vectorsReader(newDir, segmentInfo, fieldInfos, context);
                // Marks that the reader now owns newDir.
                success = true;
                return reader;

            }catch(IOException ioe){
                // The original exception is kept as the cause.
                throw new IOException(ioe);
            } finally {
                try {
                    // The condition holds only when the delegate threw after the directory was
                    // opened; a close error there is ignored so the original exception propagates.
                    if(!success && newDir != null) {
                        newDir.close();
                    }
                } catch (IOException e) {
                    // nothing
                }
            }
        }

        return delegate.vectorsReader(directory, segmentInfo, fieldInfos, context);
    }

    @Override
    public TermVectorsWriter vectorsWriter(Directory directory, SegmentInfo segmentInfo, IOContext context) throws IOException {
        // Same lookup as vectorsReader, keyed by the segment name.
        String baseFolder = codec.retrieveIndexBaseFolder(directory, segmentInfo.name, false);

        if (baseFolder != null && !baseFolder.isEmpty()) {
            Directory newDir = null;
            boolean success = false;

            try {
                newDir = FSDirectory.open(new File(codec.getIndexRootPath(directory), baseFolder));

                TermVectorsWriter writer = delegate.vectorsWriter(newDir, segmentInfo, context);
                // After this the writer owns newDir, so the finally block leaves it open.
                success = true;
                return writer;

            }catch(IOException ioe){
                throw new IOException(ioe);
            } finally {
                try {
                    if(!success && newDir != null) {
                        newDir.close();
                    }
                } catch (IOException e) {
                    // nothing
                }
            }
        }

        return delegate.vectorsWriter(directory, segmentInfo, context);
    }
}
