package com.fenvovel.onboard.index.knowledge.geodic.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * Reads a text file line by line, the counterpart of LineWriter. FileReader reads in the platform
 * default charset, as LineWriter writes. A file that can't be opened reads as empty.
 */
public class LineReader {

    private BufferedReader reader;

    private String nextLine;

    public LineReader(File file) {
        try {
            reader = new BufferedReader(new FileReader(file));
            nextLine = reader.readLine();
        } catch (IOException e) {
            e.printStackTrace();
            close();
        }
    }

    public LineReader(String filename) {
        this(new File(filename));
    }

    public boolean hasNext() {
        return nextLine != null;
    }

    /**
     * The next line without its line end, or null after the last one.
     */
    public String next() {
        String line = nextLine;
        if (line != null) {
            try {
                nextLine = reader.readLine();
            } catch (IOException e) {
                e.printStackTrace();
                nextLine = null;
            }
        }
        return line;
    }

    public void close() {
        nextLine = null;
        if (reader != null) {
            try {
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            reader = null;
        }
    }

}
