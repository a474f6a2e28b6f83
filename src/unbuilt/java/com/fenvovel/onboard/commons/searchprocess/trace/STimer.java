/*
 * Times nested processing steps per thread and records key-value notes on them. create makes a
 * root timer and makes it the current one for this thread. push opens a named child of the current
 * timer and makes it current, and pop stops it and makes its parent current again. put, push, pop
 * and add do nothing until create or set has given the thread a timer. After the steps are
 * stopped, getTimeTrace turns the tree into TimeTrace objects with times, values and children.
 */
package com.fenvovel.onboard.commons.searchprocess.trace;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class STimer {
    /**
     * The three lifecycle states kept in state.
     */
    public static final int STARTED = 0;
    public static final int STOPPED = 1;
    public static final int PAUSED = 2;

    public enum LogLevel {
        VERBOSE, INFO
    }

    /**
     * Holds this thread's current timer; set only replaces it and links nothing.
     */
    private static ThreadLocal<STimer> threadlocal = new ThreadLocal<STimer>();
    private STimer                     parent      = null;
    /**
     * Keyed by child name, which sub keeps unique.
     */
    private Map<String, STimer>        children    = new ConcurrentHashMap<String, STimer>();

    private String                     name;

    private Map<String, Object>        values      = new LinkedHashMap<String, Object>();
    protected int                      state;

    protected long                     startTime;
    protected long                     time;

    /**
     * Milliseconds run before the latest pause, added to the current run when stopping.
     */
    protected long                     culmTime;

    protected LogLevel                 logLevel;

    public static void set(STimer timer) {
        threadlocal.set(timer);
    }

    public static STimer get() {
        return threadlocal.get();
    }

    /**
     * The new timer has no parent and replaces any current timer for this thread.
     */
    public static STimer create(String step) {

        return create(step, LogLevel.INFO);

    }

    public static STimer create(String step, LogLevel logLevel) {
        STimer sub = new STimer(step, logLevel);
        set(sub);
        return sub;
    }

    public static void push(String step) {
        STimer timer = get();
        if (timer == null)
            return;
        STimer sub = timer.sub(step);
        set(sub);
    }

    /**
     * Stops the current timer and any running children; popping a root leaves the thread with no
     * current timer.
     */
    public static STimer pop() {
        STimer timer = get();
        if (timer == null)
            return null;
        timer.stop();
        set(timer.parent);
        return timer;
    }

    public static void put(String key, Object value) {
        put(key, value, LogLevel.INFO);
    }

    /**
     * Stores the value on the current timer only if the given level is at least the timer's level.
     */
    public static void put(String key, Object value, LogLevel level) {
        STimer timer = get();
        if (timer == null)
            return;
        // compareTo uses declaration order, so VERBOSE sorts below INFO: an INFO timer drops a
        // verbose value (comparison -1) but keeps an info one (0).
        int comp = level.compareTo(timer.getLogLevel());

        if (comp >= 0) {
            timer.values.put(key, value);
        }

    }

    public static void info(String key, Object value) {

        put(key, value, LogLevel.INFO);

    }

    public static void verbose(String key, Object value) {

        put(key, value, LogLevel.VERBOSE);

    }

    /**
     * The child joins the current timer under its own name without renaming, so it replaces any
     * child of that name, and it does not become current.
     */
    public static void add(STimer subTimer) {
        STimer timer = get();
        if (timer == null)
            return;
        subTimer.parent = timer;

        timer.children.put(subTimer.name, subTimer);

    }

    private STimer(String step, LogLevel logLevel) {
        name = step;
        time = 0;
        culmTime = 0;

        // A timer starts running as soon as it is built.
        startTime = now();

        state = STARTED;

        this.logLevel = logLevel;
    }

    private STimer sub(String subStep) {
        int num = 0;
        STimer ret = null;

        // make the child name unique by appending a counter
        String stepName = subStep;
        // With "parse" and "parse-1" already present, a new "parse" step is named "parse-2".
        while (children.get(stepName) != null) {
            num++;
            stepName = subStep + "-" + num;
        }

        // The child copies the parent's log level as it is now.
        STimer sub = new STimer(stepName, this.getLogLevel());
        sub.parent = this;
        children.put(stepName, sub);
        ret = sub;

        return ret;
    }

    public long getTime() {
        return time;
    }

    private long stop() {
        if (state == STOPPED) {
        }
        // Time is the pre-pause total plus the running stretch if STARTED; for example, 30 ms, a
        // pause, then 20 ms gives 50.
        time = culmTime;

        if (state == STARTED) {
            time += now() - startTime;

        }
        state = STOPPED;
        // Stopping a parent also stops children left running or paused, so one pop closes every
        // open step below it.
        for (Map.Entry<String, STimer> entry : children.entrySet()) {
            STimer child = entry.getValue();
            if (child.state == STARTED || child.state == PAUSED) {
                child.stop();
            }
        }

        return time;
    }

    public void pause() {
        // Banks the time since the last start or resume.
        culmTime += now() - startTime;

        state = PAUSED;

    }

    public void resume() {
        // Only a paused timer resumes; a stopped one stays stopped.
        if (state == STARTED) {
            return;
        }

        if (state == PAUSED) {
            state = STARTED;
            startTime = now();
        }
    }

    /**
     * Protected, so a subclass can supply another clock.
     */
    protected long now() {
        return System.currentTimeMillis();
    }

    public TimeTrace getTimeTrace() {
        TimeTrace timeTrace = new TimeTrace();
        try {
            timeTrace.setName(name);
            timeTrace.setTime(time);

            // Null values are left out of the trace.
            if (values != null && !values.isEmpty()) {
                for (Map.Entry<String, Object> entry : values.entrySet()) {
                    if (entry.getValue() != null) {
                        timeTrace.addValue(entry.getKey(), entry.getValue());
                    }
                }
            }
            if (children.size() > 0) {
                List<STimer> childList = new ArrayList<STimer>();
                for (STimer child : children.values()) {
                    // Children with zero time are left out, such as ones never stopped or under a
                    // millisecond.
                    if (child.time > 0) {
                        childList.add(child);
                    }
                }
                // Sorted by start time, earliest first.
                Collections.sort(childList, comparator);

                for (STimer timer : childList) {
                    timeTrace.addChild(timer.getTimeTrace());
                }

            }
        } catch (Exception e) {
        }

        return timeTrace;
    }

    private static final Comparator<STimer> comparator = new Comparator<STimer>() {
                                                           @Override
                                                           public int compare(STimer a, STimer b) {

                                                               // The millisecond gap in start times is cast to int
                                                               // for the comparison.
                                                               return (int) (a.startTime - b.startTime);
                                                           }
                                                       };

    public LogLevel getLogLevel() {
        return logLevel;
    }

    public void setLogLevel(LogLevel logLevel) {
        this.logLevel = logLevel;
    }
}
