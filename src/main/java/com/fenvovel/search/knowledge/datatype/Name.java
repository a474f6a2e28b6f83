/*
 * Pairs a name's text with its language code. Both fields can be changed through setters, and
 * neither is checked, so null or empty values are kept as given.
 */
package com.fenvovel.search.knowledge.datatype;

/**
 * A name in one language: the text and its language code.
 */
public class Name {
    private String name;
    private String languageCode;

    public Name(String name, String languageCode) {
        this.name = name;
        this.languageCode = languageCode;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLanguageCode() {
        return languageCode;
    }

    public void setLanguageCode(String languageCode) {
        this.languageCode = languageCode;
    }

    @Override
    public String toString() {
        // The text is followed by the code in parentheses, so "Wien" and "DEU" give "Wien(DEU)". A
        // null field prints as "null".
        return name + "(" + languageCode + ")";
    }
}
