/*
 * Lists door-range versions, each carrying a float returned by getValue, for example 2.1f for
 * V2_1.
 */
package com.fenvovel.onboard.commons.utils;

public enum DoorRangeVersion {
    V1_0(1.0f),
    V1_1(1.1f),
    V2_0(2.0f),
    V2_1(2.1f),
    V2_2(2.2f),
    V2_3(2.3f),
    V3_0(3.0f),
    V3_1(3.1f);
    
    private float value;
    
    DoorRangeVersion(float value)
    {
        this.value = value;
    }
    
    public float getValue()
    {
        return this.value;
    }
}
