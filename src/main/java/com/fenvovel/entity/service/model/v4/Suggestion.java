/*
 * Holds four strings (id, type, label and query) and one Entity. None is annotated, so each field
 * name is its JSON key. Here type is a free string rather than one of this package's enums, and
 * any field may be null.
 */
package com.fenvovel.entity.service.model.v4;

public class Suggestion {
    private String id;

    private String type;

    private String label;

    private String query;

    private Entity entity;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public Entity getEntity() {
        return entity;
    }

    public void setEntity(Entity entity) {
        this.entity = entity;
    }
}
