package com.fenvovel.onboard.search.places.commands.utils;

/**
 * Reports whether more than maxDuration milliseconds have elapsed since startTime, which must be
 * an epoch-millisecond value like System.currentTimeMillis().
 */
public class PlaceSearchTimer {

    private long startTime;

    private long maxDuration;

    public PlaceSearchTimer(long startTime, long maxDuration){
        this.startTime = startTime;
        this.maxDuration = maxDuration;
    }

    public boolean isTimeout(){
        return (System.currentTimeMillis()-this.startTime) > this.maxDuration;
    }

}
