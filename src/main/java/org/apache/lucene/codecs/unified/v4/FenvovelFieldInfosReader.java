/*
 * Reads a segment's field metadata from a folder that the codec assigns to that segment, or from
 * the given directory when the lookup returns null or an empty string. The assigned folder is
 * opened on the filesystem under the index root. It is closed in a finally block once the wrapped
 * reader returns or throws. Errors from that close are ignored.
 */
package org.apache.lucene.codecs.unified.v4;

import java.io.File;
import java.io.IOException;

import org.apache.lucene.codecs.FieldInfosReader;
import org.apache.lucene.codecs.unified.CodecUtil;
import org.apache.lucene.codecs.unified.FenvovelCodec;
import org.apache.lucene.index.FieldInfos;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.IOContext;

public class  FenvovelFieldInfosReader extends FieldInfosReader {

    FenvovelCodec codec;

    /**
     * Does the decoding; it only sees the directory chosen here.
     */
    FieldInfosReader wrappedFieldInfosReader;

    public  FenvovelFieldInfosReader(FenvovelCodec codec, FieldInfosReader wrappedFieldInfosReader) {
        this.codec = codec;
        this.wrappedFieldInfosReader = wrappedFieldInfosReader;
    }

    @Override
    public FieldInfos read(Directory directory, String segmentName, IOContext context) throws IOException {
        String baseFolder = codec.retrieveIndexBaseFolder(directory, segmentName, false);

        if (baseFolder != null && !baseFolder.isEmpty()) {
            Directory newDir = null;
            try {
                newDir = FSDirectory.open(new File(codec.getIndexRootPath(directory), baseFolder));

                return wrappedFieldInfosReader.read(newDir, segmentName, context);
            } catch (IOException ioe) {
                // Wrapping keeps the original exception as the cause, so callers still see what
                // failed inside the wrapped reader.
                throw new IOException(ioe);
            } finally {
                try {
                    if (newDir != null)
                        newDir.close();
                } catch (IOException ioe) {
                }
            }
        } else {
            return wrappedFieldInfosReader.read(directory, segmentName, context);
        }
    }
}
