/*
 * Writes field infos through the wrapped writer, into a file-system directory opened at basePath
 * when that is set and into the caller's directory otherwise. The segment name, infos and context
 * pass through unchanged. The reader in this package applies the same test, so both must get the
 * same basePath for the written file to be found.
 */
package org.apache.lucene.codecs.fenvovel;

import java.io.File;
import java.io.IOException;

import org.apache.lucene.codecs.FieldInfosWriter;
import org.apache.lucene.index.FieldInfos;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.IOContext;

@Deprecated
final class FenvovelFieldInfosWriter extends FieldInfosWriter {
    FieldInfosWriter wrappedFieldInfosWriter;
    String basePath;
    public FenvovelFieldInfosWriter(String basePath, FieldInfosWriter wrappedFieldInfosWriter) {
        this.basePath = basePath;
        this.wrappedFieldInfosWriter = wrappedFieldInfosWriter;
    }

    @Override
    public void write(Directory directory, String segmentName, FieldInfos infos, IOContext context) throws IOException {
        // An empty basePath counts as unset, so these files then go to the directory the caller
        // passed.
        if(null!=basePath && !basePath.isEmpty()) {
            Directory newDirectory = FSDirectory.open(new File(basePath));
            try {
                wrappedFieldInfosWriter.write(newDirectory, segmentName, infos, context);
            } finally {
                // The finally block closes the directory opened for this call, even when the
                // wrapped write throws.
                newDirectory.close();
            }
        } else {
            wrappedFieldInfosWriter.write(directory, segmentName, infos, context);
        }
    }
}
