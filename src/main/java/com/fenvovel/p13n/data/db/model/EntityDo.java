/*
 * Plain data holder for one entity. Gson maps each field to the snake_case key of its annotation,
 * and the setters accept any value, null included.
 */
package com.fenvovel.p13n.data.db.model;

import com.google.gson.annotations.SerializedName;

/**
 * An entity row of the action log (see the action sql map).
 */
public class EntityDo {
    /**
     * Uses the same entity_id JSON key as the entityId field of ActionDo.
     */
    @SerializedName("entity_id")
    private String entityId;

    @SerializedName("entity_name")
    private String entityName;

    @SerializedName("entity_type")
    private String entityType;

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityType() {
        return entityType;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }
}
