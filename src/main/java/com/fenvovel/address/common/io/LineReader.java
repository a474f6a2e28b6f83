/*
 * Reads lines from several files as one continuous stream, in array order, with one encoding for
 * all of them. hasNext moves on to the next file when the current one is used up, closing it
 * first. nextLine passes each file's first line through StringHelper.removeFFFE when the encoding
 * is UTF-8. reset rewinds to the first file, and getCurrentFileIndex and getCurrentFile report
 * which file the last line came from.
 */
package com.fenvovel.address.common.io;

import com.fenvovel.address.common.helper.StringHelper;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.LineIterator;

public class LineReader {
    protected LineIterator it = null;

    private File[] files = null;
    /**
     * -1 before any file is opened; hasNext raises it as files are used up, and keeps raising it
     * on calls made past the last file.
     */
    private int nCurFileIndex = -1;

    public static final String UTF8_ENCODING = "UTF-8";
    public static final String GBK_ENCODING = "GBK";

    private String encoding = UTF8_ENCODING;

    private boolean isFirstLine = true;

    public LineReader(File listFile) {
        this(new File[]{listFile});
    }

    public LineReader(Collection<File> listFiles) {
        this(listFiles, UTF8_ENCODING);
    }

    public LineReader(Collection<File> listFiles, String encoding) {
        this(listFiles.toArray(new File[listFiles.size()]), encoding);
    }

    public LineReader(File[] listFiles) {
        this(listFiles, UTF8_ENCODING);
    }

    public LineReader(File file, String enc) {
        this(new File[]{file}, enc);
    }

    public LineReader(File[] listFiles, String enc) {
        files = listFiles;
        encoding = enc;
    }

    private boolean open(int nFileIndex) {
        if (nFileIndex < 0 || null == files || nFileIndex >= files.length) {
            return false;
        } else {
            try {
                it = FileUtils.lineIterator(files[nFileIndex], encoding);
                return true;
            } catch (IOException e) {
                it = null;
                return false;
            }
        }
    }

    /**
     * Returns null once every file is used up. close sets isFirstLine again and runs before each
     * next file opens, so the first line of every file is passed through removeFFFE, not just that
     * of the first file.
     */
    public String nextLine() {
        if (hasNext()) {
            String line = it.nextLine();
            if (isFirstLine && UTF8_ENCODING.equalsIgnoreCase(encoding)) {
                isFirstLine = false;
                line = StringHelper.removeFFFE(line);
            }

            return line;
        } else {
            return null;
        }
    }

    /**
     * The loop skips empty files. If a file cannot be opened, open leaves it null and the loop
     * stops, so hasNext returns false and later files are not read.
     */
    public boolean hasNext() {
        if (null != it && it.hasNext()) {
            return true;
        }

        boolean bHasNext;
        do {
            close();
            nCurFileIndex++;
        } while (open(nCurFileIndex) && !it.hasNext());

        bHasNext = null != it && it.hasNext();
        return bHasNext;
    }

    /**
     * Closes the current file; the next hasNext opens files[0] again.
     */
    public void reset() {
        close();
        nCurFileIndex = -1;
    }

    public void close() {
        if (null != it) {
            LineIterator.closeQuietly(it);
            it = null;
        }

        isFirstLine = true;
    }

    public int getCurrentFileIndex() {
        return nCurFileIndex;
    }

    /**
     * Returns null before the first hasNext call and once the index has moved past the last file.
     */
    public File getCurrentFile() {
        if (nCurFileIndex < 0 || nCurFileIndex >= files.length) {
            return null;
        }

        return files[nCurFileIndex];
    }
}
