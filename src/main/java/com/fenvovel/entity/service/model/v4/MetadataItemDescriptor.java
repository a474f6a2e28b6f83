/*
 * Pairs a type string with an Integer count; using Integer rather than int lets a missing count
 * stay null.
 */
package com.fenvovel.entity.service.model.v4;

public class MetadataItemDescriptor {
    private String type;

    private Integer count;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Integer getCount() {
        return count;
    }

    public void setCount(Integer count) {
        this.count = count;
    }
}
