/*
 * Represents a door-number range along one street segment: the start and end numbers, the start
 * and end offsets, a side marker and a parity. A unit is read from the "|"-delimited index text
 * (seven fields without a format, eight with one) or built from parts. toString writes the same
 * layout back. interpolate estimates where a given number lies between the start and end points
 * and can push it to one side of the segment. getInterpolateNumber maps a ratio to a door number
 * of the right parity. compareTo sorts by start, then end, then format hash.
 */
package com.fenvovel.address.common.door;

import com.fenvovel.address.common.datatype.address.Parity;
import com.fenvovel.address.common.helper.GisHelper;
import com.fenvovel.address.common.util.ConfigUtils;

import org.apache.commons.lang.StringUtils;

public class IndexDoorRangeUnit extends IndexDoorUnit implements Comparable<IndexDoorRangeUnit> {

    /**
     * Both bounds stay -1 unless both numbers are numeric; they are never set one at a time.
     */
    private int doorStart = -1;
    private int doorEnd = -1;
    private String startLatOffset;
    private String startLonOffset;
    private String endLatOffset;
    private String endLonOffset;
    private String side;
    /**
     * Only the String constructor assigns parity; the field-wise constructor leaves it null.
     */
    private Parity parity;


    public IndexDoorRangeUnit(String value, Parity parity) {
        source = IndexDoorUnit.Source.DOOR_RANGE;
        this.parity = parity;
        if (StringUtils.isNotEmpty(value)) {
            String[] parts = StringUtils.split(value, IndexDoorUnit.DoorUnitDelimiter);
            // Example: "100|200|3234159|-10254070|3234255|-10254102|N" gives doors 100 to 200 with
            // the numeric format.
            if (parts.length == 7) {
                // Door range without a format, just like 100~200
                // The format is doorStart|doorEnd|startLatOffset|startLonOffset|endLatOffset|endLonOffset|side
                format = IndexDoorUnit.NumericFormat;
                startLatOffset = parts[2];
                startLonOffset = parts[3];
                endLatOffset = parts[4];
                endLonOffset = parts[5];
                side = parts[6];
                if (StringUtils.isNotEmpty(parts[0]) && StringUtils.isNumeric(parts[0]) && StringUtils
                        .isNotEmpty(parts[1]) && StringUtils.isNumeric(parts[1])) {
                    doorStart = Integer.valueOf(parts[0]);
                    doorEnd = Integer.valueOf(parts[1]);
                }
            } else {
                // Door range with a format, just like 100~200N
                // The format is format|startNumber|endNumber|startLatOffset|startLonOffset|endLatOffset|endLonOffset|side
                format = parts[0];
                startLatOffset = parts[3];
                startLonOffset = parts[4];
                endLatOffset = parts[5];
                endLonOffset = parts[6];
                // Any other field count is read as the eight-field layout, with the format in
                // front.
                side = parts[7];
                if (StringUtils.isNotEmpty(parts[1]) && StringUtils.isNotEmpty(parts[2]) && StringUtils
                        .isNumeric(parts[1]) && StringUtils.isNumeric(parts[2])) {
                    doorStart = Integer.valueOf(parts[1]);
                    doorEnd = Integer.valueOf(parts[2]);
                }
            }
        }
    }

    public IndexDoorRangeUnit(String format, String startLatOffset, String startLonOffset,
            String endLatOffset, String endLonOffset, String startNumber, String endNumber,
            String side) {
        source = IndexDoorUnit.Source.DOOR_RANGE;

        this.format = format;
        this.startLatOffset = startLatOffset;
        this.startLonOffset = startLonOffset;
        this.endLatOffset = endLatOffset;
        this.endLonOffset = endLonOffset;
        this.side = side;
        if (StringUtils.isNotEmpty(startNumber) && StringUtils.isNotEmpty(endNumber)
                && StringUtils.isNumeric(startNumber) && StringUtils.isNumeric(endNumber)) {
            doorStart = Integer.valueOf(startNumber);
            doorEnd = Integer.valueOf(endNumber);
        }
    }

    public Parity getParity() {
        return parity;
    }

    public String getSide() {
        return side;
    }

    public String getStartLatOffset() {
        return startLatOffset;
    }

    public String getStartLonOffset() {
        return startLonOffset;
    }

    public String getEndLatOffset() {
        return endLatOffset;
    }

    public String getEndLonOffset() {
        return endLonOffset;
    }

    public int getDoorStart() {
        return doorStart;
    }

    public int getDoorEnd() {
        return doorEnd;
    }

    public String[] interpolate(String doorNumber) {
        // A single-door range returns the start point directly; this also avoids a zero
        // denominator in the ratio below.
        if (doorStart == doorEnd) {
            return new String[]{startLatOffset, startLonOffset};
        }

        // Only interpolate numeric parts, 2N-100N
        int number = Integer.valueOf(doorNumber);
        int startLatOffsets = Integer.valueOf(startLatOffset);
        int startLonOffsets = Integer.valueOf(startLonOffset);
        int endLatOffsets = Integer.valueOf(endLatOffset);
        int endLonOffsets = Integer.valueOf(endLonOffset);

        // Example: range 100 to 200, door 150 gives ratio 0.5; start lat 3234159 and end lat
        // 3234255 give centerLat 3234207. Numbers outside the range give a ratio outside 0 to 1
        // and extrapolate.
        double ratio = (double) (number - doorStart) / (doorEnd - doorStart);

        int centerLat = (int) (startLatOffsets + (endLatOffsets - startLatOffsets) * ratio);
        int centerLon = (int) (startLonOffsets + (endLonOffsets - startLonOffsets) * ratio);
        // Guess for the interpolate side
        if (side.equals("N")) {
            return new String[]{String.valueOf(centerLat), String.valueOf(centerLon)};
        } else {
            double offset = ConfigUtils.getInstance().getDoorOffset();
            if (side.equals("-")) {
                // offset needs to move to the other side for this segment
                offset = -offset;
            }
            // Offsets are scaled by 1/100000 to degree values before GisHelper measures the
            // segment length.
            double length = GisHelper
                    .distance(startLatOffsets / 100000.0, startLonOffsets / 100000.0,
                            endLatOffsets / 100000.0, endLonOffsets / 100000.0);
            // (dLon, -dLat) is perpendicular to the segment direction (dLat, dLon). Dividing by
            // the length scales the offset, so the point moves sideways from the line.
            double xdelta = (endLonOffsets - startLonOffsets);
            double ydelta = (startLatOffsets - endLatOffsets);
            centerLat = (int) (centerLat + (offset * xdelta / length));
            centerLon = (int) (centerLon + (offset * ydelta / length));
            return new String[]{String.valueOf(centerLat), String.valueOf(centerLon)};
        }
    }

    public static int getInterpolateNumber(int start, int end, double ratio, Parity parity) {
        // Example: start 100, end 200, ratio 0.25 gives 125; parity E gives 126 and O keeps 125.
        // Ratio 0.3 gives 130; E keeps 130 and O gives 131.
        long interpolate = Math.round(start + (end - start) * ratio);
        if (parity == Parity.E) {
            return interpolate % 2 != 0 ? (int) interpolate + 1 : (int) interpolate;
        } else if (parity == Parity.O) {
            return interpolate % 2 != 0 ? (int) interpolate : (int) interpolate + 1;
        }
        // Any other parity keeps the rounded number.
        return (int) interpolate;
    }

    @Override
    public String toString() {
        // The numeric format is left out, producing the seven-field form the String constructor
        // reads.
        if (format.equals(IndexDoorUnit.NumericFormat)) {
            return doorStart + IndexDoorUnit.DoorUnitDelimiter +
                    doorEnd + IndexDoorUnit.DoorUnitDelimiter +
                    startLatOffset + IndexDoorUnit.DoorUnitDelimiter +
                    startLonOffset + IndexDoorUnit.DoorUnitDelimiter +
                    endLatOffset + IndexDoorUnit.DoorUnitDelimiter +
                    endLonOffset + IndexDoorUnit.DoorUnitDelimiter + side;
        } else {
            return format + IndexDoorUnit.DoorUnitDelimiter +
                    doorStart + IndexDoorUnit.DoorUnitDelimiter +
                    doorEnd + IndexDoorUnit.DoorUnitDelimiter +
                    startLatOffset + IndexDoorUnit.DoorUnitDelimiter +
                    startLonOffset + IndexDoorUnit.DoorUnitDelimiter +
                    endLatOffset + IndexDoorUnit.DoorUnitDelimiter +
                    endLonOffset + IndexDoorUnit.DoorUnitDelimiter + side;
        }
    }

    @Override
    public int compareTo(IndexDoorRangeUnit otherUnit) {
        if (doorStart != otherUnit.doorStart) {
            return doorStart - otherUnit.doorStart;
        } else if (doorEnd != otherUnit.doorEnd) {
            return doorEnd - otherUnit.doorEnd;
        } else {
            // As in IndexDoorPointUnit, equal numbers are ordered by format hash code.
            return Integer.compare(format.hashCode(), otherUnit.format.hashCode());
        }
    }
}
