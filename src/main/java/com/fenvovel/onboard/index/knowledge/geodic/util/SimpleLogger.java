/*
 * Writes log lines to standard output, each prefixed with the caller's full class name. Both
 * methods are synchronized on the class, so calls from different threads run one at a time.
 */
package com.fenvovel.onboard.index.knowledge.geodic.util;

public class SimpleLogger {

    private SimpleLogger() {}

    public synchronized static void log(Class<?> cls, String message) {
        System.out.println(cls.getName() + ": " + message);
    }

    /**
     * Each argument is followed by one space, so the line ends with a trailing space; a null
     * argument throws NullPointerException from toString.
     */
    public synchronized static void log(Class<?> cls, Object... args) {
        StringBuilder logBuf = new StringBuilder();
        logBuf.append(cls.getName() + ": ");
        for (int i = 0; i < args.length; ++i) {
            logBuf.append(args[i].toString() + " ");
        }
        System.out.println(logBuf.toString());
    }

}
