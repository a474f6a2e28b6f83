/*
 * Holds a single admin-query flag that starts false and changes only through its setter.
 */
package com.fenvovel.onboard.search.onebox;

public class OneboxQueryContext {
    private boolean queryIsAdmin = false;

    public boolean queryIsAdmin() {
        return queryIsAdmin;
    }
    
    public void setQueryisAdmin(boolean queryIsAdmin) {
        this.queryIsAdmin = queryIsAdmin;
    }
}
