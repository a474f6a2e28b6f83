/*
 * Writes field infos into the base index folder named in the commit user data when one is set, and
 * otherwise into the given directory. The wrapped writer does the actual encoding in either case.
 */
package org.apache.lucene.codecs.fenvovel.v2;

import java.io.File;
import java.io.IOException;

import org.apache.lucene.codecs.FieldInfosWriter;
import org.apache.lucene.index.FieldInfos;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.IOContext;

final class FenvovelFieldInfosWriter extends FieldInfosWriter {

    FieldInfosWriter wrappedFieldInfosWriter;

    public FenvovelFieldInfosWriter(FieldInfosWriter wrappedFieldInfosWriter) {
        this.wrappedFieldInfosWriter = wrappedFieldInfosWriter;
    }

    @Override
    public void write(Directory directory, String segmentName, FieldInfos infos, IOContext context) throws IOException {
        Directory newDirectory;
        String baseFolder = FenvovelSearchCodec.retrieveBaseIndexFolder(directory);
        // The folder is looked up on every write, so a change to the commit user data moves later
        // writes to the new folder.
        if (baseFolder != null && !baseFolder.isEmpty()) {
            newDirectory = FSDirectory.open(new File(FenvovelSearchCodec.getParentDir(directory), baseFolder));
            // The opened directory is released in finally after the write completes or fails, so
            // no handle outlives the call.
            try {
                wrappedFieldInfosWriter.write(newDirectory, segmentName, infos, context);
            } finally {
                newDirectory.close();
            }
        } else {
            wrappedFieldInfosWriter.write(directory, segmentName, infos, context);
        }

    }

}
