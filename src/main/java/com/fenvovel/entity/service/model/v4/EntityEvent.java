/*
 * Holds an event name and a list of common Address objects, so one event may name several
 * addresses.
 */
package com.fenvovel.entity.service.model.v4;

import com.fenvovel.entity.service.model.common.Address;
import java.util.List;

/**
 * An event entity: what happens and where.
 */
public class EntityEvent {
    private String name;

    /**
     * A list under the singular key address; it is null when absent.
     */
    private List<Address> address;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<Address> getAddress() {
        return address;
    }

    public void setAddress(List<Address> address) {
        this.address = address;
    }
}
