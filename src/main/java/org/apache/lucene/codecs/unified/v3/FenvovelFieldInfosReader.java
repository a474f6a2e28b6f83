package org.apache.lucene.codecs.unified.v3;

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
 * Field infos reader that reads from a base folder under the index root when the directory has one
 * configured and the segment's files lie there, and otherwise reads from the directory itself.
 */
public class FenvovelFieldInfosReader extends FieldInfosReader {
    
    FenvovelCodec         codec;
    FieldInfosReader     wrappedFieldInfosReader;
    
    public FenvovelFieldInfosReader(FenvovelCodec codec, FieldInfosReader wrappedFieldInfosReader) {
        this.codec = codec;
        this.wrappedFieldInfosReader = wrappedFieldInfosReader;
    }
    
    @Override
    public FieldInfos read(Directory directory, String segmentName, IOContext context) throws IOException {
        String baseFolder = codec.retrieveIndexBaseFolder(directory, segmentName, false);
        // A null or empty base folder falls back to the given directory.
        if (baseFolder == null || baseFolder.isEmpty()) return wrappedFieldInfosReader.read(directory, segmentName, context);
        // Read from the base folder under the index root
        Directory newDir = null;
        try {
            newDir = FSDirectory.open(new File(codec.getIndexRootPath(directory), baseFolder));
            return wrappedFieldInfosReader.read(newDir, segmentName, context);
        } catch (IOException ioe) {
            // The IOException is rethrown wrapped, with the original as its cause.
            throw new IOException(ioe);
        } finally {
            // The directory is closed on every exit path, and close errors are ignored.
            try {
                if (newDir != null) newDir.close();
            } catch (IOException e) {}
        }
    }
}
