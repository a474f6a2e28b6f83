/*
 * Records the outcome of matching a requested door number: the number asked for and the one found,
 * both held as text, whether the match came from a door range or an address point, two geocodes, a
 * gap and the door parity. Every field except the matched door number is fixed by a constructor
 * and has no setter; the matched number is attached afterwards through setMatched.
 */
package com.fenvovel.onboard.search.address.door;

import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.datatype.address.Parity;
import com.fenvovel.query.knowledge.address.doornumber.MatchedDoorNumber;

public class DoorMatchResult
{
    private String query;

    private String found;

    private Source source;

    private GeoCode location;

    private GeoCode displayLocation;

    /**
     * Stored exactly as given; neither constructor checks its sign or range.
     */
    private int gap;

    private Parity doorParity;

    /**
     * Neither constructor sets this, so it stays null until setMatched is called.
     */
    private MatchedDoorNumber matched;

    public DoorMatchResult(String query, String found, Source source, GeoCode location, GeoCode displayLocation, int gap,
            Parity doorParity)
    {
        super();
        this.query = query;
        this.found = found;
        this.source = source;
        this.location = location;
        this.displayLocation = displayLocation;
        this.gap = gap;
        this.doorParity = doorParity;
    }

    /**
     * Numeric form: both door numbers are turned into decimal text, e.g. 12 and 14 become "12" and
     * "14", so getQuery and getFound return strings whichever constructor was used.
     */
    public DoorMatchResult(int queryDoor, int foundDoor, Source source, GeoCode location, GeoCode displayLocation, int gap,
            Parity doorParity)
    {
        super();
        this.query = String.valueOf(queryDoor);
        this.found = String.valueOf(foundDoor);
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

    public MatchedDoorNumber getMatched()
    {
        return matched;
    }

    public void setMatched(MatchedDoorNumber matched)
    {
        this.matched = matched;
    }

    /**
     * Tells which kind of data produced the match.
     */
    public static enum Source
    {
        DOOR_RANGE, ADDRESS_POINT
    }

}
