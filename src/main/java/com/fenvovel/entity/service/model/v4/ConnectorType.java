/*
 * Wraps a connector type name string, which is read from the JSON key name.
 */
package com.fenvovel.entity.service.model.v4;

public class ConnectorType {
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
