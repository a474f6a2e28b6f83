/*
 * Adds a list of exits to the status, reference id, timing and debug fields of the base response.
 */
package com.fenvovel.entity.service.model.v4;

import java.util.List;

public class EntityExitSearchResponse extends EntityResponseBasic {
    private List<EntityExit> exits;

    public List<EntityExit> getExits() {
        return exits;
    }

    public void setExits(List<EntityExit> exits) {
        this.exits = exits;
    }
}
