/*
 * Gives each response class in these files a status, reference id, response time and debug map.
 * The search, group, exit, suggestion, word suggestion and version responses all extend it, either
 * directly or through EntityResponseWithResults.
 */
package com.fenvovel.entity.service.model.v4;

import com.fenvovel.entity.service.model.common.ResponseStatus;
import com.google.gson.annotations.SerializedName;
import java.util.Map;

/**
 * Fields every entity service response shares. The status starts out non-null so error handlers can fill it in.
 */
public class EntityResponseBasic {
    private ResponseStatus status = new ResponseStatus();

    @SerializedName("reference_id")
    private String referenceId;

    /**
     * A primitive long, so a response that never sets it reports 0.
     */
    @SerializedName("response_time")
    private long responseTime;

    /**
     * Values are declared as Object, so Gson writes each value using its runtime type. The map
     * stays null until debug data is set.
     */
    @SerializedName("debug_info")
    private Map<String, Object> debugInfo;

    public ResponseStatus getStatus() {
        return status;
    }

    /**
     * Accepts null, which would undo the non-null starting value, so code that later reads
     * getStatus and fills it in must not pass null here.
     */
    public void setStatus(ResponseStatus status) {
        this.status = status;
    }

    public String getReferenceId() {
        return referenceId;
    }

    public void setReferenceId(String referenceId) {
        this.referenceId = referenceId;
    }

    public long getResponseTime() {
        return responseTime;
    }

    public void setResponseTime(long responseTime) {
        this.responseTime = responseTime;
    }

    public Map<String, Object> getDebugInfo() {
        return debugInfo;
    }

    public void setDebugInfo(Map<String, Object> debugInfo) {
        this.debugInfo = debugInfo;
    }
}
