/*
 * Builds a text tag naming the calling thread, such as "[Thread id=1 name=main]"; main prints the
 * tag for the thread it runs on.
 */
package com.fenvovel.onboard.index.utils;

public class ThreadOutputHelper {
    public static String getThreadInfoString() {
        Thread currentThread = Thread.currentThread();
        long id = currentThread.getId();
        String name = currentThread.getName();
        return "[Thread id=" + id + " name=" + name + "]";
    }

    public static void main(String[] args) {
        System.out.println(ThreadOutputHelper.getThreadInfoString());
    }
}
