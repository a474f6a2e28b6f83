package com.fenvovel.onboard.commons.spaceinfo;

/**
 * SpaceState: a state of a SpaceCountry, the name SpaceCountry and IndexPathUtil give a
 * SpaceAdmin (an admin space with its space info).
 */
public class SpaceState extends SpaceAdmin {

    public SpaceState(String name, boolean baseEnabled, boolean deltaEnabled) {
        super(name, baseEnabled, deltaEnabled);
    }
}
