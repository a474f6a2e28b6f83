/*
 * Reads a segment's field infos from the segment's own folder when the codec names one, and
 * otherwise from the given directory. The directory opened for that folder lives only for the
 * single read and is closed before the method returns.
 */
package org.apache.lucene.codecs.unified.v2;

import java.io.File;
import java.io.IOException;

import org.apache.lucene.codecs.FieldInfosReader;
import org.apache.lucene.codecs.unified.CodecUtil;
import org.apache.lucene.codecs.unified.FenvovelCodec;
import org.apache.lucene.index.FieldInfos;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.IOContext;

/**
 * Field infos reader that reads from the index base folder, for a segment whose files lie there.
 */
public class FenvovelFieldInfosReader extends FieldInfosReader {

    FenvovelCodec codec;

    /**
     * Does the actual decoding; this class only picks which directory it reads from.
     */
    FieldInfosReader wrappedFieldInfosReader;

    public FenvovelFieldInfosReader(FenvovelCodec codec, FieldInfosReader wrappedFieldInfosReader) {
        this.codec = codec;
        this.wrappedFieldInfosReader = wrappedFieldInfosReader;
    }

    @Override
    public FieldInfos read(Directory directory, String segmentName, IOContext context)
            throws IOException {
        // A null or empty folder name sends the read straight to the given directory.
        String baseFolder = codec.retrieveIndexBaseFolder(directory, segmentName, false);

        if (baseFolder != null && !baseFolder.isEmpty()) {
            Directory newDir = null;

            try {
                // The folder is resolved under the codec's index root path for the given
                // directory.
                newDir = FSDirectory.open(new File(codec.getIndexRootPath(directory), baseFolder));

                return wrappedFieldInfosReader.read(newDir, segmentName, context);
            }catch(IOException ioe){
                // The original exception is kept as the cause of the rethrown one.
                throw new IOException(ioe);
            } finally {
                // Close failures are swallowed so they never hide the field infos already read or
                // the exception from the read.
                try {
                    if(newDir != null) {
                        newDir.close();
                    }
                } catch (IOException e) {
                    // nothing
                }
            }
        }

        return wrappedFieldInfosReader.read(directory, segmentName, context);
    }
}
