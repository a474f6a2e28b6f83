/*
 * Writes a segment's field infos into the segment's own folder when the codec names one, and
 * otherwise into the given directory. The two branches are exclusive, so the infos are written
 * exactly once. The folder's directory is opened and closed around that single write.
 */
package org.apache.lucene.codecs.unified.v2;

import java.io.File;
import java.io.IOException;

import org.apache.lucene.codecs.FieldInfosWriter;
import org.apache.lucene.codecs.unified.CodecUtil;
import org.apache.lucene.codecs.unified.FenvovelCodec;
import org.apache.lucene.index.FieldInfos;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.IOContext;

/**
 * Field infos writer that writes into the index base folder, for a segment whose files lie there.
 */
public class FenvovelFieldInfosWriter extends FieldInfosWriter {

    FenvovelCodec codec;

    /**
     * Performs the encoding; only the target directory changes here.
     */
    FieldInfosWriter wrappedFieldInfosWriter;

    public FenvovelFieldInfosWriter(FenvovelCodec codec, FieldInfosWriter wrappedFieldInfosWriter) {
        this.codec = codec;
        this.wrappedFieldInfosWriter = wrappedFieldInfosWriter;
    }

    @Override
    public void write(Directory directory, String segmentName, FieldInfos infos, IOContext context)
            throws IOException {
        // A null or empty folder name means no separate folder and takes the else branch.
        String baseFolder = codec.retrieveIndexBaseFolder(directory, segmentName, false);

        if (baseFolder != null && !baseFolder.isEmpty()) {
            Directory newDir = null;


            try {
                newDir = FSDirectory.open(new File(codec.getIndexRootPath(directory), baseFolder));

                wrappedFieldInfosWriter.write(newDir, segmentName, infos, context);
            }catch(IOException ioe){
                // Rewrapping keeps the original exception as the cause.
                throw new IOException(ioe);
            } finally {
                // Closing happens after the write has finished; a close failure is ignored and
                // does not fail the write.
                try {
                    if(newDir != null) {
                        newDir.close();
                    }
                } catch (IOException e) {
                    // nothing
                }
            }
        } else {
            wrappedFieldInfosWriter.write(directory, segmentName, infos, context);
        }

    }
}
