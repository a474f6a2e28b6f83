/*
 * Holds one entry of the state-name configuration as Gson fills it: a country string, the states
 * once used, and the state now current.
 */
package com.fenvovel.onboard.search.address.helper.model;

import com.fenvovel.onboard.search.address.datatype.rich.RichState;

import java.util.ArrayList;
import java.util.List;

public class RichStatePair {
    private String country;
    private List<RichState> previousStates;
    private RichState currentState;

    public RichStatePair() {
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public List<RichState> getPreviousStates() {
        return previousStates;
    }

    public void setPreviousStates(List<RichState> previousStates) {
        this.previousStates = previousStates;
    }

    public RichState getCurrentState() {
        return currentState;
    }

    public void setCurrentState(RichState currentState) {
        this.currentState = currentState;
    }

    /**
     * Creates the list on first add, because the field stays null until set; getPreviousStates can
     * therefore return null, which callers check with CollectionUtils.
     */
    public void addPreviousState(RichState previousState) {
        if (this.previousStates == null) {
            this.previousStates = new ArrayList<>();
        }
        this.previousStates.add(previousState);
    }
}
