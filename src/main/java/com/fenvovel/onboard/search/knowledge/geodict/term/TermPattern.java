package com.fenvovel.onboard.search.knowledge.geodict.term;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 *
 * TermPattern is used to describe the composition of a domain terminology.
 * A domain terminology could consist of name and latitude + longitude or more components.
 * Name is the POI name which is a non-null string.
 * latitude + longitude is the geo hash of the POI location, the geo hash is optional.
 * Other components could be added such as number strings etc.
 */
public class TermPattern {
    public TermPattern() {
        this(new ArrayList<TermComponent>());
    }

    /**
     * The list is held, not copied; later changes to it show through here.
     */
    public TermPattern(List<TermComponent> meta) {
        this.componentList = meta;
    }

    public TermPattern addTermComponent(TermComponent meta) {
        this.componentList.add(meta);
        return this;
    }

    /**
     * Only emptiness is checked; UNKNOWN entries still make a pattern valid.
     */
    public boolean isValidPattern() {
        if (this.componentList.isEmpty()) {
            return false;
        }

        return true;
    }

    /**
     * Appends to any existing components. E.g. "name+word_count" gives NAME, WORD_COUNT; empty
     * tokens from "++" are dropped, and unknown ones become UNKNOWN.
     */
    public void fromString(String str) {
        if (null == str || str.isEmpty()) {
            return;
        }

        String[] tokens = StringUtils.split(str, "+");

        for (String token : tokens) {
            TermComponent component = TermComponent.fromString(token);
            this.componentList.add(component);
        }
    }

    public List<TermComponent> getComponentList() {
        return this.componentList;
    }

    public void setComponentList(List<TermComponent> components) {
        this.componentList = components;
    }

    /**
     * Returns null for null or empty input.
     */
    public static TermPattern generatePattern(String str) {
        TermPattern pattern = new TermPattern();
        pattern.fromString(str);

        if (pattern.isValidPattern()) {
            return pattern;
        }

        return null;
    }

    /**
     * E.g. "name:2147483647+word_count:1". The widths are included, so fromString does not read
     * this back.
     */
    public String toString() {
        StringBuilder builder = new StringBuilder();

        for (TermComponent component : componentList) {
            builder.append(component.toString()).append("+");
        }

        if (builder.length() > 0) {
            builder.deleteCharAt(builder.length() - 1);
        }
        return builder.toString();
    }

    private List<TermComponent> componentList;
}
