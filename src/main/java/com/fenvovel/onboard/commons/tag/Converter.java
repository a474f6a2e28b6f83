/*
 * Contract for a type that writes itself to a string and parses such a string back.
 */
package com.fenvovel.onboard.commons.tag;

public interface Converter<T> {
    public String encode();

    public T decode(String s);
}
