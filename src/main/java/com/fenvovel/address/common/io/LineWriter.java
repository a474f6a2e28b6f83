package com.fenvovel.address.common.io;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Collection;

/**
 * Writes text files line by line in UTF-8, the counterpart of {@link LineReader}.
 */
public final class LineWriter {

    private LineWriter() {
    }

    /**
     * Writes the lines to the file, each ended by "\n", replacing its content. Missing parent
     * folders are created.
     */
    public static void write(File file, Collection<String> lines) {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        Writer writer = null;
        try {
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), LineReader.UTF8_ENCODING));
            for (String line : lines) {
                writer.write(line);
                writer.write("\n");
            }
            writer.close();
        } catch (IOException e) {
            throw new RuntimeException("Could not write " + file, e);
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    // the content is written or the error above is already thrown
                }
            }
        }
    }
}
