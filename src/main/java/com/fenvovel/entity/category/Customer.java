/*
 * Cache and resource keys elsewhere use name(), not the lower-case getId value.
 */
package com.fenvovel.entity.category;

public enum Customer {
    FENVOVEL("fenvovel"), FREMONT("fremont");

    private final String id;

    Customer(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
