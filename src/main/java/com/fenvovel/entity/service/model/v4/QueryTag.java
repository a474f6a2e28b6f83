/*
 * Holds two plain strings, what and where. Neither is annotated, so their field names are also
 * their JSON keys.
 */
package com.fenvovel.entity.service.model.v4;

public class QueryTag {
    private String what;

    private String where;

    public String getWhat() {
        return what;
    }

    public void setWhat(String what) {
        this.what = what;
    }

    public String getWhere() {
        return where;
    }

    public void setWhere(String where) {
        this.where = where;
    }
}
