/*
 * Reads field infos from the base index folder named in the commit user data when one is set, and
 * otherwise from the given directory.
 */
package org.apache.lucene.codecs.fenvovel.v2;

import java.io.File;
import java.io.IOException;

import org.apache.lucene.codecs.FieldInfosReader;
import org.apache.lucene.index.FieldInfos;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.IOContext;

final class FenvovelFieldInfosReader extends FieldInfosReader {

    FieldInfosReader wrappedFieldInfosReader;

    public FenvovelFieldInfosReader(FieldInfosReader wrappedFieldInfosReader) {
        this.wrappedFieldInfosReader = wrappedFieldInfosReader;
    }

    @Override
    public FieldInfos read(Directory directory, String segmentName, IOContext context) throws IOException {
        String baseFolder = FenvovelSearchCodec.retrieveBaseIndexFolder(directory);
        Directory newDirectory;
        // Null and empty folder names both skip to the plain read of the directory passed in.
        if (baseFolder != null && !baseFolder.isEmpty()) {
            newDirectory = FSDirectory.open(new File(FenvovelSearchCodec.getParentDir(directory), baseFolder));
            // The temporary FSDirectory is closed in finally whether read returns or throws, so
            // each call opens and releases its own directory.
            try {
                return wrappedFieldInfosReader.read(newDirectory, segmentName, context);
            } finally {
                newDirectory.close();
            }
        }
        return wrappedFieldInfosReader.read(directory, segmentName, context);
    }
}
