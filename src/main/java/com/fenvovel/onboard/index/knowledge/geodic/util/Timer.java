/*
 * Measures the wall-clock time between start and elapsed and prints it to standard output,
 * labelled with the task name when one was given.
 */
package com.fenvovel.onboard.index.knowledge.geodic.util;

public class Timer {

    private long start = 0l;
    private String task = "";

    public Timer() {}

    public Timer(String task) {this.task = task;}

    public void start(){
        start = System.currentTimeMillis();
    }

    /**
     * Can be called several times after one start, each time measuring from that start. The result
     * is shown in whole minutes, seconds or milliseconds, rounded down. Example: 125,000 ms prints
     * "2 minutes", and 59,999 ms prints "59 s".
     */
    public void elapsed(){
        long elapsed = System.currentTimeMillis() - start;

        String timeElapse = "";
        if(!task.isEmpty()) {
            timeElapse += "Processing " + task + " time elapsed: ";
        } else {
            timeElapse += "Time elapsed: ";
        }
        if(elapsed >= 60000l){
            timeElapse += String.valueOf(elapsed / 60000l) + " minutes";
        } else if(elapsed >= 1000l){
            timeElapse += String.valueOf(elapsed / 1000l) + " s";
        } else{
            timeElapse += String.valueOf(elapsed) + " ms";
        }
        System.out.println(timeElapse);
    }
}
