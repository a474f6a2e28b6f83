/*
 * Provides one process-wide, append-only log file. The single instance from instance() gets its
 * directory through init, opens log.txt lazily on the first log call and closes it in closeLog; a
 * later log call reopens the file in append mode. init must run before the first log, because only
 * init sets the file path.
 */
package com.fenvovel.onboard.index.knowledge.geodic.util;

import com.fenvovel.onboard.search.knowledge.geodict.util.DicDirectoryHelper;

public class LogUtils {

    private static String LOG_FILE = "log.txt";

    private String logFilePath;

    private LineWriter writer;

    private LogUtils() {

    }

    private void ensureOpen() {
        if (null == writer) {
            writer = new LineWriter(logFilePath, true);
        }
    }

    public static LogUtils instance() {
        return LazyHolder.instnce;
    }

    public void init(String parentDir) {
        DicDirectoryHelper.ensureDirExist(parentDir);
        logFilePath = DicDirectoryHelper.join(parentDir, LOG_FILE);
    }

    /**
     * Concatenates the string forms of the non-null arguments with no separator and writes them as
     * one line; example: log("a", null, 3) writes "a3".
     */
    public void log(Object... args) {
        ensureOpen();
        StringBuilder buf = new StringBuilder();
        for (Object obj : args) {
            if (obj != null) {
                buf.append(obj.toString());
            }
        }
        writer.write(buf.toString());
    }

    public void closeLog() {
        if (null != writer) {
            writer.close();
            writer = null;
        }
    }

    /**
     * The holder class loads only when instance() is first called, and the single instance is
     * created at that moment.
     */
    private static class LazyHolder {

        private static LogUtils instnce = new LogUtils();
    }
}
