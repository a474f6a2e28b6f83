/*
 * Wraps an EntityExit together with a POI: the copying constructor copies the exit's fields
 * through its own setters, and the POI is attached separately through setPoi.
 */
package com.fenvovel.onboard.commons.datatypes;

import com.fenvovel.entity.service.model.v4.EntityExit;

public class PlaceExit extends EntityExit {
    private POI poi;

    public PlaceExit() {

    }

    /**
     * A null exit copies nothing, which leaves the object as the no-argument constructor would.
     */
    public PlaceExit(EntityExit exit) {
        if (exit != null) {
            this.setExitId(exit.getExitId());
            this.setExitType(exit.getExitType());
            this.setExitLocation(exit.getExitLocation());
            this.setExitCategories(exit.getExitCategories());
            this.setEntityId(exit.getEntityId());
            this.setEntity(exit.getEntity());
        }
    }

    public POI getPoi() {
        return poi;
    }

    public void setPoi(POI poi) {
        this.poi = poi;
    }
}
