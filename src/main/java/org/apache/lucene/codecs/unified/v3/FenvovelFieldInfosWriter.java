package org.apache.lucene.codecs.unified.v3;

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
 * Field infos writer that writes into a base folder under the index root when the directory has
 * one configured and the segment's files lie there, and otherwise writes into the directory itself.
 */
public class FenvovelFieldInfosWriter extends FieldInfosWriter {
    
    FenvovelCodec         codec;
    FieldInfosWriter     wrappedFieldInfosWriter;
    
    public FenvovelFieldInfosWriter(FenvovelCodec codec, FieldInfosWriter wrappedFieldInfosWriter) {
        this.codec = codec;
        this.wrappedFieldInfosWriter = wrappedFieldInfosWriter;
    }
    
    @Override
    public void write(Directory directory, String segmentName, FieldInfos infos, IOContext context) throws IOException {
        String baseFolder = codec.retrieveIndexBaseFolder(directory, segmentName, false);
        // A null or empty base folder means the given directory is used unchanged.
        if (baseFolder == null || baseFolder.isEmpty()) {
            wrappedFieldInfosWriter.write(directory, segmentName, infos, context);
            return;
        }
        // Write into the base folder under the index root
        Directory newDir = null;
        try {
            newDir = FSDirectory.open(new File(codec.getIndexRootPath(directory), baseFolder));
            wrappedFieldInfosWriter.write(newDir, segmentName, infos, context);
        } catch (IOException ioe) {
            // The IOException is rethrown wrapped, with the original as its cause.
            throw new IOException(ioe);
        } finally {
            // The directory is closed on every exit path, and close errors are ignored so they
            // cannot mask a write failure.
            try {
                if (newDir != null) newDir.close();
            } catch (IOException e) {}
        }
    }
    
}
