/*
 * Prints the JVM's maximum, current and free heap sizes to standard output, each formatted by
 * toDisplaySize.
 */
package com.fenvovel.onboard.index.knowledge.geodic.util;

public class MemoryUtils {

    /**
     * Sizes above 1 MiB are shown in whole megabytes, rounded down, and smaller ones in bytes.
     * Example: 3,500,000 gives "3 MB", and exactly 1,048,576 gives "1048576 B".
     */
    private static String toDisplaySize(long size) {
        String displaySize = "";
        if (size > 1024 * 1024) {
            displaySize = String.valueOf(size / (1024 * 1024)) + " MB";
        } else {
            displaySize = String.valueOf(size) + " B";
        }
        return displaySize;
    }

    public static void logMemoryUsage() {
        long maxMemory = Runtime.getRuntime().maxMemory();
        System.out.println("Max heap size is " + toDisplaySize(maxMemory));

        long totalMemory = Runtime.getRuntime().totalMemory();
        System.out
                .println("Current heap size is " + toDisplaySize(totalMemory));

        long freeMemory = Runtime.getRuntime().freeMemory();
        System.out.println("Free mem size is " + toDisplaySize(freeMemory));
    }

}
