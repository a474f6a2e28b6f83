/*
 * Holds the outcome of a detect search: a status string, a total count, the detected match types
 * and the debug data. The constructor always installs a fresh GeoCodingDebugData, so
 * getDebugResponse returns a non-null object unless setDebugData is later given null.
 */
package com.fenvovel.onboard.search.address.datatype;

import com.fenvovel.onboard.commons.response.SearchResponse;

import java.util.List;

public class GeoCodingDetectResponse implements SearchResponse {

    private String status;
    /**
     * Stays 0 until setTotalNumber is called.
     */
    private int totalNumber = 0;
    private GeoCodingDebugData debugData;
    
    /**
     * Stays null until setMatchTypeList is called, so readers must handle null as well as an empty
     * list.
     */
    private List<GeoCodingDetectType> matchTypeList = null;

    public List<GeoCodingDetectType> getMatchTypeList() {
        return matchTypeList;
    }

    public void setMatchTypeList(List<GeoCodingDetectType> matchTypeList) {
        this.matchTypeList = matchTypeList;
    }

    public GeoCodingDetectResponse() {
        this.debugData = new GeoCodingDebugData();
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setTotalNumber(int totalNumber) {
        this.totalNumber = totalNumber;
    }

    public int getTotalNumber() {
        return totalNumber;
    }

    public void setDebugData(GeoCodingDebugData debugData) {
        this.debugData = debugData;
    }
    
    @Override
    public Object getDebugResponse() {
        return debugData;
    }
}
