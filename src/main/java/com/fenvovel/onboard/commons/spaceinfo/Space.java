/*
 * Abstract base for the space hierarchy, holding a name and flags for base and delta enablement.
 * Its toString output is "name=[...],baseEnabled=[...],deltaEnabled=[...]", which the subclasses
 * extend. Its fields are package-private, so classes in this package can read them directly.
 */
package com.fenvovel.onboard.commons.spaceinfo;

/**
 * 
 * Base class of spaces
 * 
 * 
 */
public abstract class Space {

    String name;

    boolean baseEnabled;

    boolean deltaEnabled;

    protected Space(String name, boolean baseEnabled, boolean deltaEnabled) {
        super();
        this.name = name;
        this.baseEnabled = baseEnabled;
        this.deltaEnabled = deltaEnabled;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isBaseEnabled() {
        return baseEnabled;
    }

    public void setBaseEnabled(boolean baseEnabled) {
        this.baseEnabled = baseEnabled;
    }

    public boolean isDeltaEnabled() {
        return deltaEnabled;
    }

    public void setDeltaEnabled(boolean deltaEnabled) {
        this.deltaEnabled = deltaEnabled;
    }

    /**
     * Builds the text through the getters, so a subclass that overrides getName changes the
     * printed name as well.
     */
    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer(256);
        buffer.append("name=[").append(getName()).append("],");
        buffer.append("baseEnabled=[").append(isBaseEnabled()).append("],");
        buffer.append("deltaEnabled=[").append(isDeltaEnabled()).append("]");
        return buffer.toString();
    }

}
