/*
 * Holds a word with two companion strings, wprefix and wtag, and a value of the nested Type enum.
 * The field names serve as the JSON keys.
 */
package com.fenvovel.entity.service.model.v4;

public class WordSuggestion {
    private Type type;

    private String word;

    private String wprefix;

    private String wtag;

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public String getWord() {
        return word;
    }

    public void setWord(String word) {
        this.word = word;
    }

    public String getWprefix() {
        return wprefix;
    }

    public void setWprefix(String wprefix) {
        this.wprefix = wprefix;
    }

    public String getWtag() {
        return wtag;
    }

    public void setWtag(String wtag) {
        this.wtag = wtag;
    }

    /**
     * Nested enum with Prefix and Next; Gson matches these mixed-case names exactly.
     */
    public enum Type {
        Prefix, Next
    }
}
