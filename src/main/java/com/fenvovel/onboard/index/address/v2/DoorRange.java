/*
 * Describes a run of door numbers from start to end along one side of a way, together with the
 * shape points that carry it and its parity, pattern, road type, street name id and actual flag.
 * isDescending standardizes both ends through a region cache and asks the shared door comparator
 * whether start sorts after end. reverse swaps the ends, the shape point order and the side
 * together. isZero and isPoint classify degenerate ranges from the raw strings. Equality and
 * hashing cover every field except wayId.
 */
package com.fenvovel.onboard.index.address.v2;

import com.fenvovel.address.common.datatype.address.Door;
import com.fenvovel.address.common.datatype.address.Parity;
import com.fenvovel.address.common.standardization.RegionStdCache;
import com.fenvovel.onboard.index.address.datatype.ShapePoints;
import com.fenvovel.onboard.index.address.datatype.Side;
import com.fenvovel.onboard.search.address.door.DoorComparator;

public class DoorRange {

    private String start;
    private String end;
    private String wayId;

    private Side side;
    private Parity parity;

    private String pattern;
    private ShapePoints shapePoints;

    private String roadType;
    private String streetNameId;
    /**
     * This is the stored flag only; the isActual() getter also reports true for zero ranges.
     */
    private boolean isActual;

    public DoorRange(String start, String end, ShapePoints shapePoints, String wayId, Side sideOfStreet, Parity parity) {
        this.start = start;
        this.end = end;
        this.shapePoints = shapePoints;
        this.wayId = wayId;
        this.side = sideOfStreet;
        this.parity = parity;
    }

    public String getStart() {
        return start;
    }

    public void setStart(String start) {
        this.start = start;
    }

    public String getEnd() {
        return end;
    }

    public void setEnd(String end) {
        this.end = end;
    }

    public void setWayId(String wayId) {
        this.wayId = wayId;
    }

    public Side getSide() {
        return side;
    }

    public void setSide(Side side) {
        this.side = side;
    }

    public Parity getParity() {
        return parity;
    }

    public void setParity(Parity parity) {
        this.parity = parity;
    }

    public String getPattern() {
        return pattern;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    public ShapePoints getShapePoints() {
        return shapePoints;
    }

    public void setShapePoints(ShapePoints shapePoints) {
        this.shapePoints = shapePoints;
    }

    /**
     * Whether it represents a reversed range.
     * 
     * @return Whether it represents a reversed range.
     */
    public boolean isDescending(RegionStdCache stdCode) {
        // Both ends are compared as standardized Door values, not as raw strings; a positive
        // result means start sorts after end.
        Door startDoor = stdCode.getStdDoorNumber(start);
        Door endDoor = stdCode.getStdDoorNumber(end);
        return DoorComparator.getComparator().compare(startDoor, endDoor) > 0;
    }

    /**
     * Reverse the address range.
     */
    public void reverse() {
        // shapePoints must be non-null here. The ends, the geometry and the side are flipped in
        // one step, because swapping only the ends would leave them out of step with each other.
        String key = start;
        start = end;
        end = key;
        shapePoints.reverse();
        side = Side.reverse(getSide());
    }

    public String getRoadType() {
        return roadType;
    }

    public void setRoadType(String roadType) {
        this.roadType = roadType;
    }

    public boolean isZero() {
        // A range counts as zero when either end is null or equals the string "0". Start "0" with
        // end "15" is zero, but "00" does not match.
        return start == null || end == null || start.equals("0") || end.equals("0");
    }

    public boolean isPoint() {
        // This is true only when both ends are non-null, equal ignoring case ("12a" matches
        // "12A"), and the geometry holds exactly one point.
        return start != null && end != null && shapePoints != null &&
                start.equalsIgnoreCase(end) && shapePoints.size() == 1;
    }

    public String getStreetNameId() {
        return streetNameId;
    }

    public void setStreetNameId(String streetNameId) {
        this.streetNameId = streetNameId;
    }

    public boolean isActual() {
        // Zero ranges count as actual whatever the flag says: with start "0" and the flag false,
        // this still returns true.
        return isActual || isZero();
    }

    public void setActual(boolean isActual) {
        this.isActual = isActual;
    }

    @Override
    public String toString() {
        return "DoorRange [start=" + start + ", end=" + end + ", wayId=" + wayId + ", side=" + side + ", parity="
                + parity + ", pattern=" + pattern + ", shapePoints=" + shapePoints + ", roadType=" + roadType
                + ", streetNameId=" + streetNameId + ", isActual=" + isActual + "]";
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((end == null) ? 0 : end.hashCode());
        // This uses the stored flag, not isActual(), so two zero ranges that differ only in the
        // flag hash and compare as different. The values 1231 and 1237 are the ones
        // Boolean.hashCode uses.
        result = prime * result + (isActual ? 1231 : 1237);
        result = prime * result + ((parity == null) ? 0 : parity.hashCode());
        result = prime * result + ((pattern == null) ? 0 : pattern.hashCode());
        result = prime * result + ((roadType == null) ? 0 : roadType.hashCode());
        result = prime * result + ((shapePoints == null) ? 0 : shapePoints.hashCode());
        result = prime * result + ((side == null) ? 0 : side.hashCode());
        result = prime * result + ((start == null) ? 0 : start.hashCode());
        result = prime * result + ((streetNameId == null) ? 0 : streetNameId.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        DoorRange other = (DoorRange) obj;
        if (end == null) {
            if (other.end != null) return false;
        } else if (!end.equals(other.end)) return false;
        if (isActual != other.isActual) return false;
        if (parity != other.parity) return false;
        if (pattern == null) {
            if (other.pattern != null) return false;
        } else if (!pattern.equals(other.pattern)) return false;
        if (roadType == null) {
            if (other.roadType != null) return false;
        } else if (!roadType.equals(other.roadType)) return false;
        if (shapePoints == null) {
            if (other.shapePoints != null) return false;
        } else if (!shapePoints.equals(other.shapePoints)) return false;
        if (side != other.side) return false;
        if (start == null) {
            if (other.start != null) return false;
        } else if (!start.equals(other.start)) return false;
        if (streetNameId == null) {
            if (other.streetNameId != null) return false;
        } else if (!streetNameId.equals(other.streetNameId)) return false;
        return true;
    }
}
