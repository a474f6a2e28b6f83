package com.fenvovel.onboard.index.address.v2.collector;

/**
 * One address point door with its door value. The pattern is taken from the door.
 */
public class AddressPointStatistics extends DoorStatistics {
    String door;

    @Override
    public String toString() {
        return "AddressPointStatistics{" +
                "door='" + door + '\'' +
                ", id='" + id + '\'' +
                ", pattern=" + pattern +
                '}';
    }
}
