/*
 * Mutable holder pairing a street name with a list of strings in szmNameList; both are set through
 * setters and may be null. Equality and hashing cover both fields, so two instances match only
 * when their names and lists are equal or both null. The setter stores the caller's list itself,
 * so changing that list after the object is put into a hash set changes its hash.
 */
package com.fenvovel.onboard.db.tools.model;

import java.util.List;

public class TnXStreet {
    private String name;
    private List<String> szmNameList;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<String> getSzmNameList() {
        return szmNameList;
    }

    public void setSzmNameList(List<String> szmNameList) {
        this.szmNameList = szmNameList;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TnXStreet)) return false;

        TnXStreet tnXStreet = (TnXStreet) o;

        if (name != null ? !name.equals(tnXStreet.name) : tnXStreet.name != null) return false;
        return szmNameList != null ? szmNameList.equals(tnXStreet.szmNameList) : tnXStreet.szmNameList == null;

    }

    @Override
    public int hashCode() {
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (szmNameList != null ? szmNameList.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "TnXStreet{" +
                "name='" + name + '\'' +
                ", szmNameList=" + szmNameList +
                '}';
    }
}
