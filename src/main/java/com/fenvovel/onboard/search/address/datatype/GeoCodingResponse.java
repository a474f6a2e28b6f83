package com.fenvovel.onboard.search.address.datatype;

import com.fenvovel.onboard.commons.response.SearchResponse;

import java.util.List;

/**
 * Result of a geocoding search: the status, the addresses found and the debug data.
 * The address list stays null until a command sets it, so callers must handle a null list.
 */
public class GeoCodingResponse implements SearchResponse {

    private String status;
    private int totalNumber = 0;
    private boolean hasMore = false;
    private List<GeoCodedAddress> addresses = null;
    private GeoCodingDebugData debugData;

    public GeoCodingResponse() {
        this.debugData = new GeoCodingDebugData();
    }

    public List<GeoCodedAddress> getAddresses() {
        return addresses;
    }

    public void setAddresses(List<GeoCodedAddress> addresses) {
        this.addresses = addresses;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getTotalNumber() {
        return totalNumber;
    }

    public void setTotalNumber(int totalNumber) {
        this.totalNumber = totalNumber;
    }

    public boolean isHasMore() {
        return hasMore;
    }

    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }

    public void setDebugData(GeoCodingDebugData debugData) {
        this.debugData = debugData;
    }

    @Override
    public Object getDebugResponse() {
        return debugData;
    }
}
