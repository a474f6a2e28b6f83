/*
 * Pairs one country string with a list of state strings in a mutable bean whose setters store the
 * given list reference directly.
 */
package com.fenvovel.entity.service.model.common.policy;

import java.util.List;

public class StateArea {
    private String country;

    private List<String> states;

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public List<String> getStates() {
        return states;
    }

    public void setStates(List<String> states) {
        this.states = states;
    }
}
