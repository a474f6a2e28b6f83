/*
 * Reports one named event on one entity by adding an entity id, an event name and an event time to
 * the fields of EntityRequest.
 */
package com.fenvovel.entity.service.model.v4;

import com.google.gson.annotations.SerializedName;

public class EntityActionReportingRequest extends EntityRequest {
    @SerializedName("entity_id")
    private String entityId;

    @SerializedName("event_name")
    private String eventName;

    /**
     * Held as a string, so this class neither parses nor checks its format.
     */
    @SerializedName("event_time")
    private String eventTime;

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public String getEventTime() {
        return eventTime;
    }

    public void setEventTime(String eventTime) {
        this.eventTime = eventTime;
    }
}
