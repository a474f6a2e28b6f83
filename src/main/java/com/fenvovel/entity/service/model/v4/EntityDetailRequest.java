/*
 * Asks for the details of the listed entity ids, adding a detail level, facet names, a date and a
 * flag for child entities to EntityRequest's fields.
 */
package com.fenvovel.entity.service.model.v4;

import com.google.gson.annotations.SerializedName;
import java.util.Date;
import java.util.List;

public class EntityDetailRequest extends EntityRequest {
    @SerializedName("entity_ids")
    private List<String> entityIds;

    @SerializedName("detail_level")
    private EntityDetailLevel detailLevel;

    /**
     * Has no SerializedName, so the key is facets; the date field below likewise binds to the key
     * date.
     */
    private List<String> facets;

    /**
     * A java.util.Date, so its JSON form follows whatever date format the gson instance in use was
     * built with.
     */
    private Date date;

    /**
     * A primitive, so a missing key reads as false and child entities are then left out of the
     * request.
     */
    @SerializedName("include_child_entities")
    private boolean includeChildEntities;

    public List<String> getEntityIds() {
        return entityIds;
    }

    public void setEntityIds(List<String> entityIds) {
        this.entityIds = entityIds;
    }

    public EntityDetailLevel getDetailLevel() {
        return detailLevel;
    }

    public void setDetailLevel(EntityDetailLevel detailLevel) {
        this.detailLevel = detailLevel;
    }

    public List<String> getFacets() {
        return facets;
    }

    public void setFacets(List<String> facets) {
        this.facets = facets;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public boolean isIncludeChildEntities() {
        return includeChildEntities;
    }

    public void setIncludeChildEntities(boolean includeChildEntities) {
        this.includeChildEntities = includeChildEntities;
    }
}
