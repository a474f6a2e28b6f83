/*
 * Holds the door numbers of one address point and its display coordinate.
 */
package com.fenvovel.onboard.db.tools.model;

import com.fenvovel.address.common.datatype.GeoCode;

import java.util.List;

/**
 * [door, GeoCode] index
 */
public class TnAddressPoint
{
    private List<String> doorList;

    private GeoCode dispPoint;

    public List<String> getDoorList()
    {
        return doorList;
    }

    public void setDoorList(List<String> door)
    {
        this.doorList = door;
    }

    public GeoCode getDispPoint()
    {
        return dispPoint;
    }

    public void setDispPoint(GeoCode dispPoint)
    {
        this.dispPoint = dispPoint;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        if (!(o instanceof TnAddressPoint))
            return false;

        TnAddressPoint that = (TnAddressPoint) o;

        // Only doorList takes part in equality and hash code, so two points with the same doors
        // but different display coordinates are equal.
        return doorList != null ? doorList.equals(that.doorList) : that.doorList == null;
    }

    @Override
    public int hashCode()
    {
        return doorList != null ? doorList.hashCode() : 0;
    }

    @Override
    public String toString()
    {
        return "TnAddressPoint{" +
            "doorList=" + doorList +
            ", dispPoint=" + dispPoint +
            '}';
    }
}
