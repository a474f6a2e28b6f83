/*
 * Keeps a door number that is stored as raw text rather than as format plus number, with its
 * offsets and whether it came from a range or a point source. The text layout is
 * number|lat|lon|kind. equals and hashCode use only the raw number.
 */
package com.fenvovel.address.common.door;

import org.apache.commons.lang.StringUtils;

public class IndexUnrecognizedDoorUnit extends IndexDoorUnit {

    private String doorNumber;
    private String offsetLat;
    private String offsetLon;

    public IndexUnrecognizedDoorUnit(String value) {
        // DOOR_UNKNOWN stays only when the value is empty; then all fields stay null and toString
        // prints "null" for them.
        source = IndexDoorUnit.Source.DOOR_UNKNOWN;
        if (StringUtils.isNotEmpty(value)) {
            String[] parts = StringUtils.split(value, IndexDoorUnit.DoorUnitDelimiter);
            doorNumber = parts[0];
            offsetLat = parts[1];
            offsetLon = parts[2];
            // Only an exact lowercase "r" selects DOOR_RANGE; any other fourth field becomes
            // POINT_ADDRESS.
            if (parts[3].equals("r")) {
                source = IndexDoorUnit.Source.DOOR_RANGE;
            } else {
                source = IndexDoorUnit.Source.POINT_ADDRESS;
            }
        }
    }

    public IndexUnrecognizedDoorUnit(String number, String latOffset,
            String lonOffset, String kind) {
        doorNumber = number;
        offsetLat = latOffset;
        offsetLon = lonOffset;
        // Same rule as the String constructor, and source is never DOOR_UNKNOWN on this path.
        if (kind.equals("r")) {
            source = IndexDoorUnit.Source.DOOR_RANGE;
        } else {
            source = IndexDoorUnit.Source.POINT_ADDRESS;
        }
    }

    public String getDoorNumber() {
        return doorNumber;
    }

    public String getOffsetLat() {
        return offsetLat;
    }

    public String getOffsetLon() {
        return offsetLon;
    }

    public String toString() {
        return doorNumber + IndexDoorUnit.DoorUnitDelimiter +
                offsetLat + IndexDoorUnit.DoorUnitDelimiter +
                offsetLon + IndexDoorUnit.DoorUnitDelimiter +
                source.abbr();
    }

    @Override
    public int hashCode() {
        // Consistent with equals: offsets and source are ignored, so equal raw numbers collide and
        // match.
        return doorNumber == null ? 0 : doorNumber.hashCode();
    }

    public boolean equals(Object other) {
        if (!(other instanceof IndexUnrecognizedDoorUnit)) {
            return false;
        }
        return StringUtils.equals(doorNumber, ((IndexUnrecognizedDoorUnit) other).doorNumber);
    }
}
