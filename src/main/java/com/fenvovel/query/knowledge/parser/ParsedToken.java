package com.fenvovel.query.knowledge.parser;

/**
 * A token found by the human tagger: its text and the name of its tag.
 */
public class ParsedToken {
    private String tag;
    private String token;

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    @Override
    public String toString() {
        return "[token=" + token + ", tag=" + tag + "]";
    }
}
