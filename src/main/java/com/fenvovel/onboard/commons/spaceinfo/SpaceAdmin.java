/*
 * A Space that also carries a SpaceInfo reference, which is set after construction and appended to
 * the base toString text.
 */
package com.fenvovel.onboard.commons.spaceinfo;

import com.fenvovel.onboard.incremental.SpaceInfo;

/**
 * 
 * SpaceAdmin
 * 
 */
public class SpaceAdmin extends Space {

    /**
     * Stays null until setSpaceInfo is called; toString then prints "null".
     */
    SpaceInfo spaceInfo;

    public SpaceAdmin(String name, boolean baseEnabled, boolean deltaEnabled) {
        super(name, baseEnabled, deltaEnabled);
    }

    public SpaceInfo getSpaceInfo() {
        return spaceInfo;
    }

    public void setSpaceInfo(SpaceInfo spaceInfo) {
        this.spaceInfo = spaceInfo;
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer(256);
        buffer.append(super.toString()).append(",");
        buffer.append("spaceInfo=[").append(getSpaceInfo()).append("]");
        return buffer.toString();
    }
}
