/*
 * Holds one int level, which is 0 when it is never set.
 */
package com.fenvovel.entity.service.model.v4;

public class FacetPriceLevel {
    private int level;

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }
}
