/*
 * Describes one point-address door in the door index: a door number, the format string that
 * rebuilds the full name, and latitude and longitude offsets kept as strings. A unit is parsed
 * from the "|"-delimited index text or built from a raw number through the region's
 * standardization cache. toString writes the same layout that the String constructor reads. equals
 * and hashCode ignore the offsets. compareTo sorts by number, then by format hash.
 */
package com.fenvovel.address.common.door;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.address.Door;
import com.fenvovel.address.common.standardization.StdCacheManager;

import org.apache.commons.lang.StringUtils;

public class IndexDoorPointUnit extends IndexDoorUnit implements Comparable<IndexDoorPointUnit> {

    /**
     * Stays -1 when the stored number is not purely numeric.
     */
    private int doorNumber = -1;
    private String offsetLat;
    private String offsetLon;

    public IndexDoorPointUnit(String value) {
        source = IndexDoorUnit.Source.POINT_ADDRESS;
        if (StringUtils.isNotEmpty(value)) {
            String[] parts = StringUtils.split(value, IndexDoorUnit.DoorUnitDelimiter);
            // Three fields means the plain numeric format "#"; otherwise four fields are expected:
            // format|number|lat|lon. Example: "12|345|678" gives door 12, format "#";
            // "B#|12|345|678" gives door 12, format "B#".
            if (parts.length == 3) {
                // number|offsetLat|offsetLon, stored without a format
                format = IndexDoorUnit.NumericFormat;
                if (StringUtils.isNotEmpty(parts[0]) && StringUtils.isNumeric(parts[0])) {
                    doorNumber = Integer.valueOf(parts[0]);
                }
                offsetLat = parts[1];
                offsetLon = parts[2];
            } else {
                format = parts[0];
                if (StringUtils.isNotEmpty(parts[1]) && StringUtils.isNumeric(parts[1])) {
                    doorNumber = Integer.valueOf(parts[1]);
                }
                offsetLat = parts[2];
                offsetLon = parts[3];
            }
        }
    }

    public IndexDoorPointUnit(ACCountry country, ACLanguage language, String number,
            String latOffset, String lonOffset) {
        source = IndexDoorUnit.Source.POINT_ADDRESS;
        if (StringUtils.isNumeric(number)) {
            format = IndexDoorUnit.NumericFormat;
            doorNumber = Integer.valueOf(number);
        } else {
            // A non-numeric input is standardized first, so prefix and suffix are split from the
            // numeric body before the format is derived.
            Door door = StdCacheManager.getRegionCache(country, language).getStdDoorNumber(number);
            assert (door != null);
            format = IndexDoorUnit.generateDoorFormat(door);
            // Only the numeric body is stored. The format keeps prefix and suffix, so the full
            // name can be rebuilt with generateDoor.
            // A non-numeric body leaves doorNumber at -1, as in the String constructor.
            if (StringUtils.isNotEmpty(door.getBody()) && StringUtils.isNumeric(door.getBody())) {
                doorNumber = Integer.valueOf(door.getBody());
            }
        }
        offsetLat = latOffset;
        offsetLon = lonOffset;
    }

    @Override
    public String toString() {
        // The numeric format is left out, so the output is the three-field form that the String
        // constructor maps back to "#".
        if (format.equals(IndexDoorUnit.NumericFormat)) {
            return doorNumber + IndexDoorUnit.DoorUnitDelimiter + offsetLat
                    + IndexDoorUnit.DoorUnitDelimiter + offsetLon;
        } else {
            return format + IndexDoorUnit.DoorUnitDelimiter + doorNumber + IndexDoorUnit.DoorUnitDelimiter +
                    offsetLat + IndexDoorUnit.DoorUnitDelimiter + offsetLon;
        }
    }

    public int getDoorNumber() {
        return doorNumber;
    }

    public String getOffsetLat() {
        return offsetLat;
    }

    public String getOffsetLon() {
        return offsetLon;
    }

    @Override
    public int compareTo(IndexDoorPointUnit other) {
        if (doorNumber != other.doorNumber) {
            // Plain subtraction; units with doorNumber -1 sort before all non-negative numbers.
            return doorNumber - other.doorNumber;
        } else {
            // Ties between formats are broken by hash code. This gives a consistent order, not an
            // alphabetical one.
            return Integer.compare(format.hashCode(), other.format.hashCode());
        }
    }

    @Override
    public int hashCode() {
        // Offsets are excluded, so two entries for the same door with different coordinates
        // collapse into one in hash-based collections.
        return (format == null ? 0 : format.hashCode()) * 31 + doorNumber;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof IndexDoorPointUnit)) {
            return false;
        }
        return StringUtils.equals(format, ((IndexDoorPointUnit) other).format) &&
                doorNumber == ((IndexDoorPointUnit) other).doorNumber;
    }

}
