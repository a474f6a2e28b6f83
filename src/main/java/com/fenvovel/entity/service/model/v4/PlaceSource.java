/*
 * Pairs a PlaceSourceType with an id string.
 */
package com.fenvovel.entity.service.model.v4;

public class PlaceSource {
    private PlaceSourceType type;

    private String id;

    public PlaceSourceType getType() {
        return type;
    }

    public void setType(PlaceSourceType type) {
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Leaves both fields null, so Gson or a caller can fill them later through the setters.
     */
    public PlaceSource() {
    }

    public PlaceSource(PlaceSourceType type, String id) {
        this.type = type;
        this.id = id;
    }
}
