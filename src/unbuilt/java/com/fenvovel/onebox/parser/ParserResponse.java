/*
 * Carries the parser's result back to callers: the accepted paths, the failed paths and the log.
 * Every field starts null and is filled only through its setter.
 */
package com.fenvovel.onebox.parser;

import com.fenvovel.onebox.parser.datatypes.ParsedPath;

import java.util.List;

/**
 * Parser Response
 *
 */
public class ParserResponse {

    private List<ParsedPath> pathList;
    private List<ParsedPath> failedList;
    private LogMap logMap;

    public LogMap getLogMap() {
        return logMap;
    }


    public List<ParsedPath> getPathList() {
        return pathList;
    }

    public void setPathList(List<ParsedPath> pathList) {
        this.pathList = pathList;
    }

    public List<ParsedPath> getFailedList() {
        return failedList;
    }

    public void setFailedList(List<ParsedPath> failedList) {
        this.failedList = failedList;
    }


    public void setLogMap(LogMap logMap) {
        this.logMap = logMap;
    }
}
