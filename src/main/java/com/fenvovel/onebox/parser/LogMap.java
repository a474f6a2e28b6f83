/*
 * Collects log entries in insertion order as LogObj records, each holding a command name and a
 * value; the enum overload also stores the ParserContext.LogKey itself and uses its name as the
 * command, and toString renders the whole list as text.
 */
package com.fenvovel.onebox.parser;

import java.util.ArrayList;
import java.util.List;

public class LogMap
{
    private List<LogObj> logList = new ArrayList<>();

    public List<LogObj> getLogList()
    {
        return logList;
    }

    public void setLogList(List<LogObj> logList)
    {
        this.logList = logList;
    }

    public void put(String key, String value)
    {
        LogObj logObj = new LogObj();
        logObj.setCommand(key);
        logObj.setValue(value);
        logList.add(logObj);
    }

    public void put(ParserContext.LogKey key, String value)
    {
        LogObj logObj = new LogObj();
        logObj.setKey(key);
        logObj.setCommand(key.name());
        logObj.setValue(value);
        logList.add(logObj);
    }

    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        for (LogObj logObj : logList)
        {
            // Command and value are joined with no separator, so put("A", "b") prints as "Ab"
            // followed by a newline.
            builder.append(logObj.getCommand() + logObj.getValue() + '\n');
        }
        return builder.toString();
    }
}
