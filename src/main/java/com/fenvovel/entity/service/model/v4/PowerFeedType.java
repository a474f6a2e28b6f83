/*
 * Pairs a name string with a nullable Integer level; unlike the int in FacetPriceLevel, this level
 * stays null when unset.
 */
package com.fenvovel.entity.service.model.v4;

public class PowerFeedType {
    private String name;

    private Integer level;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getLevel() {
        return level;
    }

    public void setLevel(Integer level) {
        this.level = level;
    }
}
