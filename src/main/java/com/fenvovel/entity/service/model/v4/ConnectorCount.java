/*
 * Pairs a level with a total count; level can be null, while total defaults to 0 when absent.
 */
package com.fenvovel.entity.service.model.v4;

public class ConnectorCount {
    private Integer level;

    private int total;

    public Integer getLevel() {
        return level;
    }

    public void setLevel(Integer level) {
        this.level = level;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }
}
