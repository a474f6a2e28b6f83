package com.fenvovel.onboard.commons.searchprocess.trace;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The time an STimer took, with the values it recorded and the traces of its children: the
 * serializable snapshot of a timer tree.
 */
public class TimeTrace {

    private String name;
    private long time;
    private Map<String, Object> values;
    private List<TimeTrace> children;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return time cost in milliseconds
     */
    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    /**
     * @return the recorded values in the order they were put, or null when there are none
     */
    public Map<String, Object> getValues() {
        return values;
    }

    public void addValue(String key, Object value) {
        if (values == null) {
            values = new LinkedHashMap<String, Object>();
        }
        values.put(key, value);
    }

    /**
     * @return the child traces in start order, or null when there are none
     */
    public List<TimeTrace> getChildren() {
        return children;
    }

    public void addChild(TimeTrace child) {
        if (children == null) {
            children = new ArrayList<TimeTrace>();
        }
        children.add(child);
    }

    @Override
    public String toString() {
        return "TimeTrace [name=" + name + ", time=" + time + ", values=" + values + ", children=" + children + "]";
    }
}
