/*
 * Writes text lines to one file through a PrintWriter, creating missing parent directories first.
 * Construction opens the file, write adds one line, and close flushes and releases the file, so
 * each instance serves one open-write-close cycle.
 */
package com.fenvovel.onboard.index.knowledge.geodic.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class LineWriter {

    private PrintWriter writer;

    public LineWriter(File file) {
        this(file, false);
    }

    /**
     * With isAppend false an existing file is truncated; an IOException while opening is rethrown
     * as an unchecked RuntimeException.
     */
    public LineWriter(File file, boolean isAppend) {
        try {
            File parentDir = file.getParentFile();
            if(!parentDir.exists()){
                parentDir.mkdirs();
            }
            writer = new PrintWriter(new FileWriter(file, isAppend));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public LineWriter(String filename) {
        this(new File(filename));
    }

    public LineWriter(String filename, boolean isAppend) {
        this(new File(filename), isAppend);
    }

    /**
     * Always ends lines with "\n", whatever the platform's line separator is.
     */
    public void write(String line) {
        writer.write(line);
        writer.write("\n");
    }

    public void close() {
        writer.flush();
        writer.close();
    }

}
