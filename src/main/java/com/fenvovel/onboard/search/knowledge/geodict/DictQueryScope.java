package com.fenvovel.onboard.search.knowledge.geodict;

public enum DictQueryScope {
    /*
     * Query local dictionary only.
     */
    LOCAL,

    /*
     * Query global dictionary only.
     */
    GLOBAL,

    /*
     * Query top dictionary only.
     */
    TOP,

    /*
     * Query local, global and top dictionaries.
     */
    ALL;

    public boolean isLocal() {
        return this.equals(LOCAL);
    }

    public boolean isGlobal() {
        return this.equals(GLOBAL);
    }

    public boolean isTop() {
        return this.equals(TOP);
    }

    /**
     * ALL is a separate constant, so isLocal, isGlobal and isTop each return false for ALL.
     */
    public boolean isAll() {
        return this.equals(ALL);
    }
}
