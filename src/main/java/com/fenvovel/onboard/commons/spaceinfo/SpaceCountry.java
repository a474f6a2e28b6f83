/*
 * A Space holding an ordered list of states that are matched by name without regard to case.
 * removeState drops every matching entry, and includeState returns the first match or null. The
 * add methods recreate the list if setStates left it null.
 */
package com.fenvovel.onboard.commons.spaceinfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 
 * SpaceCountry
 * 
 */
public class SpaceCountry extends Space {

    List<SpaceState> states = new ArrayList<SpaceState>();

    public SpaceCountry(String name, boolean baseEnabled, boolean deltaEnabled) {
        super(name, baseEnabled, deltaEnabled);
    }

    public List<SpaceState> getStates() {
        return states;
    }

    public void addState(SpaceState state) {
        if (this.states == null) {
            this.states = new ArrayList<SpaceState>();
        }
        this.states.add(state);
    }

    public void addStates(List<SpaceState> states) {
        if (this.states == null) {
            this.states = new ArrayList<SpaceState>();
        }
        this.states.addAll(states);
    }

    /**
     * Drops every state whose name equals the given one ignoring case; null entries and null names
     * are skipped. A null argument matches nothing, because equalsIgnoreCase(null) is false.
     */
    public void removeState(String name) {
        if (this.states != null) {
            // match by state name, as includeState does
            for (Iterator<SpaceState> it = this.states.iterator(); it.hasNext();) {
                SpaceState state = it.next();
                if (state != null && state.getName() != null && state.getName().equalsIgnoreCase(name)) {
                    it.remove();
                }
            }
        }
    }

    /**
     * Returns the first state whose name matches ignoring case. It needs a non-null list in which
     * no entry or entry name is null, or it throws NullPointerException.
     */
    public SpaceState includeState(String name) {
        for (SpaceState state : this.states) {
            if (state.getName().equalsIgnoreCase(name)) {
                return state;
            }
        }
        return null;
    }

    public void setStates(List<SpaceState> states) {
        this.states = states;
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer(256);
        buffer.append(super.toString()).append(",");
        // Like SpaceArea, this needs a non-null states list, and prints the count before the
        // contents.
        buffer.append("states=[" + getStates().size() + ",").append(getStates()).append("]");
        return buffer.toString();
    }

}
