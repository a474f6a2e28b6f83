package com.fenvovel.onboard.commons.spaceinfo;

/**
 * 
 * SpaceLandmark: the landmark (POI) space of a SpaceArea; its name is the folder of the landmark
 * index under "poi".
 * 
 */
public class SpaceLandmark extends Space {

    public SpaceLandmark(String name, boolean baseEnabled, boolean deltaEnabled) {
        super(name, baseEnabled, deltaEnabled);
    }
}
