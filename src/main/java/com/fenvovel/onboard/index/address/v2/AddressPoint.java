/*
 * Holds one house number with its navigation and display geocodes, its side of the street and the
 * node it came from. The pattern, parity and street name id are set later through setters.
 * Equality and hashing cover every field except nodeId, so two points that differ only in node are
 * equal, for example as keys of a HashSet. getIdentifier gives a shorter string key built only
 * from the house number and the two geocodes.
 */
package com.fenvovel.onboard.index.address.v2;

import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.datatype.address.Parity;
import com.fenvovel.onboard.index.address.datatype.Side;

public class AddressPoint {
    private String houseNumber;
    private GeoCode navPoint;
    private GeoCode displayPoint;
    private Side side;

    private String nodeId;

    private String pattern;

    private Parity parity;

    private String streetNameId;

    /**
     * pattern, parity and streetNameId start as null until their setters are called.
     */
    public AddressPoint(String houseNumber, GeoCode navPoint, GeoCode displayPoint, Side side, String nodeId) {
        this.houseNumber = houseNumber;
        this.navPoint = navPoint;
        this.displayPoint = displayPoint;
        this.side = side;
        this.nodeId = nodeId;
    }

    public String getHouseNumber() {
        return houseNumber;
    }

    public void setHouseNumber(String houseNumber) {
        this.houseNumber = houseNumber;
    }

    public GeoCode getNavPoint() {
        return navPoint;
    }

    public void setNavPoint(GeoCode navPoint) {
        this.navPoint = navPoint;
    }

    public GeoCode getDisplayPoint() {
        return displayPoint;
    }

    public void setDisplayPoint(GeoCode displayPoint) {
        this.displayPoint = displayPoint;
    }

    public Side getSide() {
        return side;
    }

    public void setSide(Side side) {
        this.side = side;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public String getNodeId() {
        return nodeId;
    }

    public String getPattern() {
        return pattern;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    public Parity getParity() {
        return parity;
    }

    public void setParity(Parity parity) {
        this.parity = parity;
    }

    public String getStreetNameId() {
        return streetNameId;
    }

    public void setStreetNameId(String streetNameId) {
        this.streetNameId = streetNameId;
    }

    /**
     * The parts are joined as houseNumber@navPoint|displayPoint using their toString forms, and a
     * null part appears as the text "null". Points that differ only in side, parity, pattern or
     * street name id share this identifier, even though equals keeps them apart.
     */
    public String getIdentifier() {
        return houseNumber + '@' + navPoint + '|' + displayPoint;
    }

    @Override
    public String toString() {
        return "AddressPoint [houseNumber=" + houseNumber + ", navPoint=" + navPoint + ", displayPoint=" + displayPoint
                + ", side=" + side + ", nodeId=" + nodeId + ", pattern=" + pattern + ", parity=" + parity
                + ", streetNameId=" + streetNameId + "]";
    }

    /**
     * This must fold in exactly the fields that equals compares. A field added to one of the two
     * methods without the other would break hash-based collections.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((displayPoint == null) ? 0 : displayPoint.hashCode());
        result = prime * result + ((houseNumber == null) ? 0 : houseNumber.hashCode());
        result = prime * result + ((navPoint == null) ? 0 : navPoint.hashCode());
        result = prime * result + ((parity == null) ? 0 : parity.hashCode());
        result = prime * result + ((pattern == null) ? 0 : pattern.hashCode());
        result = prime * result + ((side == null) ? 0 : side.hashCode());
        result = prime * result + ((streetNameId == null) ? 0 : streetNameId.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        AddressPoint other = (AddressPoint) obj;
        if (displayPoint == null) {
            if (other.displayPoint != null) return false;
        } else if (!displayPoint.equals(other.displayPoint)) return false;
        if (houseNumber == null) {
            if (other.houseNumber != null) return false;
        } else if (!houseNumber.equals(other.houseNumber)) return false;
        if (navPoint == null) {
            if (other.navPoint != null) return false;
        } else if (!navPoint.equals(other.navPoint)) return false;
        // parity and side are compared with != rather than equals, so these two fields match only
        // when they are the same instance.
        if (parity != other.parity) return false;
        if (pattern == null) {
            if (other.pattern != null) return false;
        } else if (!pattern.equals(other.pattern)) return false;
        if (side != other.side) return false;
        if (streetNameId == null) {
            if (other.streetNameId != null) return false;
        } else if (!streetNameId.equals(other.streetNameId)) return false;
        return true;
    }
}
