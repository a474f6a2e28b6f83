/*
 * Describes one exit returned by an exit search: its id, exit type, location and per-category
 * entity counts, plus an entity id and an Entity object. Gson maps the annotated fields to their
 * snake_case keys. The class has no logic, so each setter just replaces its field.
 */
package com.fenvovel.entity.service.model.v4;

import com.fenvovel.entity.service.model.common.GeoPoint;
import com.google.gson.annotations.SerializedName;
import java.util.List;

public class EntityExit {
    @SerializedName("exit_id")
    private String exitId;

    @SerializedName("exit_type")
    private ExitType exitType;

    @SerializedName("exit_location")
    private GeoPoint exitLocation;

    /**
     * Each element pairs a Category with an entity count, and the list is stored as given.
     */
    @SerializedName("exit_categories")
    private List<EntityExitCategory> exitCategories;

    @SerializedName("entity_id")
    private String entityId;

    private Entity entity;

    public String getExitId() {
        return exitId;
    }

    public void setExitId(String exitId) {
        this.exitId = exitId;
    }

    public ExitType getExitType() {
        return exitType;
    }

    public void setExitType(ExitType exitType) {
        this.exitType = exitType;
    }

    public GeoPoint getExitLocation() {
        return exitLocation;
    }

    public void setExitLocation(GeoPoint exitLocation) {
        this.exitLocation = exitLocation;
    }

    public List<EntityExitCategory> getExitCategories() {
        return exitCategories;
    }

    public void setExitCategories(List<EntityExitCategory> exitCategories) {
        this.exitCategories = exitCategories;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public Entity getEntity() {
        return entity;
    }

    public void setEntity(Entity entity) {
        this.entity = entity;
    }
}
