/*
 * Holds two lists of Entity, parents and children, with no link kept between them. Each list is
 * stored and returned as it was given to its setter.
 */
package com.fenvovel.entity.service.model.v4;

import java.util.List;

public class RelatedEntities {
    private List<Entity> parents;

    private List<Entity> children;

    public List<Entity> getParents() {
        return parents;
    }

    public void setParents(List<Entity> parents) {
        this.parents = parents;
    }

    public List<Entity> getChildren() {
        return children;
    }

    public void setChildren(List<Entity> children) {
        this.children = children;
    }
}
