package com.fenvovel.onboard.search.wordsuggestion.term;

import java.util.ArrayList;
import java.util.List;

/**
 * This describes the pattern of a term  A term pattern is a composition of several term components.
 *
 */
public class WSTermPattern {

    //An element in componentList is predefined and the length of a component is fixed except the name component.
    private List<WSTermComponent> componentList;

    /**
     * Starts with an empty, modifiable list so components can be added by chaining.
     */
    public WSTermPattern() {
        this(new ArrayList<WSTermComponent>());
    }

    public WSTermPattern(List<WSTermComponent> componentList) {
        // The list is kept as given, so later changes to the caller's list change this pattern
        // too.
        this.componentList = componentList;
    }

    /**
     * Returns this for chaining. Order matters, because generators slice term strings in this
     * order.
     */
    public WSTermPattern addTermComponent(WSTermComponent component) {
        this.componentList.add(component);
        return this;
    }

    /**
     * Intended to build the component list from a string pattern; currently does nothing.
     *
     * @param pattern
     */
    void fromString(String pattern) {
    }

    public List<WSTermComponent> getComponentList() {
        return componentList;
    }

    public void setComponentList(List<WSTermComponent> componentList) {
        this.componentList = componentList;
    }

    @Override
    public String toString() {
        StringBuilder outputBuilder = new StringBuilder();
        for (WSTermComponent component : this.componentList) {
            // Uses enum constant names, not display names, e.g. "GEOHASH4;WORD_COUNT;NAME;".
            outputBuilder.append(component.toString()).append(";");
        }
        return outputBuilder.toString();
    }
}
