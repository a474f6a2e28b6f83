/*
 * Describes one charge point's voltage and current ranges as strings, plus a phase count and a
 * power string.
 */
package com.fenvovel.entity.service.model.v4;

import com.google.gson.annotations.SerializedName;

public class ChargePoint {
    @SerializedName("volts_range")
    private String voltsRange;

    @SerializedName("amps_range")
    private String ampsRange;

    /**
     * A primitive int, so a missing phases key reads as 0, which cannot be told apart from an
     * explicit zero.
     */
    private int phases;

    private String power;

    public String getVoltsRange() {
        return voltsRange;
    }

    public void setVoltsRange(String voltsRange) {
        this.voltsRange = voltsRange;
    }

    public String getAmpsRange() {
        return ampsRange;
    }

    public void setAmpsRange(String ampsRange) {
        this.ampsRange = ampsRange;
    }

    public int getPhases() {
        return phases;
    }

    public void setPhases(int phases) {
        this.phases = phases;
    }

    public String getPower() {
        return power;
    }

    public void setPower(String power) {
        this.power = power;
    }
}
