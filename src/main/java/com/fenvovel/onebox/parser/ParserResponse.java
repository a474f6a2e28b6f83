/*
 * Carries the parser's output: the parsed paths, the paths recorded as failed, the log entries and
 * an address identification result, each read and written through plain accessors.
 */
package com.fenvovel.onebox.parser;

import com.fenvovel.onebox.parser.datatypes.ParsedPath;
import com.fenvovel.query.knowledge.address.AddressIdentifyResponse;

import java.util.List;

/**
 * The response holds the parsed paths produced by the parser.
 */
public class ParserResponse {
    /**
     * Unlike ParserContext, which starts with empty lists and a fresh LogMap, every field here is
     * null until its setter runs, so callers should expect a null pathList, failedList or logMap.
     */
    private List<ParsedPath> pathList;

    /* paths that failed parsing */
    private List<ParsedPath> failedList;

    private LogMap logMap;

    private AddressIdentifyResponse addressIdentifyResponse;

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

    public AddressIdentifyResponse getAddressIdentifyResponse() {
        return addressIdentifyResponse;
    }

    public void setAddressIdentifyResponse(AddressIdentifyResponse addressIdentifyResponse) {
        this.addressIdentifyResponse = addressIdentifyResponse;
    }
}
