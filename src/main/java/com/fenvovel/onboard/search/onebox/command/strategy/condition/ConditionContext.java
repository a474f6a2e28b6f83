/*
 * Holds per-query flags plus a SearchContext for the Condition implementations to read when they
 * decide. The isSatisfied methods only call its getters, so whoever builds the context must set
 * every flag and the SearchContext before the conditions run.
 */
package com.fenvovel.onboard.search.onebox.command.strategy.condition;

import com.fenvovel.onboard.search.onebox.SearchContext;

/**
 * the condition context for hold flags.
 *
 */
public class ConditionContext {
    /**
     * Every flag starts false. None is derived from another, so each one must be set on its own.
     */
    private boolean hasGoodAddress = false;
    private boolean hasDoorStreet  = false;
    private boolean hasGoodPoi     = false;

    private boolean hasCategory    = false;
    private boolean hasMediumExact = false;
    /**
     * It has no initializer, but as a boolean field it still starts false like the others.
     */
    private boolean hasSingleAdminCandidate;

    /**
     * This stays null until setSearchContext is called. The door-zip-overlap checks dereference it
     * once their flag tests pass, so it must be set before they run.
     */
    private SearchContext searchContext;

    public boolean isHasGoodAddress() {
        return hasGoodAddress;
    }

    public void setHasGoodAddress(boolean hasGoodAddress) {
        this.hasGoodAddress = hasGoodAddress;
    }

    public boolean isHasDoorStreet() {
        return hasDoorStreet;
    }

    public void setHasDoorStreet(boolean hasDoorStreet) {
        this.hasDoorStreet = hasDoorStreet;
    }

    public boolean isHasGoodPoi() {
        return hasGoodPoi;
    }

    public void setHasGoodPoi(boolean hasGoodPoi) {
        this.hasGoodPoi = hasGoodPoi;
    }

    public boolean isHasCategory() {
        return hasCategory;
    }

    public void setHasCategory(boolean hasCategory) {
        this.hasCategory = hasCategory;
    }

    public boolean isHasMediumExact() {
        return hasMediumExact;
    }

    public void setHasMediumExact(boolean hasMediumExact) {
        this.hasMediumExact = hasMediumExact;
    }

    public boolean isHasSingleAdminCandidate() {
        return hasSingleAdminCandidate;
    }

    public void setHasSingleAdminCandidate(boolean hasSingleAdminCandidate) {
        this.hasSingleAdminCandidate = hasSingleAdminCandidate;
    }

    public SearchContext getSearchContext() {
        return searchContext;
    }

    public void setSearchContext(SearchContext searchContext) {
        this.searchContext = searchContext;
    }
}
