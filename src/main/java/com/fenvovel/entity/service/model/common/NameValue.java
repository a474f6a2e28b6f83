/*
 * A name paired with a string value, both nullable; the no-argument constructor leaves both null
 * for Gson and the setters to fill.
 */
package com.fenvovel.entity.service.model.common;

public class NameValue {
    private String name;

    private String value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public NameValue() {
    }

    public NameValue(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
