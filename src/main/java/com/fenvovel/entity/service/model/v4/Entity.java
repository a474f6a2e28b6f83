/*
 * Represents one result entity: an id, an EntityType, optional place, address and event payloads,
 * a facet, the names of available facets, and a distance. Gson leaves any payload absent from the
 * input null, so callers check for null before reading place, address or event.
 */
package com.fenvovel.entity.service.model.v4;

import com.google.gson.annotations.SerializedName;
import java.util.List;

public class Entity {
    private String id;

    private EntityType type;

    private EntityPlace place;

    private EntityAddress address;

    private EntityEvent event;

    private Facet facet;

    /**
     * Facet names as plain strings, separate from the single facet object above; nothing here
     * keeps the two in step.
     */
    @SerializedName("available_facets")
    private List<String> availableFacets;

    /**
     * A boxed Integer, so null means no distance was supplied, as distinct from 0; this class does
     * not set its unit.
     */
    private Integer distance;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public EntityType getType() {
        return type;
    }

    public void setType(EntityType type) {
        this.type = type;
    }

    public EntityPlace getPlace() {
        return place;
    }

    public void setPlace(EntityPlace place) {
        this.place = place;
    }

    public EntityAddress getAddress() {
        return address;
    }

    public void setAddress(EntityAddress address) {
        this.address = address;
    }

    public EntityEvent getEvent() {
        return event;
    }

    public void setEvent(EntityEvent event) {
        this.event = event;
    }

    public Facet getFacet() {
        return facet;
    }

    public void setFacet(Facet facet) {
        this.facet = facet;
    }

    public List<String> getAvailableFacets() {
        return availableFacets;
    }

    public void setAvailableFacets(List<String> availableFacets) {
        this.availableFacets = availableFacets;
    }

    public Integer getDistance() {
        return distance;
    }

    public void setDistance(Integer distance) {
        this.distance = distance;
    }
}
