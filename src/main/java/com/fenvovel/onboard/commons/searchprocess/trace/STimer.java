package com.fenvovel.onboard.commons.searchprocess.trace;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The thread local based timer to record time and logs.
 */
public class STimer {

    /**
     * Timer start state, which states that the timer is running.
     */
    public static final int STARTED = 0;

    /**
     * Timer stop state, which states that the timer is stopped.
     */
    public static final int STOPPED = 1;

    /**
     * Timer pause state, which states that the timer is paused.
     */
    public static final int PAUSED = 2;

    /**
     * Holds the current timer of each thread. push and pop move it down and up the tree.
     */
    private static ThreadLocal<STimer> threadlocal = new ThreadLocal<STimer>(); // empty by default

    private STimer parent = null;

    /**
     * Keyed by child name. sub() renames a child to avoid a clash, while add() replaces an
     * existing child that has the same name.
     */
    private Map<String, STimer> children = new ConcurrentHashMap<String, STimer>();

    /**
     * Bind the given instance of STimer to the current thread.
     * 
     * @param t
     *            instance of STimer to bind.
     */
    public static void set(STimer t) {
        threadlocal.set(t);
    }

    /**
     * Get the bound instance of STimer.
     * 
     * @return
     */
    public static STimer get() {
        return threadlocal.get();
    }

    /**
     * Create a new STimer instance
     * 
     * @Note INFO level will be set as default log level if new instance of STimer is created via this method.
     * 
     * @param name
     *            the key used to locate time cost info in result.
     * @return
     */
    public static STimer create(String name) {
        return create(name, LogLevel.INFO);
    }

    /**
     * 
     * The method creates a new STimer instance and sets it as thread bonding timer, then the created time will be the
     * root time cost node.
     * 
     * @Note Root node will take time cost from start time to current time.
     * 
     * @param name
     * @param logLevel
     * @return
     */
    public static STimer create(String name, LogLevel logLevel) {
        // Replaces any timer already bound to the thread, which then becomes unreachable from
        // here.
        STimer st = new STimer(name, logLevel);
        set(st);
        return st;
    }

    /**
     * 
     * The method creates a new child STimer under the current timer and binds it to the thread.
     * 
     * @Note child node will take time cost from current time to stop time.
     * 
     * @param name
     */
    public static void push(String name) {
        STimer curTimer = get();
        // With no bound timer, push and pop do nothing, so instrumented code also runs untraced.
        if (curTimer == null)
            return;
        STimer h = curTimer.sub(name);
        set(h);
    }

    public static STimer pop() {
        STimer curTimer = get();
        if (curTimer == null)
            return null;
        // Stops this timer and its running or paused children, then binds the parent. Popping the
        // root leaves the thread with null.
        curTimer.stop();
        set(curTimer.parent);
        return curTimer;
    }

    /**
     * Add new key/value into current STimer context if the level is not below the timer's log level.
     * 
     * @param key
     * @param value
     */
    private static void put(String key, Object value, LogLevel logLevel) {
        STimer curTimer = get();
        if (curTimer == null || logLevel == null)
            return;
        // A timer without a level is given INFO before the comparison.
        if (curTimer.getLogLevel() == null)
            curTimer.setLogLevel(LogLevel.INFO);
        // Values are kept only at or above the timer's level, in the order VERBOSE < INFO <
        // WARNING < ERROR. For example, an INFO timer drops verbose values and keeps warning
        // values. Reusing a key overwrites the value but keeps its first position.
        if (logLevel.compareTo(curTimer.getLogLevel()) >= 0)
            curTimer.values.put(key, value);
    }

    /**
     * Add new key/value into current STimer context.
     * 
     * @param key
     * @param value
     */
    @Deprecated
    public static void put(String key, Object value) {
        put(key, value, LogLevel.INFO);
    }

    public static void info(String key, Object value) {
        put(key, value, LogLevel.INFO);
    }

    public static void verbose(String key, Object value) {
        put(key, value, LogLevel.VERBOSE);
    }

    public static void warning(String key, Object value) {
        put(key, value, LogLevel.WARNING);
    }

    public static void error(String key, Object value) {
        put(key, value, LogLevel.ERROR);
    }

    /**
     * Attach the given timer as a child of the current timer.
     * 
     * @param timer
     */
    public static void add(STimer timer) {

        STimer curTimer = get();
        if (curTimer == null)
            return;
        // The timer becomes a child of the current one but is not bound to the thread.
        timer.parent = curTimer;
        curTimer.children.put(timer.name, timer);
    }

    /**
     * The log level of current STimer context.
     */
    public enum LogLevel {
        VERBOSE,
        INFO,
        WARNING,
        ERROR
    }

    private String name;

    protected long time;

    protected long startTime;

    protected long culmTime;

    protected int state;

    protected LogLevel logLevel = LogLevel.INFO;

    private Map<String, Object> values = new LinkedHashMap<String, Object>();

    private STimer(String name, LogLevel logLevel) {
        this.name = name;
        this.time = 0;
        this.culmTime = 0;
        this.startTime = now();
        this.state = STARTED;
        this.logLevel = logLevel;
    }

    private STimer(String name) {
        this(name, LogLevel.INFO);
    }

    private STimer sub(String name) {
        // if name already exists in children, make unique name
        String uname = name;
        // Repeated names get a numeric suffix: "load", then "load-1", then "load-2".
        for (int i = 1; children.get(uname) != null; i++) {
            uname = name + "-" + i;
        }
        // A child takes its parent's log level at creation. Later level changes on the parent do
        // not reach it.
        STimer timer = new STimer(uname, getLogLevel());
        timer.parent = this;
        children.put(uname, timer);
        return timer;
    }

    /**
     * Get total time cost of current STimer.
     * 
     * @Note The time info is only available after STimer stop.
     * 
     * @return
     */
    public long getTime() {
        return this.time;
    }

    /**
     * Get values of current STimer context.
     * 
     * @return
     */
    public Map<String, Object> getValues() {
        return values;
    }

    private long stop() {
        if (state == STOPPED) {
            return this.time;
        }
        // Total time is the spans accumulated by pause plus the open span if still running. For
        // example, 30 ms, then pause, resume and 20 ms more gives 50 at stop.
        this.time = this.culmTime;
        if (state == STARTED) {
            time += now() - startTime;
        }
        state = STOPPED;
        // Stopping cascades down the whole subtree.
        for (Map.Entry<String, STimer> entry : children.entrySet()) {
            STimer timer = entry.getValue();
            if ((timer.state == STARTED) || (timer.state == PAUSED)) {
                timer.stop();
            }
        }
        return this.time;
    }

    public void pause() {
        if (state != STARTED) {
            return;
        }
        // Adds the span since the last start or resume to culmTime.
        this.culmTime += now() - startTime;
        state = PAUSED;
    }

    public void resume() {
        if (state == STARTED) {
            return;
        }
        // Only a paused timer restarts. A stopped timer stays stopped.
        if (state == PAUSED) {
            state = STARTED;
            startTime = now();
        }
    }

    protected long now() {
        return System.currentTimeMillis();
    }

    /**
     * Create time trace from current STimer.
     * 
     * @return
     */
    public TimeTrace getTimeTrace() {
        TimeTrace tt = new TimeTrace();
        try {
            tt.setName(this.name);
            tt.setTime(this.time);
            if (values != null && !values.isEmpty()) {
                for (Map.Entry<String, Object> entry : values.entrySet()) {
                    if (entry.getValue() != null) {
                        tt.addValue(entry.getKey(), entry.getValue());
                    }
                }
            }
            if (children.size() > 0) {
                List<STimer> list = new ArrayList<STimer>();
                for (STimer child : children.values()) {
                    // Children with 0 ms and no values are left out of the trace, which includes
                    // ones that finished in under a millisecond.
                    if ((child.time > 0) || (child.values.size() > 0)) {
                        list.add(child);
                    }
                }
                // Children are listed in start order, oldest first.
                Collections.sort(list, comparator);

                for (STimer child : list) {
                    tt.addChild(child.getTimeTrace());
                }
            }

        } catch (Exception e) {
        }
        return tt;
    }

    private static final Comparator<STimer> comparator = new Comparator<STimer>() {

        @Override
        public int compare(STimer t0, STimer t1) {
            return (int) (t0.startTime - t1.startTime);
        }

    };

    public LogLevel getLogLevel() {
        return logLevel;
    }

    public void setLogLevel(LogLevel logLevel) {
        this.logLevel = logLevel;
    }

}
