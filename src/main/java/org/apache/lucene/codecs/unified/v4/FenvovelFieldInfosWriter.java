/*
 * Writes a segment's field metadata into a folder that the codec assigns to that segment, or into
 * the given directory when the lookup yields null or an empty string. The wrapped writer does the
 * encoding, and this class only picks the target directory. That directory is opened on the
 * filesystem under the index root and closed once the write call returns or throws.
 */
package org.apache.lucene.codecs.unified.v4;

import java.io.File;
import java.io.IOException;

import org.apache.lucene.codecs.FieldInfosWriter;
import org.apache.lucene.codecs.unified.CodecUtil;
import org.apache.lucene.codecs.unified.FenvovelCodec;
import org.apache.lucene.index.FieldInfos;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.IOContext;

public class  FenvovelFieldInfosWriter extends FieldInfosWriter {

    FenvovelCodec codec;

    FieldInfosWriter wrappedFieldInfosWriter;

    public  FenvovelFieldInfosWriter(FenvovelCodec codec, FieldInfosWriter wrappedFieldInfosWriter) {
        this.codec = codec;
        this.wrappedFieldInfosWriter = wrappedFieldInfosWriter;
    }

    @Override
    public void write(Directory directory, String segmentName, FieldInfos infos, IOContext context) throws IOException {
        String baseFolder = codec.retrieveIndexBaseFolder(directory, segmentName, false);

        if (baseFolder != null && !baseFolder.isEmpty()) {
            Directory newDir = null;
            try {
                newDir = FSDirectory.open(new File(codec.getIndexRootPath(directory), baseFolder));

                wrappedFieldInfosWriter.write(newDir, segmentName, infos, context);
            } catch (IOException ioe) {
                // An open or write failure surfaces as a new IOException that carries the original
                // as its cause.
                throw new IOException(ioe);
            } finally {
                try {
                    // Close errors are ignored, so a write that finished is not reported as
                    // failed.
                    if (newDir != null)
                        newDir.close();
                } catch (IOException ioe) {
                }
            }
        }
        else {
            wrappedFieldInfosWriter.write(directory, segmentName, infos, context);
        }
    }
}
