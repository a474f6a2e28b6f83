/*
 * Pairs a name string with a language string; both are plain JSON keys and stay null until set.
 */
package com.fenvovel.entity.service.model.v4;

public class RichName {
    private String name;

    private String language;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }
}
