/*
 * Names the door-range format versions, each carrying its version number as a float.
 */
package com.fenvovel.onboard.commons.utils;

public enum DoorRangeVersion {

    V1_0(1.0f),
    V1_1(1.1f);

    private float value;

    private DoorRangeVersion(float value) {
        this.value = value;
    }

    public float getValue() {
        return value;
    }

}
