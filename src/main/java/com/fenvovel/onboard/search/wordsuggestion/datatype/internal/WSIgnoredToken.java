/*
 * Holds a token together with a regular-expression string, both empty by default. The pair counts
 * as valid only when the token is non-empty, and the regex plays no part in that check.
 */
package com.fenvovel.onboard.search.wordsuggestion.datatype.internal;

/**
 * This class is to represent ignored token
 */
public class WSIgnoredToken {

    private String token;

    private String regEx;

    public WSIgnoredToken() {
        this("");
    }

    public WSIgnoredToken(String token) {
        this(token,"");
    }

    public WSIgnoredToken(String token, String regEx) {
        setToken(token);
        setRegEx(regEx);
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getRegEx() {
        return regEx;
    }

    public void setRegEx(String regEx) {
        this.regEx = regEx;
    }

    public boolean isValid() {
        return !token.isEmpty();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Prints the token and the regex joined by a colon, so new WSIgnoredToken("st") prints
        // "st:".
        sb.append(token).append(":").append(regEx);

        return sb.toString();
    }
}
