/*
 * Writes report progress messages to standard output.
 */
package com.fenvovel.onboard.commons.utils.report;

public class Logger {

    static void log(String str) {
        System.out.println(str);
    }
}
