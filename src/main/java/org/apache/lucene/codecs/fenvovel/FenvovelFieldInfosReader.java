/*
 * Reads field infos through a wrapped reader, from an FSDirectory at the base path when that path
 * is non-empty, and otherwise from the directory it is given.
 */
package org.apache.lucene.codecs.fenvovel;

import java.io.File;
import java.io.IOException;

import org.apache.lucene.codecs.FieldInfosReader;
import org.apache.lucene.index.FieldInfos;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.IOContext;

@Deprecated
final class FenvovelFieldInfosReader extends FieldInfosReader {
    FieldInfosReader wrappedFieldInfosReader;
    String basePath;
    public FenvovelFieldInfosReader(String basePath, FieldInfosReader wrappedFieldInfosReader) {
        this.basePath = basePath;
        this.wrappedFieldInfosReader = wrappedFieldInfosReader;
    }

    @Override
    public FieldInfos read(Directory directory, String segmentName, IOContext context) throws IOException {
        if(null!=basePath && !basePath.isEmpty()) {
            Directory newDirectory = FSDirectory.open(new File(basePath));
            // The directory opened for the path is closed in the finally block, whether the read
            // returns or throws.
            try {
                return wrappedFieldInfosReader.read(newDirectory, segmentName, context);
            } finally {
                newDirectory.close();
            }
        }
        // A null or empty path means the caller's directory is used unchanged.
        return wrappedFieldInfosReader.read(directory, segmentName, context);
    }
}
