/*
 * Plain data holder: Gson reads and writes each field under the snake_case JSON key named in its
 * annotation. Renaming a Java field keeps the JSON format, while changing an annotation changes
 * it. The getters and setters do no checks, so any field may be null.
 */
package com.fenvovel.p13n.data.db.model;

import com.google.gson.annotations.SerializedName;

/**
 * An action row of the action log: who did what with which entity, and when.
 */
public class ActionDo {
    @SerializedName("user_id")
    private String userId;

    @SerializedName("action_name")
    private String actionName;

    /**
     * Kept as text; no time format is parsed or checked here.
     */
    @SerializedName("action_time")
    private String actionTime;

    @SerializedName("entity_id")
    private String entityId;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getActionName() {
        return actionName;
    }

    public void setActionName(String actionName) {
        this.actionName = actionName;
    }

    public String getActionTime() {
        return actionTime;
    }

    public void setActionTime(String actionTime) {
        this.actionTime = actionTime;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }
}
