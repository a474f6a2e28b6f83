/*
 * Holds the outcome of one door-number match: the queried and found door values, whether it came
 * from a door range or an address point, its location and display location, the gap and the door
 * parity. Fields are set only in the constructors and read through getters. The two constructors
 * differ only in taking the door values as strings or ints.
 */
package com.fenvovel.onboard.search.address.door;

import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.datatype.address.Parity;

public class DoorMatchResult
{
    /**
     * Tells which kind of record produced the match, a door range or an address point.
     */
    public static enum Source
    {
        DOOR_RANGE,ADDRESS_POINT;
    }

    public DoorMatchResult(String query, String found, Source source, GeoCode location, GeoCode displayLocation,
            int gap, Parity doorParity)
    {
        this.query = query;
        this.found = found;
        this.source = source;
        this.location = location;
        this.displayLocation = displayLocation;
        this.gap = gap;
        this.doorParity = doorParity;
    }

    /**
     * Converts int door values to decimal strings so getQuery and getFound always return String.
     * For example, 12 and 14 are stored as "12" and "14".
     */
    public DoorMatchResult(int query, int found, Source source, GeoCode location, GeoCode displayLocation, int gap,
            Parity doorParity)
    {
        this.query = String.valueOf(query);
        this.found = String.valueOf(found);
        this.source = source;
        this.location = location;
        this.displayLocation = displayLocation;
        this.gap = gap;
        this.doorParity = doorParity;
    }

    public String getQuery()
    {
        return query;
    }

    public String getFound()
    {
        return found;
    }

    public Source getSource()
    {
        return source;
    }

    public GeoCode getLocation()
    {
        return location;
    }

    /**
     * Returns the gap exactly as it was passed in, with no range check.
     */
    public int getGap()
    {
        return gap;
    }

    public GeoCode getDisplayLocation()
    {
        return displayLocation;
    }

    public Parity getDoorParity()
    {
        return doorParity;
    }

    private String query;
    private String found;
    private Source source;
    private GeoCode location;
    private GeoCode displayLocation;
    private int gap;
    private Parity doorParity;
}
