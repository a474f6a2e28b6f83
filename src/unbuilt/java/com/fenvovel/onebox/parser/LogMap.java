/*
 * Collects parser log entries as an ordered list of key and value pairs, keeping duplicates, and
 * prints them one per line.
 */
package com.fenvovel.onebox.parser;

import java.util.ArrayList;
import java.util.List;

public class LogMap {

    private List<LogObj> logList = new ArrayList<LogObj>();

    public List<LogObj> getLogList() {
        return logList;
    }

    public void setLogList(List<LogObj> logList) {
        this.logList = logList;
    }

    public void put(ParserContext.LogKey key, String value) {
        LogObj obj = new LogObj();
        obj.setKey(key);
        obj.setValue(value);
        logList.add(obj);
    }

    @Override
    public String toString() {
        StringBuilder msg = new StringBuilder();
        for (LogObj obj : logList) {
            // Key and value are concatenated with no separator between them, then a newline ends
            // the entry.
            msg.append(obj.getKey() + obj.getValue() + '\n');
        }
        return msg.toString();
    }

}
